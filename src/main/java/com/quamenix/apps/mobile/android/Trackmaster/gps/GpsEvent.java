/*
 * Base event for a GpsDevice, keeping the sentence or error message as the EventObject source.
 */
package com.quamenix.apps.mobile.android.Trackmaster.gps;

import java.util.EventObject;

/**
 * Base of the events a GpsDevice fires. The source is the NMEA sentence, or the error message for
 * a GpsError.
 */
public class GpsEvent extends EventObject {

	public GpsEvent(Object source) {
		super(source);
	}

}
