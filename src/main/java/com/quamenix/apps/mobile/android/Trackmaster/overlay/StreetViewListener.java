/*
 * Callback taking a split's coordinates plus a camera position, heading and tilt.
 */
package com.quamenix.apps.mobile.android.Trackmaster.overlay;

public interface StreetViewListener {
	public void onStreetView(double splitLatitude, double splitLongitude, double cameraLatitude, double cameraLongitude, double cameraHeading, double cameraTilt);
}
