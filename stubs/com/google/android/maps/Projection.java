// Stand-in for the Google Maps v1 add-on's Projection (not served): converts between GeoPoints
// and pixels of a MapView.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Unlike the Maps v1 Projection, this stub declares no metersToEquatorPixels.
 */
public interface Projection {

	/** Writes the pixel of in into out (a new Point when out is null) and returns it. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
