/*
 * Shows a sequence of split markers on a map as numbered pins joined by a dashed line, plus a
 * crosshair image, and turns taps and long presses into edits. Taps on empty map or on the
 * crosshair send an add event to registered listeners, and taps on a pin send a remove event; this
 * class does not change the marker set for those events itself. Holding a press on a pin for one
 * second selects it, and later move events drag it, writing each new location to the database and
 * repopulating the items. The SplitMarkerSet is shared state, so populate() must run after each
 * change to keep the overlay items in step with it.
 */
package com.quamenix.apps.mobile.android.Trackmaster.overlay;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.quamenix.apps.mobile.android.Trackmaster.ActivityUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarker;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Draws numbered split marker pins on the map; markers can be moved after a long press
 * and their new location is saved to the database.
 *
 */
public class SplitMarkerOverlay extends ItemizedOverlay<SplitMarkerOverlayItem> {

	/**
	 * Backing list of markers; overlay item i is built from element i, so size() and createItem()
	 * read it directly.
	 */
	private SplitMarkerSet splitMarkerSet;
	private Paint textPaint = new Paint(), touchPaint = new Paint(), pathPaint = new Paint();
	private Point screenLoc = new Point();
	private Context context;
	/**
	 * editable only gates adding at a plain map tap; showLines gates drawing the dashed path.
	 */
	private boolean editable = true, showLines = true;
	private Drawable marker, crossHairs;
	private int crossHairsHeight, crossHairsWidth;
	/**
	 * Null until set, or until the first draw fills it with the map centre; after that it stays at
	 * that geo point even if the map pans.
	 */
	private GeoPoint crossHairsLocation;
	private Point currScreenLoc = new Point();
	private Vibrator vibrator;
	private ArrayList<SplitMarkerOverlayListener> listeners = new ArrayList<SplitMarkerOverlayListener>();
	/**
	 * True from ACTION_DOWN until any action other than a move, so a long press only counts while
	 * the finger stays down.
	 */
	private boolean pressDown = false;
	/**
	 * Press point in screen pixels, read later by LongPressRunnable.
	 */
	float hitX = 0, hitY = 0;
	/**
	 * Index of the marker selected for dragging, or -1 when none is selected.
	 */
	private int movingMarkerIndex = -1;
	private Projection projection;
	private LongPressRunnable longPressRunnable = new LongPressRunnable();
	private Handler uiHandler = new Handler();
    /**
     * Touch sizes in pixels; the constructor overwrites them from the crosshair height, and as
     * static fields they are shared by every instance.
     */
    private static int MIN_TOUCHABLE_WIDTH = 40;
    private static int MIN_TOUCHABLE_HEIGHT = 40;
    private static int TOUCH_SPLIT_RADIUS = 30;


    /**
     * Reused by isHit so hit testing does not allocate a Rect for each item.
     */
    private Rect touchableBounds = new Rect();

	public SplitMarkerOverlay(Context context, SplitMarkerSet splitMarkerSet, Drawable marker, Drawable crossHairs) {
		super(marker);
		
		this.context = context;
		this.vibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
			
		this.marker = marker;
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		
		this.crossHairs = crossHairs;
		crossHairsHeight = crossHairs.getIntrinsicHeight();
		crossHairsWidth = crossHairs.getIntrinsicWidth();		

	    // Example: a 32 px tall crosshair gives a 32 by 32 minimum touch box and a 64 px selection
	    // radius.
	    MIN_TOUCHABLE_WIDTH = crossHairsHeight;
	    MIN_TOUCHABLE_HEIGHT = crossHairsHeight;
	    TOUCH_SPLIT_RADIUS=  crossHairsHeight * 2;

		
		// Recentres the marker bounds on the item point so the pin's middle sits on its location;
		// isHit uses only their width and height.
		boundCenter(marker);
		
		this.splitMarkerSet = splitMarkerSet;
	    // Must follow assigning splitMarkerSet, since populate() calls size() and createItem().
	    populate();
	    
	    textPaint.setTextAlign(Paint.Align.LEFT);
	    textPaint.setStrokeWidth(3);
	    textPaint.setTypeface(Typeface.SANS_SERIF);
	    textPaint.setAntiAlias(true);
	    textPaint.setTextSize(ActivityUtil.dip2px(context, 18));	
	    textPaint.setColor(Color.GREEN);
	    
	    pathPaint.setColor(Color.YELLOW);
	    pathPaint.setStrokeWidth(3);
	    pathPaint.setAntiAlias(true);
	    pathPaint.setStyle(Paint.Style.STROKE);
	    // Dashes of 5 px drawn, then 5 px gap.
	    pathPaint.setPathEffect(new DashPathEffect(new float[] {5,5}, 0));
	    
	    touchPaint.setColor(Color.argb(255, 255, 165, 0));
	    touchPaint.setStyle(Paint.Style.STROKE);
	    touchPaint.setStrokeWidth(5);
	    // Applied after setColor, so the opaque orange is drawn at alpha 100.
	    touchPaint.setAlpha(100);
	    touchPaint.setAntiAlias(true);
		
	}

	
	public GeoPoint getCrossHairsLocation() {
		return crossHairsLocation;
	}

	public void setCrossHairsLocation(GeoPoint crossHairsLocation) {
		this.crossHairsLocation = crossHairsLocation;
	}
	
	@Override
	protected SplitMarkerOverlayItem createItem(int i) {
		SplitMarker splitMarker = splitMarkerSet.get(i);
		return new SplitMarkerOverlayItem(splitMarker);
	}

	public void addSplitMarker(SplitMarker splitMarker) {
		splitMarkerSet.add(splitMarker);
	    populate();
	}
	
	public void removeSplitMarker(int index) {
		splitMarkerSet.remove(index);
	    populate();
	}

	
	@Override
	public int size() {
		return splitMarkerSet.size();
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {

		// The base class returns true when the tap hit a pin, after calling onTap(int), so the
		// checks below only run for taps that miss every pin.
		boolean tapEventHandled = super.onTap(p, mapView);
		
    	if(!tapEventHandled) {
    		
    		Point tapPoint = new Point();
    		mapView.getProjection().toPixels(p, tapPoint);
    		// These bounds were set by the last draw, so the test matches where the crosshair is
    		// on screen.
    		Rect crossHairBounds = crossHairs.getBounds();
    		
    		if(crossHairBounds.contains(tapPoint.x,tapPoint.y)) {
	    		// Sends the crosshair centre rather than the exact tap point, so the new split
	    		// lands where the crosshair aims; the count is the size before any add.
	    		this.fireSplitMarkerOverlayEvent(
	    				new SplitMarkerOverlayEvent(SplitMarkerOverlayEvent.SPLIT_MARKER_ADDED, this.splitMarkerSet.size(), 
	    				mapView.getProjection().fromPixels(crossHairs.getBounds().centerX(), crossHairs.getBounds().centerY()), -1));
    		} else if(editable) {
	    		this.fireSplitMarkerOverlayEvent(
	    				new SplitMarkerOverlayEvent(SplitMarkerOverlayEvent.SPLIT_MARKER_ADDED, this.splitMarkerSet.size(), p, -1));
	    	}
    	}
    	
    	
		// The tap is consumed even when nothing was fired.
		return true;
	}
	
	

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isShowLines() {
		return showLines;
	}

	public void setShowLines(boolean showLines) {
		this.showLines = showLines;
	}

	@Override
	protected boolean onTap(int index) {
		
		// While a marker is selected for moving, a pin tap only clears the selection instead of
		// firing a remove event; neither branch checks editable.
		if(movingMarkerIndex >= 0) {
			movingMarkerIndex = -1;
		} else {
			movingMarkerIndex = -1;
			this.fireSplitMarkerOverlayEvent(
					new SplitMarkerOverlayEvent(SplitMarkerOverlayEvent.SPLIT_MARKER_REMOVED, this.splitMarkerSet.size(), 
					getItem(index).getPoint(), index));
		}
		
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressDown = true;
			movingMarkerIndex = -1;
			// Saved for LongPressRunnable, which runs later without access to the MapView.
			projection = mapView.getProjection();
			
			// A runnable still pending from an earlier press is cancelled, so only a press held for
			// the whole second counts. Release is caught by its pressDown check.
			uiHandler.removeCallbacks(longPressRunnable);
			// Runs on this handler's thread after 1000 ms and reads hitX and hitY set below.
			uiHandler.postDelayed(longPressRunnable, 1000); 
    		hitX = event.getX();
    		hitY = event.getY();
    		
    		break;
		case MotionEvent.ACTION_MOVE:
    		if(movingMarkerIndex >= 0) {
    			// Uses the finger's current screen point, so the pin follows the finger rather
    			// than keeping the original press offset.
    			GeoPoint loc = mapView.getProjection().fromPixels((int)event.getX(), (int)event.getY());
    			
    			// update data
    			SplitMarker splitMarker = splitMarkerSet.get(movingMarkerIndex);
    			splitMarker.setLocation(loc);
    			
    			// update database
    			SQLiteDatabase db = new TrackmasterDatabase(context).getWritableDatabase();
    			splitMarker.update(db);
    			db.close();
    			
    			// update display
    			populate();
       			// Returning true skips the base handler, so the map does not pan while a marker is
       			// dragged.
       			return true;
    		}
    		break;
		default:
			// Up, cancel and other actions clear pressDown so a pending long press does nothing;
			// movingMarkerIndex stays set until the next down or a pin tap.
			pressDown = false;
			break;
		
		}
		
        return super.onTouchEvent(event, mapView);
	}
	
	public void update() {
		this.populate();
		// Clears the focused item so no index from before the repopulate stays focused.
		this.setLastFocusedIndex(-1);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// cycle through markers projecting from map coordinates to screen position
		
		// Loop through the split markers, drawing the number next to each marker, and draw a line
		// between them.
		Path path = new Path();
		Projection proj = mapView.getProjection();
		// The path follows set order, joining split 1 to 2 to 3; with no markers it stays empty.
		for(int i = 0; i < this.size(); i++) {
			SplitMarker marker = splitMarkerSet.get(i);
    		proj.toPixels(marker.getLocation(), screenLoc);
    		// Labels are one-based and drawn 3 px right of and above the point; a marker at (100,
    		// 200) shows its number at (103, 197).
    		canvas.drawText(Integer.toString(i + 1), screenLoc.x + 3, screenLoc.y - 3, textPaint);
    		if(i == 0) {
    			path.moveTo(screenLoc.x, screenLoc.y);
    		} else {
    			path.lineTo(screenLoc.x, screenLoc.y);
    		}
    		
    		
    		if((movingMarkerIndex >= 0) && (movingMarkerIndex == i)) {
    			canvas.drawCircle(screenLoc.x, screenLoc.y, TOUCH_SPLIT_RADIUS, touchPaint);
    			// Each diagonal reaches twice the radius along both axes, forming an X through the
    			// circle; with radius 64 they end 128 px away in x and y.
    			canvas.drawLine(screenLoc.x, screenLoc.y, screenLoc.x + (TOUCH_SPLIT_RADIUS * 2), screenLoc.y + (TOUCH_SPLIT_RADIUS * 2), touchPaint);
    			canvas.drawLine(screenLoc.x, screenLoc.y, screenLoc.x - (TOUCH_SPLIT_RADIUS * 2), screenLoc.y - (TOUCH_SPLIT_RADIUS * 2), touchPaint);
    			canvas.drawLine(screenLoc.x, screenLoc.y, screenLoc.x + (TOUCH_SPLIT_RADIUS * 2), screenLoc.y - (TOUCH_SPLIT_RADIUS * 2), touchPaint);
    			canvas.drawLine(screenLoc.x, screenLoc.y, screenLoc.x - (TOUCH_SPLIT_RADIUS * 2), screenLoc.y + (TOUCH_SPLIT_RADIUS * 2), touchPaint);
    		}
		}
		
		// render marker images
		super.draw(canvas, mapView, false);

		// Draw the cross hairs image
		if(crossHairsLocation == null) {
			// Only a draw with no location set takes the map centre; later draws keep that geo
			// point.
			crossHairsLocation = mapView.getMapCenter();
		}
		mapView.getProjection().toPixels(crossHairsLocation, currScreenLoc);
		// Centres the image on the point: 40 by 40 px at (200, 300) gives bounds (180, 280) to
		// (220, 320), the rectangle onTap tests.
		crossHairs.setBounds(
				currScreenLoc.x - (crossHairsWidth / 2),
				currScreenLoc.y - (crossHairsHeight / 2),
				currScreenLoc.x + (crossHairsWidth / 2),
				currScreenLoc.y + (crossHairsHeight / 2));		
		crossHairs.draw(canvas);
		
		// Draw the lines
		if(showLines) {
			// Drawn after the pins and crosshair, so the dashed line lies over them.
			canvas.drawPath(path, pathPaint);
		}
		
		
		
		
	}
	
	/**
	 * Event subscription/dispatching
	 * 
	 */
	
	public void addSplitMarkerOverlayListener(SplitMarkerOverlayListener listener) {
		// Duplicates are allowed, and each registration is called once per event.
		listeners.add(listener);
	}
	
	public void removeSplitMarkerOverlayListener(SplitMarkerOverlayListener listener) {
		listeners.remove(listener);
	}
	
	public void fireSplitMarkerOverlayEvent(SplitMarkerOverlayEvent event) {
		// Listeners are called synchronously, in the order added, on the caller's thread.
		Iterator<SplitMarkerOverlayListener> iter = listeners.iterator();
		while(iter.hasNext()) {
			iter.next().eventOccurred(event);
		}		
	}

	/**
	 * Runnable posted when pressing down; if the press is still held, it selects
	 * the marker under the press point for moving.
	 *
	 */
	class LongPressRunnable implements Runnable {
		public void run() {
			// The first pin in index order whose touch box holds the press point is selected, with
			// a 100 ms vibration as feedback.
			if(pressDown) {
				for(int i = 0; i < SplitMarkerOverlay.this.size(); i++) {
					if(isHit(projection, getItem(i), (int)hitX, (int)hitY)) {
						vibrator.vibrate(100);
						movingMarkerIndex = i;
						return;
					}
				}
			}
		}

	}
	
   /**
    * Builds a touch box centred on the item's screen point, no smaller than the minimum size or
    * the marker image; a 20 by 30 marker at (100, 100) with a 40 px minimum gives (80, 80) to
    * (120, 120).
    */
   private boolean isHit(Projection projection, SplitMarkerOverlayItem item,
            int x, int y) {

        // Get item location's screen position
        Point point = new Point();
        projection.toPixels(item.getPoint(), point);

        // work out where bounds for the centered item this will be inside
        Rect imageBounds = marker.getBounds();
        int iw = imageBounds.width();
        int ih = imageBounds.height();
        int ix = point.x;
        int iy = point.y;

        // compute touch bounds
 
        int btw = Math.max(MIN_TOUCHABLE_WIDTH, iw);
        int btx = ix - btw / 2;
        int bth = Math.max(MIN_TOUCHABLE_HEIGHT, ih);
        int bty = iy - bth / 2;

        touchableBounds.set(btx, bty, btx + btw, bty + bth);
        // Rect.contains includes the left and top edges but excludes the right and bottom ones.
        return touchableBounds.contains(x, y);
    }

}
