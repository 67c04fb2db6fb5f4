/*
 * Holds application-wide constants: limits on photo and icon sizes, a default vehicle weight, the
 * storage folder, speech split codes, KML data-type tags and the package name of the default
 * logger layout.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.os.Environment;

import java.io.File;

/**
 * Defines constants used by application
 */
public final class Constants {
		
	/**
	 * Not final, so its value can be reassigned at runtime, unlike the others.
	 */
	public static float SPLIT_MARKER_TRIGGER_DISTANCE = 15f;
	public static final int MAX_DIMENSION_PHOTO = 200;
	public static final int MAX_DIMENSION_GMETER_VEHICLE_ICON = 200;
	public static final int MAX_DIMENSION_MAP_VEHICLE_ICON = 50;
	/**
	 * 3000 lb × 0.45359237 kg/lb = 1360.7771 kg.
	 */
	public static final float VEHICLE_DEFAULT_WEIGHT = 1360.7771f; // about 3000 pounds, in kg

	public static final long MOVEMENT_FUDGE_FACTOR = 200;

	/**
	 * Computed once when the class loads: the external storage root followed by a separator and
	 * "Trackmaster".
	 */
	public static final String SYSTEM_TRACKMASTER_DIR = Environment.getExternalStorageDirectory() + File.separator + "Trackmaster";
	
	public static final int GPS_INTERFERENCE_LEVEL = 30;

	// Voice handling
	public static final int SPEECH_SPLIT_NORMAL = 0;
	/**
	 * Codes that tell the speech output which kind of split is announced.
	 */
	public static final int SPEECH_SPLIT_NEW_LAP = 1;
	public static final int SPEECH_SPLIT_START = 2;
	
	// KML stuff
	public static final String KML_DATA_TYPE_SESSION = "KML_DATA_TYPE_SESSION";
	public static final String KML_DATA_TYPE_SPLIT_MARKER_SET = "KML_DATA_TYPE_SPLIT_MARKER_SET";
	
	// Logger layouts
	public static final String LOGGER_LAYOUT_DEFAULT_PACKAGE = "com.quamenix.apps.mobile.android.Trackmaster.layouts.logger.Default";

}
