/*
 * Wraps a SplitMarker as a map overlay item at the marker's location, titled with its one-based
 * number, so index 0 becomes title 1, with no snippet.
 */
package com.quamenix.apps.mobile.android.Trackmaster.overlay;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarker;

/**
 * OverlayItem implementation for SplitMarker
 *
 */
public class SplitMarkerOverlayItem extends OverlayItem {

	public SplitMarkerOverlayItem(SplitMarker splitMarker) {
		super(splitMarker.getLocation(), Long.toString(splitMarker.getMarkerIndex() + 1), null);
	}
	
	public SplitMarkerOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
}
