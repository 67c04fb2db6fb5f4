// Stand-in for the Bluetooth GPS add-on's service (another app on the device, talking to a
// Bluetooth GPS receiver; not to be had here). It implements IRemoteGPSService: its devices are
// the Bluetooth adapter's paired devices, connectGPS connects to one of them, and a host hands it
// the receiver's fixes (deliverFix) or a link failure (connectionError), which it passes to the
// registered callbacks.
package com.quamenix.apps.mobile.android.addon.bluetooth.GPS;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.quamenix.apps.mobile.android.aidl.GPSInterface.IRemoteGPSService;
import com.quamenix.apps.mobile.android.aidl.GPSInterface.IRemoteGPSServiceCallback;

import java.util.ArrayList;
import java.util.List;

public class GpsService extends Service {

	/** Error code for a failed connection to the receiver, as the callbacks receive it. */
	public static final int ERROR_CONNECTION = 4;

	private final List<IRemoteGPSServiceCallback> callbacks = new ArrayList<IRemoteGPSServiceCallback>();
	private String connected;

	private final IRemoteGPSService.Stub binder = new IRemoteGPSService.Stub() {
		public void registerCallback(IRemoteGPSServiceCallback callback) {
			synchronized (callbacks) {
				callbacks.add(callback);
			}
		}

		public void unregisterCallback(IRemoteGPSServiceCallback callback) {
			synchronized (callbacks) {
				callbacks.remove(callback);
			}
		}

		public boolean isBluetoothAvailable() {
			return adapter() != null;
		}

		public boolean isBluetoothEnabled() {
			return adapter() != null && adapter().isEnabled();
		}

		public boolean isInvalid() {
			return false;
		}

		public boolean isConnected() {
			return connected != null;
		}

		public List<String> getGPSDevices() {
			List<String> devices = new ArrayList<String>();
			if (isBluetoothEnabled()) {
				for (BluetoothDevice device : adapter().getBondedDevices()) {
					devices.add(device.getAddress());
				}
			}
			return devices;
		}

		public void connectGPS(String address) {
			if (getGPSDevices().contains(address)) {
				connected = address;
			} else {
				connectionError(ERROR_CONNECTION);
			}
		}

		public void disconnectGPS() {
			connected = null;
		}
	};

	private static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** Hands a fix from the connected receiver to every callback; without a connection it is dropped. */
	public void deliverFix(long time, double altitude, float bearing, double latitude, double longitude,
			float speed, float horizontalAccuracy, int numSatellites) {
		if (connected == null) {
			return;
		}
		for (IRemoteGPSServiceCallback callback : snapshot()) {
			try {
				callback.onLocation(time, altitude, bearing, latitude, longitude, speed, horizontalAccuracy, numSatellites);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/** Drops the connection and tells every callback of the error. */
	public void connectionError(int errorType) {
		connected = null;
		for (IRemoteGPSServiceCallback callback : snapshot()) {
			try {
				callback.onConnectionError(errorType);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private List<IRemoteGPSServiceCallback> snapshot() {
		synchronized (callbacks) {
			return new ArrayList<IRemoteGPSServiceCallback>(callbacks);
		}
	}
}
