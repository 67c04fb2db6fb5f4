/*
 * Holds one INS fix as a plain value object. The constructor fills every field and the getters
 * return them unchanged. Only speed, accel and lateralAccel can be replaced afterwards, through
 * setters; time, position, altitude, bearing and accuracy stay as built.
 */
package com.quamenix.apps.mobile.android.Trackmaster.ins;

/**
 * One INS fix: the GPS position, bearing and speed, the longitudinal acceleration derived from the
 * speed change and the peak lateral acceleration, both in g, and the fix's horizontal accuracy.
 */
public class INSEvent {

	private long time;
	private double altitude;
	private float bearing;
	private double latitude;
	private double longitude;
	private float speed;
	private float accel;
	private float lateralAccel;
	private float gpsAccuracy;

	/**
	 * Values are stored as given, with no range or unit checks, so accel and lateralAccel must
	 * already be in g when passed.
	 */
	public INSEvent(long time, double altitude, float bearing, double latitude, double longitude,
			float speed, float accel, float lateralAccel, float gpsAccuracy) {
		this.time = time;
		this.altitude = altitude;
		this.bearing = bearing;
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = speed;
		this.accel = accel;
		this.lateralAccel = lateralAccel;
		this.gpsAccuracy = gpsAccuracy;
	}

	public long getTime() {
		return time;
	}

	public double getAltitude() {
		return altitude;
	}

	public float getBearing() {
		return bearing;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getSpeed() {
		return speed;
	}

	/**
	 * The speed can be overwritten after construction without recomputing accel, so a caller that
	 * changes it must keep the two consistent itself.
	 */
	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getAccel() {
		return accel;
	}

	public void setAccel(float accel) {
		this.accel = accel;
	}

	public float getLateralAccel() {
		return lateralAccel;
	}

	/**
	 * The peak lateral value is replaced outright, not compared with the stored one, so a caller
	 * must pass the larger value itself.
	 */
	public void setLateralAccel(float lateralAccel) {
		this.lateralAccel = lateralAccel;
	}

	public float getGpsAccuracy() {
		return gpsAccuracy;
	}

}
