/*
 * Fuses GPS location updates with accelerometer and magnetometer readings into INSEvents delivered
 * to registered INSListeners. start captures the screen orientation and subscribes either to the
 * platform GPS provider or, in Bluetooth mode with the add-on installed, to a remote GPS service
 * bound over AIDL; stop tears down whichever path the current setting selects. Magnetometer events
 * are only cached. Each accelerometer event rebuilds the rotation matrix and, once a fix exists,
 * raises a running peak of lateral acceleration measured against the last bearing. Each location
 * update derives longitudinal acceleration from the speed change, attaches and resets that peak,
 * and becomes lastINSEvent.
 */
package com.quamenix.apps.mobile.android.Trackmaster.ins;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.quamenix.apps.mobile.android.Trackmaster.ActivityUtil;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.Settings;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.SettingsHelper;
import com.quamenix.apps.mobile.android.Trackmaster.coord.TrigUtil;
import com.quamenix.apps.mobile.android.aidl.GPSInterface.IRemoteGPSService;
import com.quamenix.apps.mobile.android.aidl.GPSInterface.IRemoteGPSServiceCallback;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One object serves as the remote service callback, platform location listener, sensor listener
 * and service connection, so all sources update the same shared fields.
 */
public final class INS extends IRemoteGPSServiceCallback.Stub implements
		LocationListener, SensorEventListener, ServiceConnection {

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor compass;
	private LocationManager locationManager;

	private Context context;

	private IRemoteGPSService remoteGpsService;
	/**
	 * Creation time in ms, returned by getId and fixed for the life of this instance.
	 */
	private long id = System.currentTimeMillis();

	private INS(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		compass = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		this.context = context;
	}

	/**
	 * Builds a new INS on every call; two calls give two separate sets of registrations and
	 * listeners.
	 */
	public static INS getInstance(Context context) {
		return new INS(context);
	}

	private ArrayList<INSListener> insListeners = new ArrayList<INSListener>();// the list of listeners

	/**
	 * Both sensors are registered at UI rate. In Bluetooth mode, if the add-on package is not
	 * installed, the stored setting is rewritten to internal before the source is chosen.
	 */
	private void registerSensors() {
		sensorManager.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, compass,
				SensorManager.SENSOR_DELAY_UI);
		if (SettingsHelper.getInstance(context).getGpsMode() == Settings.GpsMode_Bluetooth) {
			if (!ActivityUtil
					.packageExists(context,
							"com.quamenix.apps.mobile.android.addon.bluetooth.GPS")) {
				SettingsHelper.getInstance(context).setGpsMode(
						Settings.GpsMode_Internal);
			}
		}
		// Re-read after the fallback above, so a missing add-on leads to the internal provider.
		// Zero time and distance limits ask for every update the provider produces.
		if (SettingsHelper.getInstance(context).getGpsMode() == Settings.GpsMode_Internal) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					0, 0, this);
		} else {
			bindBtGpsService();
		}
	}

	/**
	 * The service object arrives later through onServiceConnected. startService also starts the
	 * service, so its life is not tied to this binding alone.
	 */
	private void bindBtGpsService() {
		Intent remoteGpsServiceIntent = new Intent(
				"com.quamenix.apps.mobile.android.GPS_SERVICE");
		remoteGpsServiceIntent.setPackage("com.quamenix.apps.mobile.android.addon.bluetooth.GPS");
		context.bindService(remoteGpsServiceIntent, this,
				Context.BIND_AUTO_CREATE);
		context.startService(remoteGpsServiceIntent);
	}

	/**
	 * Picks what to tear down from the current setting, so it relies on the GPS mode still
	 * matching the one registerSensors used. Remote calls are skipped once onServiceDisconnected
	 * has cleared remoteGpsService.
	 */
	private void deregisterSensors() {
		sensorManager.unregisterListener(this);
		if (SettingsHelper.getInstance(context).getGpsMode() == Settings.GpsMode_Internal) {
			locationManager.removeUpdates(this);
		} else {
			if (remoteGpsService != null) {
				try {
					remoteGpsService.disconnectGPS();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				// Runs even if disconnectGPS failed; failures while unregistering or unbinding are
				// ignored.
				try {
					remoteGpsService.unregisterCallback(this);
					context.unbindService(this);
				} catch (Throwable t) {
				}

			}

		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		if (sensorEvent.sensor == accelerometer) {
			processAccelerometer(sensorEvent);
		} else if (sensorEvent.sensor == compass) {
			processCompass(sensorEvent);
		}
	}

	/**
	 * Latest magnetometer reading; accelerometer processing does nothing until one exists.
	 */
	private SensorEvent lastBodyCompass;

	private void processCompass(SensorEvent sensorEvent) {
		lastBodyCompass = sensorEvent;
	}

	/**
	 * Sized 4x4 so it can be passed to the android.opengl.Matrix routines below.
	 */
	private float rotationMatrix[] = new float[16];
	private INSEvent lastINSEvent;
	private SensorEvent lastBodyAccel;
	/**
	 * Peak value in g seen since the last location update; each location callback resets it to 0.
	 */
	private float lateralAccel;
	/**
	 * Screen orientation read once in start and not updated afterwards.
	 */
	private int orientation;

	private void processAccelerometer(SensorEvent sensorEvent) {

		lastBodyAccel = sensorEvent;

		if (lastBodyCompass != null) {

			// since we have a new accelerometer value, compute rotation matrix
			SensorManager.getRotationMatrix(rotationMatrix, null,
					lastBodyAccel.values, lastBodyCompass.values);

			// gpsReady becomes true only after a location callback has stored lastINSEvent, so its
			// bearing is available here.
			if (gpsReady) {

				float[] invertedR = new float[16];

				// The transpose of a rotation matrix is its inverse.
				Matrix.transposeM(invertedR, 0, rotationMatrix, 0);

				// acceleration in device coordinates
				float[] aDevice = new float[16];
				aDevice[0] = lastBodyAccel.values[0];
				aDevice[4] = lastBodyAccel.values[1];
				aDevice[8] = lastBodyAccel.values[2];

				// transform into global coordinates
				float[] aGlobal = new float[16];
				Matrix.multiplyMV(aGlobal, 0, invertedR, 0, aDevice, 0);

				// rotate about z to get into vehicle (local) coordinates
				float[] aLocal = new float[16];
				// Rotates by the last GPS bearing, in degrees, about the z axis.
				Matrix.rotateM(aLocal, 0, aGlobal, 0, lastINSEvent.getBearing(), 0,
						0, 1);

				// Converts to g: 4.9 m/s² gives about 0.5. Only values above the current peak are
				// kept, and because the peak starts at 0, negative values are never recorded.
				float magnitude = aLocal[0] / SensorManager.GRAVITY_EARTH;

				// keep the peak lateral acceleration until the next GPS fix
				if (magnitude > lateralAccel) {
					lateralAccel = magnitude;
				}

			}

		}

	}

	/**
	 * Stays false until the first location arrives, and stop does not reset it.
	 */
	private boolean gpsReady = false;

	/**
	 * Returns the creation timestamp held in id.
	 */
	@Override
	public long getId() throws RemoteException {
		return id;
	}

	// From BT GPS service
	@Override
	public void onLocation(long time, double altitude, float bearing,
			double latitude, double longitude, float speed, float horizontalAccuracy,
			int numSatellites) throws RemoteException {

		// Longitudinal and lateral acceleration start at 0 and are filled in below.
		INSEvent newINSEvent = new INSEvent(time, altitude, bearing, latitude,
				longitude, speed,
				0, 0, horizontalAccuracy);

		if (lastINSEvent != null) {
			// Times are in ms, so dividing by 1000 gives seconds.
			float timeDiff = (newINSEvent.getTime() - lastINSEvent
					.getTime()) / 1000f;

			// Speed change per second in g: going from 10 to 12 over 1000 ms gives 2 / 1 / 9.81 ≈
			// 0.204. Equal timestamps give infinity or NaN, and the previous event's value is then
			// reused.
			float accel = ((newINSEvent.getSpeed() - lastINSEvent.getSpeed())
					/ timeDiff / SensorManager.GRAVITY_EARTH);
			if (Float.isNaN(accel) || Float.isInfinite(accel)) {
				accel = lastINSEvent.getAccel();
			}

			newINSEvent.setAccel(accel);
		}

		// In portrait the sign of the lateral peak is flipped.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			newINSEvent.setLateralAccel(-lateralAccel);
		} else {
			newINSEvent.setLateralAccel(lateralAccel);
		}

		// need to zero-out lateral accel here
		lateralAccel = 0;

		// State is updated even while not running; only delivery to listeners depends on running.
		lastINSEvent = newINSEvent;

		gpsReady = true;

		if (running)
			fireEvent(newINSEvent);
	}

	/**
	 * Passes the service's error code straight on to the listeners.
	 */
	@Override
	public void onConnectionError(int errorType) throws RemoteException {
		fireConnectionError(errorType);
	}

	// From internal GPS service
	@Override
	public void onLocationChanged(Location location) {

		// On the first fix there is no earlier position to derive speed from, so a speed over 100
		// is set to zero.
		if (location.getSpeed() > 100.0f && lastINSEvent == null) {
			location.setSpeed(0.0f);
		}

		INSEvent newINSEvent = new INSEvent(location.getTime(),
				location.getAltitude(), location.getBearing(),
				location.getLatitude(), location.getLongitude(),
				location.getSpeed(),
				0, 0, location.getAccuracy());

		if (lastINSEvent != null) {
			float timeDiff = (newINSEvent.getTime() - lastINSEvent
					.getTime()) / 1000f;

			// implausible speed: derive it from the distance travelled
			if (newINSEvent.getSpeed() > 100.0f
					|| newINSEvent.getSpeed() < 0f) {
				// Example: 50 units of distance over 2 s gives 25. A zero interval gives NaN or
				// infinity, and the previous speed is kept instead.
				double dist = TrigUtil.computeDistance(
						newINSEvent.getLatitude(), newINSEvent.getLongitude(),
						newINSEvent.getAltitude(), lastINSEvent.getLatitude(),
						lastINSEvent.getLongitude(), lastINSEvent.getAltitude());

				float velocity = (float) (dist / timeDiff);
				if (Float.isNaN(velocity) || Float.isInfinite(velocity)) {
					velocity = lastINSEvent.getSpeed();
				}
				newINSEvent.setSpeed(velocity);
			}

			// Uses the possibly corrected speed, computed the same way as in onLocation.
			float accel = ((newINSEvent.getSpeed() - lastINSEvent.getSpeed())
					/ timeDiff / SensorManager.GRAVITY_EARTH);
			if (Float.isNaN(accel) || Float.isInfinite(accel)) {
				accel = lastINSEvent.getAccel();
			}

			newINSEvent.setAccel(accel);
		}

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			newINSEvent.setLateralAccel(-lateralAccel);
		} else {
			newINSEvent.setLateralAccel(lateralAccel);
		}

		// need to zero-out lateral accel here
		lateralAccel = 0;

		lastINSEvent = newINSEvent;

		gpsReady = true;

		if (running)
			fireEvent(newINSEvent);

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Calls each listener directly, in registration order, on the thread that delivered the
	 * update.
	 */
	private void fireEvent(INSEvent insEvent) {
		Iterator<INSListener> iter = insListeners.iterator();
		while (iter.hasNext()) {
			INSListener listener = iter.next();
			listener.eventOccurred(insEvent);
		}
	}

	/**
	 * Delivers the numeric connection error code to each listener in the same way.
	 */
	private void fireConnectionError(int errorType) {
		Iterator<INSListener> iter = insListeners.iterator();
		while (iter.hasNext()) {
			INSListener listener = iter.next();
			listener.connectonErrorOccurred(errorType);
		}
	}

	public void addINSListener(INSListener insListener) {
		insListeners.add(insListener);
	}

	public void removeINSListener(INSListener insListener) {
		insListeners.remove(insListener);
	}

	private boolean running = false;

	/**
	 * Captures the orientation once, then registers the GPS source and the sensors; events reach
	 * listeners only after running becomes true.
	 */
	public void start() {
		this.orientation = context.getResources().getConfiguration().orientation;
		registerSensors();
		running = true;
	}

	/**
	 * Deregisters before clearing running; lastINSEvent and gpsReady are kept for a later start.
	 */
	public void stop() {
		deregisterSensors();
		running = false;
	}

	public LocationManager getLocationManager() {
		return locationManager;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// This is called when the connection with the service has been
		// established, giving us the service object we can use to
		// interact with the service. We are communicating with our
		// service through an IDL interface, so get a client-side
		// representation of that from the raw service object.
		remoteGpsService = IRemoteGPSService.Stub.asInterface(service);
		// Reports code 1 when Bluetooth is disabled, 2 when no GPS address is configured, 5 when
		// the service reports isInvalid, and 0 for any exception. A service that is already
		// connected only gets the callback registration.
		if (remoteGpsService != null) {
			try {
				remoteGpsService.registerCallback(this);
				if (!remoteGpsService.isConnected()) {
					if (!remoteGpsService.isInvalid()) {
						// connect to the configured Bluetooth GPS; if all is
						// well, we should get back onLocation() updates.
						if (remoteGpsService.isBluetoothEnabled()) {
							String gpsBtAddress = SettingsHelper.getInstance(
									context).getBluetoothGps();
							if (gpsBtAddress != null) {
								remoteGpsService.connectGPS(gpsBtAddress);
							} else {
								fireConnectionError(2);
							}
						} else {
							fireConnectionError(1);
						}
					} else {
						fireConnectionError(5);
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
				fireConnectionError(0);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Cleared so that deregisterSensors skips calls to the lost service.
		remoteGpsService = null;
	}

}
