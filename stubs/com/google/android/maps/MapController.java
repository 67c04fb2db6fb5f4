// Stand-in for the Google Maps v1 add-on's MapController (not served): moves a MapView's centre
// and zoom level at once (no animation); may be called from any thread.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Jumps at once, where the add-on animates the move.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** whenDone runs on the UI thread once the map is at point. */
	public void animateTo(GeoPoint point, Runnable whenDone) {
		setCenter(point);
		mapView.post(whenDone);
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}

	/** Clamps the level to the map's range and returns the level set. */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mapView.postInvalidate();
		return mapView.zoom;
	}

	/** Returns false when already at the closest level. */
	public boolean zoomIn() {
		int zoom = mapView.zoom;
		return setZoom(zoom + 1) != zoom;
	}

	/** Returns false when already at the farthest level. */
	public boolean zoomOut() {
		int zoom = mapView.zoom;
		return setZoom(zoom - 1) != zoom;
	}
}
