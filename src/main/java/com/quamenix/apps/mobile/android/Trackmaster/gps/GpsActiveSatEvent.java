package com.quamenix.apps.mobile.android.Trackmaster.gps;

import java.util.Arrays;

/**
 * Parsed GSA sentence: fix selection mode, fix mode, dilution-of-precision values and satellite
 * PRNs. The defaults stay in place when the sentence is not $GPGSA.
 */
public class GpsActiveSatEvent extends GpsEvent {

	private String fixSelectionMode = "Manual";
	private String fixMode = "Fix not available";
	private double pdop;
	private double hdop;
	private double vdop;
	private String[] prnsOfSatellites;

	public GpsActiveSatEvent(Object source, String sentence) {
		super(sentence);

		if (sentence.startsWith("$GPGSA")) {

			String[] arSentence = sentence.split(",");

			this.fixSelectionMode = arSentence[1];
			this.fixMode = arSentence[2];

			// The DOP values follow the twelve PRN fields; VDOP ends with the checksum. Without a
			// fix they are empty and stay 0. A non-numeric value throws NumberFormatException.
			if (arSentence[15].length() > 0)
				this.pdop = Double.parseDouble(arSentence[15]);
			if (arSentence[16].length() > 0)
				this.hdop = Double.parseDouble(arSentence[16]);
			String strVdop = arSentence[17].split("\\*")[0];
			if (strVdop.length() > 0)
				this.vdop = Double.parseDouble(strVdop);

			// Fields 3 to 14 are the PRN slots; unused ones are empty strings.
			this.prnsOfSatellites = Arrays.copyOfRange(arSentence, 3, 15);
		}

	}

	public String getFixMode() {
		return fixMode;
	}

	public void setFixMode(String fixMode) {
		this.fixMode = fixMode;
	}

	public String getFixSelectionMode() {
		return fixSelectionMode;
	}

	public void setFixSelectionMode(String fixSelectionMode) {
		this.fixSelectionMode = fixSelectionMode;
	}

	public double getHdop() {
		return hdop;
	}

	public void setHdop(double hdop) {
		this.hdop = hdop;
	}

	public double getPdop() {
		return pdop;
	}

	public void setPdop(double pdop) {
		this.pdop = pdop;
	}

	public String[] getPrnsOfSatellites() {
		return prnsOfSatellites;
	}

	public void setPrnsOfSatellites(String[] prnsOfSatellites) {
		this.prnsOfSatellites = prnsOfSatellites;
	}

	public double getVdop() {
		return vdop;
	}

	public void setVdop(double vdop) {
		this.vdop = vdop;
	}

}
