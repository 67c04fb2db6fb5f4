/*
 * Carries a GPS error message to listeners as a GpsEvent.
 */
package com.quamenix.apps.mobile.android.Trackmaster.gps;

public class GpsError extends GpsEvent {

	public GpsError(String msg) {
		super(msg);
	}
	
}
