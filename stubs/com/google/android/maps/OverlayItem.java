// Stand-in for the Google Maps v1 add-on's OverlayItem (not served): a point with a title and
// a snippet, shown by an ItemizedOverlay.
package com.google.android.maps;

public class OverlayItem {

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
