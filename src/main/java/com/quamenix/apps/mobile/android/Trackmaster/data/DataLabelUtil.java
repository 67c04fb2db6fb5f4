/*
 * Caches the localized parameter labels for laps, splits and data samples, looking up each string
 * resource once when the single shared instance is first created. Callers get that instance
 * through getInstance and read labels with plain getters, which never access resources again.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.Context;

import com.quamenix.apps.mobile.android.Trackmaster.R;

public final class DataLabelUtil {

	/**
	 * Shared instance, null until the first getInstance call.
	 */
	private static DataLabelUtil dataLabelUtil = null;
	
	private String lapLabel;
	private String dataLabel;
	private String splitLabel;
	private String timeLabel;
	private String splitTimeLabel;
	private String elapsedTimeLabel;
	private String latitudeLabel;
	private String longitudeLabel;	
	private String altitudeLabel;
	private String bearingLabel;
	private String accelLabel;	
	private String lateralAccelLabel;
	private String speedLabel;
	private String distanceLabel;
	
	/**
	 * Protected rather than private, so code in this package or in subclasses can still build
	 * separate instances that bypass the cache.
	 */
	protected DataLabelUtil(Context context) {
		// All labels come from this context's resources at construction, and none are looked up
		// again later.
		lapLabel = context.getResources().getString(R.string.lap_param_label);
		dataLabel = context.getResources().getString(R.string.data_param_label);
		splitLabel = context.getResources().getString(R.string.split_param_label);
		timeLabel = context.getResources().getString(R.string.time_param_label);
		splitTimeLabel = context.getResources().getString(R.string.split_time_param_label);
		elapsedTimeLabel = context.getResources().getString(R.string.elapsed_time_param_label);
		latitudeLabel = context.getResources().getString(R.string.latitude_param_label);
		longitudeLabel = context.getResources().getString(R.string.longitude_param_label);	
		altitudeLabel = context.getResources().getString(R.string.altitude_param_label);
		bearingLabel = context.getResources().getString(R.string.bearing_param_label);
		accelLabel = context.getResources().getString(R.string.accel_param_label);	
		lateralAccelLabel = context.getResources().getString(R.string.lateral_accel_param_label);
		speedLabel = context.getResources().getString(R.string.speed_param_label);
		distanceLabel = context.getResources().getString(R.string.distance_param_label);
	}
	
	public static DataLabelUtil getInstance(Context context) {
		// Only the first call's context is used and later contexts are ignored, so the labels stay
		// in the language that was resolved at that moment.
		if (dataLabelUtil == null) {
			dataLabelUtil = new DataLabelUtil(context);
		}	 
				
		return dataLabelUtil;
	}
	
	/**
	 * Getters only return the cached strings; none of them reads resources.
	 */
	public String getDistanceLabel() {
		return distanceLabel;
	}

	public String getLapLabel() {
		return lapLabel;
	}

	public String getDataLabel() {
		return dataLabel;
	}

	public String getSplitLabel() {
		return splitLabel;
	}

	public String getTimeLabel() {
		return timeLabel;
	}
	
	public String getSplitTimeLabel() {
		return splitTimeLabel;
	}
	
	public String getElapsedTimeLabel() {
		return elapsedTimeLabel;
	}

	public String getLatitudeLabel() {
		return latitudeLabel;
	}

	public String getLongitudeLabel() {
		return longitudeLabel;
	}

	public String getAltitudeLabel() {
		return altitudeLabel;
	}

	public String getBearingLabel() {
		return bearingLabel;
	}

	public String getAccelLabel() {
		return accelLabel;
	}

	public String getLateralAccelLabel() {
		return lateralAccelLabel;
	}

	public String getSpeedLabel() {
		return speedLabel;
	}
}
