package com.quamenix.apps.mobile.android.aidl.GPSInterface;

/**
 * Fixes and connection errors that the Bluetooth GPS add-on hands to its registered clients.
 */
interface IRemoteGPSServiceCallback {
    long getId();
    void onLocation(long time, double altitude, float bearing, double latitude, double longitude,
            float speed, float horizontalAccuracy, int numSatellites);
    void onConnectionError(int errorType);
}
