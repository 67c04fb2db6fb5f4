/*
 * Checked exception that carries a GPS error message to its caller.
 */
package com.quamenix.apps.mobile.android.Trackmaster.gps;

public class GpsException extends Exception {
		  public GpsException (String errorMessage) {
		       super (errorMessage);    
		   }
	
}
