package com.quamenix.apps.mobile.android.Trackmaster.gps;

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

			// An empty or non-numeric field throws NumberFormatException out of the constructor.
			this.pdop = Double.parseDouble(arSentence[3]);
			this.hdop = Double.parseDouble(arSentence[4]);
			this.vdop = Double.parseDouble(arSentence[5]);

			// Takes the text from the first occurrence of field 6 up to the first occurrence of
			// field 14, then splits it on commas into PRN strings.
			String chunk = sentence.substring(sentence.indexOf(arSentence[6]),
					sentence.indexOf(arSentence[14]));

			this.prnsOfSatellites = chunk.split(",");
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
