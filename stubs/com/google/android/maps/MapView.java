// Stand-in for the Google Maps v1 add-on's MapView (not served): a plain renderer with no
// tiles. It paints a plain background (darker in satellite mode) and its overlays, projected
// Web-Mercator style (256 * 2^zoom pixels around the world, the view's centre on the map
// centre); a drag pans, a tap goes to the overlays' onTap, and every touch to their onTouchEvent.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain View here, whereas the add-on's MapView is a ViewGroup.
 */
public class MapView extends View {

	static final int MIN_ZOOM = 1, MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05112878;

	volatile GeoPoint center = new GeoPoint(0, 0);
	volatile int zoom = MIN_ZOOM;
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private PopupWindow zoomPopup;
	private final Runnable hideZoomControls = () -> {
		if (zoomPopup != null) {
			zoomPopup.dismiss();
		}
	};
	private final int touchSlop;
	private float downX, downY;
	private GeoPoint downCenter;
	private boolean dragging;

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double size = worldSize();
			GeoPoint c = center;
			out.set((int) Math.round(worldX(in, size) - worldX(c, size) + getWidth() / 2.0),
					(int) Math.round(worldY(in, size) - worldY(c, size) + getHeight() / 2.0));
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double size = worldSize();
			GeoPoint c = center;
			double wx = worldX(c, size) + x - getWidth() / 2.0;
			double wy = worldY(c, size) + y - getHeight() / 2.0;
			double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
			return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round((wx / size - 0.5) * 360 * 1E6));
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private double worldSize() {
		return 256.0 * (1 << zoom);
	}

	private static double worldX(GeoPoint p, double size) {
		return (p.getLongitudeE6() / 1E6 / 360 + 0.5) * size;
	}

	private static double worldY(GeoPoint p, double size) {
		double latitude = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1E6)));
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + latitude / 2)) / (2 * Math.PI)) * size;
	}

	/** Overlays are drawn in list order; touches and taps go to the last one first. */
	public final List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/** A live projection: it follows the map's current centre, zoom and size. */
	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	/** With them on, zoom buttons show (in a window of their own, out of captures) on touch. */
	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomPopup == null) {
			ZoomControls zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(v -> {
				controller.zoomIn();
				displayZoomControls(false);
			});
			zoomControls.setOnZoomOutClickListener(v -> {
				controller.zoomOut();
				displayZoomControls(false);
			});
			zoomPopup = new PopupWindow(zoomControls, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		} else if (!on && zoomPopup != null) {
			zoomPopup.dismiss();
			zoomPopup = null;
		}
	}

	/** Shows the built-in zoom buttons, if they are on, for three seconds. */
	public void displayZoomControls(boolean takeFocus) {
		if (zoomPopup != null && getWindowToken() != null) {
			if (!zoomPopup.isShowing()) {
				zoomPopup.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			removeCallbacks(hideZoomControls);
			postDelayed(hideZoomControls, 3000);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(hideZoomControls);
		hideZoomControls.run();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A flat colour in place of the map tiles the add-on's MapView draws.
		canvas.drawColor(satellite ? Color.rgb(46, 58, 46) : Color.rgb(238, 236, 228));
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			// Only the non-shadow pass runs here; the add-on calls each overlay's draw twice,
			// first with shadow true.
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				invalidate();
				return true;
			}
		}
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			downCenter = center;
			dragging = false;
			displayZoomControls(false);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && downCenter != null && Math.hypot(x - downX, y - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// The point that was under the finger at the press follows the finger.
				center = downCenter;
				center = projection.fromPixels(Math.round(getWidth() / 2f - (x - downX)), Math.round(getHeight() / 2f - (y - downY)));
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = projection.fromPixels((int) x, (int) y);
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
				invalidate();
			}
			dragging = false;
			downCenter = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			downCenter = null;
			break;
		}
		return true;
	}
}
