// Stand-in for the Google Maps v1 add-on's ItemizedOverlay (not served): draws one marker per
// item at its projected point and turns a tap on a marker into onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;
	private final Point itemPoint = new Point(), tapPoint = new Point();

	/** The marker's bounds are relative to each item's point (see boundCenter). */
	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the drawable's bounds so that its centre sits on the item's point. */
	protected static Drawable boundCenter(Drawable marker) {
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Rebuilds the items from size() and createItem(int). */
	protected final void populate() {
		items.clear();
		for (int i = 0, n = size(); i < n; i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected void setLastFocusedIndex(int i) {
		lastFocusedIndex = i;
	}

	/** Draws the markers in item order, the focused item last so that it lies on top. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow flag is ignored and every item gets defaultMarker, whereas the add-on's
		// ItemizedOverlay also draws marker shadows on the shadow pass.
		Projection projection = mapView.getProjection();
		for (int i = 0; i < items.size(); i++) {
			if (i != lastFocusedIndex) {
				drawItem(canvas, projection, i);
			}
		}
		if (lastFocusedIndex >= 0 && lastFocusedIndex < items.size()) {
			drawItem(canvas, projection, lastFocusedIndex);
		}
	}

	private void drawItem(Canvas canvas, Projection projection, int i) {
		projection.toPixels(items.get(i).getPoint(), itemPoint);
		canvas.save();
		canvas.translate(itemPoint.x, itemPoint.y);
		defaultMarker.draw(canvas);
		canvas.restore();
	}

	/** A tap inside an item's marker (the last such item) focuses it and returns onTap(index). */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		projection.toPixels(p, tapPoint);
		for (int i = items.size() - 1; i >= 0; i--) {
			projection.toPixels(items.get(i).getPoint(), itemPoint);
			if (defaultMarker.getBounds().contains(tapPoint.x - itemPoint.x, tapPoint.y - itemPoint.y)) {
				lastFocusedIndex = i;
				return onTap(i);
			}
		}
		return false;
	}

	/** Called for a tapped item; returns true when it was handled. */
	protected boolean onTap(int index) {
		return false;
	}
}
