/*
 * Callback through which GpsDevice delivers each parsed sentence event or error.
 */
package com.quamenix.apps.mobile.android.Trackmaster.gps;

import java.util.EventListener;

public interface GpsEventListener extends EventListener {

    public void eventOccurred(GpsEvent evt);


}
