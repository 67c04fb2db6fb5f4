package com.quamenix.apps.mobile.android.Trackmaster.overlay;

import com.google.android.maps.GeoPoint;

/**
 * Event fired by SplitMarkerOverlay when a split marker is to be added or a marker is tapped
 *
 */
public class SplitMarkerOverlayEvent {
	public static final int SPLIT_MARKER_ADDED = 0;
	public static final int SPLIT_MARKER_REMOVED = 1;
	
	private int type = SPLIT_MARKER_ADDED;
	/**
	 * This is the set size when the event fired. For ADDED, it is the index the new marker would
	 * take.
	 */
	private int splitMarkerCount = 0;
	/**
	 * This stays -1 for ADDED events.
	 */
	private int markerIndex = -1;
	private GeoPoint point;
	
	public SplitMarkerOverlayEvent(int type, int splitMarkerCount,
			GeoPoint point, int markerIndex) {
		super();
		this.type = type;
		this.splitMarkerCount = splitMarkerCount;
		this.point = point;
		this.markerIndex = markerIndex;
	}
	
	public int getType() {
		return type;
	}
	public int getSplitMarkerCount() {
		return splitMarkerCount;
	}
	public GeoPoint getPoint() {
		return point;
	}
	public int getMarkerIndex() {
		return markerIndex;
	}
}
