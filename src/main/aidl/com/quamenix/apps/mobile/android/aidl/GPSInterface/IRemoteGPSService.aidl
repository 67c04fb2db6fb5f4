package com.quamenix.apps.mobile.android.aidl.GPSInterface;

import com.quamenix.apps.mobile.android.aidl.GPSInterface.IRemoteGPSServiceCallback;

/**
 * The Bluetooth GPS add-on's service: its paired devices, the connection to one of them, and the
 * callbacks that receive its fixes.
 */
interface IRemoteGPSService {
    void registerCallback(IRemoteGPSServiceCallback callback);
    void unregisterCallback(IRemoteGPSServiceCallback callback);
    boolean isBluetoothAvailable();
    boolean isBluetoothEnabled();
    boolean isInvalid();
    boolean isConnected();
    List<String> getGPSDevices();
    void connectGPS(String address);
    void disconnectGPS();
}
