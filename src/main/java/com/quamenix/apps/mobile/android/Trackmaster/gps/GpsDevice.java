package com.quamenix.apps.mobile.android.Trackmaster.gps;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reads NMEA lines from an input stream on a background thread. Turns checksum-valid GGA and GSA
 * sentences into events for listeners.
 */
public class GpsDevice {

	private ArrayList<GpsEventListener> gpsEventListeners = new ArrayList<GpsEventListener>();// the list of listeners

	public void addGpsEventListener(GpsEventListener gpsEventListener) {
		gpsEventListeners.add(gpsEventListener);
	}

	public void removeGpsEventListener(GpsEventListener gpsEventListener) {
		gpsEventListeners.remove(gpsEventListener);
	}

	/*
	 * Notify all listeners of a GPS event.
	 */
	public void fireGpsEvent(GpsEvent evt) {

		// Listeners run on the calling thread, which is the reader thread for parsed sentences.
		Iterator<GpsEventListener> iter = gpsEventListeners.iterator();

		while (iter.hasNext()) {
			GpsEventListener listener = iter.next();
			listener.eventOccurred(evt);
		}
	}

	private InputStream gpsInputStream;

	public void setGpsInputStream(InputStream gpsInputStream) {
		this.gpsInputStream = gpsInputStream;
	}

	/**
	 * Checked only after each line is read, so stop() takes effect when the next line arrives or
	 * the stream ends.
	 */
	public volatile boolean running = false;

	public void start() {
		running = true;
		// Every call spawns a new reader thread. setGpsInputStream must have been called first.
		new GpsInputStreamReader().start();
	}

	public void stop() {
		running = false;
	}

	class GpsInputStreamReader extends Thread {

		// Read nmea sentences from gps
		public void run() {

			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(gpsInputStream));

				while (true) {
					String line = reader.readLine();

					if (line == null || !running)
						break;

					if (validChecksum(line)) {
						// A sentence that fails to parse is reported as a GpsError and skipped.
						try {
							process(line.trim());
						} catch (Exception e) {
							fireGpsEvent(new GpsError(e.getMessage()));
						}
					}
				}

			} catch (Exception e) {
				// A read failure ends the loop and is reported as a GpsError with its message.
				fireGpsEvent(new GpsError(e.getMessage()));
			}

		}

	}

	/**
	 * XOR of every byte between '$' and '*', as two lowercase hex digits. Example: "$AB*" gives
	 * 0x41^0x42 = 0x03, so the result is "03".
	 */
	protected static String getChecksum(String sentence) {
		String seq = sentence.substring(sentence.indexOf('$') + 1,
				sentence.indexOf('*'));
		byte[] bSeq = seq.getBytes();
		int chk = bSeq[0];
		for (int i = 1; i < bSeq.length; i++) {
			chk ^= bSeq[i];
		}
		// NMEA checksums are always two hex digits
		return String.format("%02x", chk);
	}

	/**
	 * Returns false instead of throwing when there is no '*' or nothing between '$' and '*'. The
	 * comparison ignores case.
	 */
	protected static boolean validChecksum(String sentence) {
		boolean match = false;
		try {
			String sentenceChecksum = sentence.substring(sentence.indexOf('*')
					+ 1);
			match = sentenceChecksum.equalsIgnoreCase(getChecksum(sentence));
		} catch (Exception e) {
		}
		return match;
	}

	private void process(String sentence) {

		if (sentence.startsWith("$GPGGA")) {
			fireGpsEvent(new GpsFixDataEvent(this, sentence));
		} else if (sentence.startsWith("$GPGSA")) {
			fireGpsEvent(new GpsActiveSatEvent(this, sentence));
		}

	}


}
