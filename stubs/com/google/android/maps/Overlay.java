// Stand-in for the Google Maps v1 add-on's Overlay (not served): a layer drawn on a MapView
// that may handle taps and touches; by default it draws nothing and handles nothing.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap at p was handled. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** Returns true when the event was handled, which keeps it from the map. */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
