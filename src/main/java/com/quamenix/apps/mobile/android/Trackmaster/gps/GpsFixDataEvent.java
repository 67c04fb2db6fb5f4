/*
 * Parses a $GPGGA NMEA sentence into fix data: UTC time, position in signed decimal degrees, fix
 * quality, satellite count, HDOP, altitude and geoid height. The DGPS age and station fields are
 * kept as text. The constructor splits the sentence on commas and reads each field by a fixed
 * index. It converts only numeric fields that are not empty, so missing values keep 0 or null, and
 * any other sentence type leaves every field at its default. convertLat and convertLong turn
 * ddmm.mmmm and dddmm.mmmm text into signed degrees. The setters let later code overwrite any
 * parsed value.
 */
package com.quamenix.apps.mobile.android.Trackmaster.gps;

public class GpsFixDataEvent extends GpsEvent {

	private String utcTime;
	private double latitude;
	private double longitude;
	/**
	 * Fix quality from the GGA field; it stays 0 both when the receiver reports no fix and when
	 * the field is empty.
	 */
	private int gpsFix = 0;
	private int numSatellites;
	private double hdop;
	private double altitude;
	private double heightWGS84;
	private String timeSinceLastUpdate;
	private String dgpsReferenceStationId;

	public GpsFixDataEvent(Object source, String sentence) {

		super(sentence);

		if (sentence.startsWith("$GPGGA")) {

			// Without a fix the position and numeric fields are empty; each empty field keeps its
			// default, so gpsFix stays 0.
			String[] arSentence = sentence.split(",");

			// Kept as the raw hhmmss text; no time parsing is done.
			this.utcTime = arSentence[1];

			String strLatitude = arSentence[2];
			String northSouth = arSentence[3];
			if (strLatitude.length() > 0)
				this.latitude = convertLat(strLatitude, northSouth);

			String strLongitude = arSentence[4];
			String eastWest = arSentence[5];
			if (strLongitude.length() > 0)
				this.longitude = convertLong(strLongitude, eastWest);

			String strGpsFix = arSentence[6];
			if (strGpsFix.length() > 0)
				this.gpsFix = Integer.parseInt(strGpsFix);

			String strNumSatellites = arSentence[7];
			if (strNumSatellites.length() > 0)
				this.numSatellites = Integer.parseInt(strNumSatellites);

			String strHdop = arSentence[8];
			if (strHdop.length() > 0)
				this.hdop = Double.parseDouble(strHdop);

			String strAltitude = arSentence[9];
			if (strAltitude.length() > 0)
				this.altitude = Double.parseDouble(strAltitude);

			// Indexes 10 and 12, the unit fields for altitude and geoid height, are skipped, so
			// both values are used as given.
			String strHeightWGS84 = arSentence[11];
			if (strHeightWGS84.length() > 0)
				this.heightWGS84 = Double.parseDouble(strHeightWGS84);

			// These stay raw strings; because split works on commas only, index 14 still carries
			// the *checksum suffix when it is the last field of the sentence.
			this.timeSinceLastUpdate = arSentence[13];
			this.dgpsReferenceStationId = arSentence[14];

		}

	}

	/**
	 * Takes the first two characters as degrees and the rest as minutes, then adds minutes/60.
	 * Example: 4807.038 with N gives 48 + 7.038/60 = 48.1173. Any hemisphere other than exactly N,
	 * including S or an empty field, negates the result to -48.1173. Non-numeric text throws
	 * NumberFormatException, which GpsDevice reports as a GpsError.
	 */
	private double convertLat(String latString, String northSouth) {

		String latDegrees = latString.substring(0, 2);
		String latMinutes = latString.substring(2);

		if (northSouth.equals("N")) {
			return Double.parseDouble(latDegrees)
					+ (Double.parseDouble(latMinutes) / 60);
		} else {
			return 0 - (Double.parseDouble(latDegrees) + (Double
					.parseDouble(latMinutes) / 60));
		}
	}

	/**
	 * Same conversion with three degree digits: 01131.000 with E gives 11 + 31/60 ≈ 11.5167.
	 * Anything other than exactly E negates the value, so west longitudes come out negative.
	 */
	private double convertLong(String longString, String eastWest) {

		String longDegrees = longString.substring(0, 3);
		String longMinutes = longString.substring(3);

		if (eastWest.equals("E")) {
			return Double.parseDouble(longDegrees)
					+ (Double.parseDouble(longMinutes) / 60);
		} else {
			return 0 - (Double.parseDouble(longDegrees) + (Double
					.parseDouble(longMinutes) / 60));
		}
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public String getDgpsReferenceStationId() {
		return dgpsReferenceStationId;
	}

	public void setDgpsReferenceStationId(String dgpsReferenceStationId) {
		this.dgpsReferenceStationId = dgpsReferenceStationId;
	}

	public int getGpsFix() {
		return gpsFix;
	}

	public void setGpsFix(int gpsFix) {
		this.gpsFix = gpsFix;
	}

	public double getHdop() {
		return hdop;
	}

	public void setHdop(double hdop) {
		this.hdop = hdop;
	}

	public double getHeightWGS84() {
		return heightWGS84;
	}

	public void setHeightWGS84(double heightWGS84) {
		this.heightWGS84 = heightWGS84;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getNumSatellites() {
		return numSatellites;
	}

	public void setNumSatellites(int numSatellites) {
		this.numSatellites = numSatellites;
	}

	public String getTimeSinceLastUpdate() {
		return timeSinceLastUpdate;
	}

	public void setTimeSinceLastUpdate(String timeSinceLastUpdate) {
		this.timeSinceLastUpdate = timeSinceLastUpdate;
	}

	public String getUtcTime() {
		return utcTime;
	}

	public void setUtcTime(String utcTime) {
		this.utcTime = utcTime;
	}

}
