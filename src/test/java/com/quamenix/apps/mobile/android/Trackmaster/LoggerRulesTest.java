/*
 * Checks the Logger's rules for cutting laps and ending runs by driving it round the base
 * fixture's loop and reading back the one stored session. Each Logger test opens the screen,
 * starts a run with a fix at loop point 0, and feeds numbered loop points one a second. It then
 * inspects the split ids, times and longitudes of the stored points: a marker 1 crossing carries
 * -1 as the last point of one lap and 1 as the first point of the next. The last test parses NMEA
 * sentences directly and through a GpsDevice reading a byte stream.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.view.View;

import com.quamenix.apps.mobile.android.Trackmaster.configuration.Settings;
import com.quamenix.apps.mobile.android.Trackmaster.data.Data;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.gps.GpsActiveSatEvent;
import com.quamenix.apps.mobile.android.Trackmaster.gps.GpsDevice;
import com.quamenix.apps.mobile.android.Trackmaster.gps.GpsError;
import com.quamenix.apps.mobile.android.Trackmaster.gps.GpsEvent;
import com.quamenix.apps.mobile.android.Trackmaster.gps.GpsFixDataEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules that logging rests on: where laps are cut and when logging stops. */
@RunWith(RobolectricTestRunner.class)
public class LoggerRulesTest extends LoggerTestBase {

	@Test
	public void lappingOnMarkerOneClosesTheLapAndOpensTheNext() {
		open();
		startRun();
		// Points 1 to 62 go once round the 54-point loop and on into the next: marker 1 is crossed
		// between points 5 and 6 and again between 59 and 60, which gives three laps.
		drive(1, 5 + 54 + 3);
		tapStop();

		Session session = onlySession();
		assertEquals(3, session.size());
		Lap first = session.get(0), second = session.get(1);
		Data close = first.getLastDataPoint(), open = second.getFirstDataPoint();
		// The crossing ends lap 1 and starts lap 2 at the same moment and place.
		assertEquals(-1, close.getSplitId());
		assertEquals(1, open.getSplitId());
		assertEquals(close.getTime(), open.getTime());
		// The crossing point sits at the marker's longitude, 0.0011, between loop points at 0.0010
		// and 0.0012.
		assertEquals(0.0011, open.getLongitude(), 0.00002);
		// Lap 2 is one loop, 54 fixes a second apart, with splits at markers 2 and 3.
		assertEquals(54000, second.getLapTime(), 20);
		assertEquals(1, splitIds(second, 2));
		assertEquals(1, splitIds(second, 3));
		// The points after the second crossing went to lap 3.
		assertEquals(4, session.get(2).size());
	}

	@Test
	public void splitReadoutCountsFromTheLineThatOpenedTheLap() {
		open();
		startRun();
		// Marker 1 opens lap 3 between fixes 59 and 60; marker 2 follows 5 s later.
		drive(1, 5 + 54 + 6);
		// Lets posted main-thread work run before the split readout is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		// Marker 2 is crossed between points 64 and 65 (10 and 11 round the loop), five fixes
		// after the crossing between 59 and 60, so the split reads 5000 ms in the timer format.
		assertEquals(FormatUtil.getTimerFormat().format(new java.util.Date(5000)), text(R.id.logger_split_value));
	}

	@Test
	public void lappingOffStopsAtTheLastMarker() {
		settings.setLappingMode(Settings.LappingMode_Off);
		open();
		startRun();
		// Points 1 to 25 cross all three markers in one pass, at 5-6, 10-11 and 15-16.
		drive(1, 25);

		Session session = onlySession();
		assertEquals(1, session.size());
		Lap lap = session.get(0);
		// Markers 1 and 2 are splits; marker 3 ends the run, and later fixes are not logged.
		assertEquals(1, splitIds(lap, 1));
		assertEquals(1, splitIds(lap, 2));
		assertEquals(3, lap.getLastDataPoint().getSplitId());
		assertEquals(0.0031, lap.getLastDataPoint().getLongitude(), 0.00002);
		// The start point, fixes 1 to 15 and the three marker points; fix 16, past marker 3, is cut.
		assertEquals(19, lap.size());
	}

	@Test
	public void timeLimitStopsTheRun() throws Exception {
		settings.setTimeLimitMode(Settings.TimeLimitMode_On);
		settings.setTimeLimitModeTime(1);
		open();
		startRun();
		drive(1, 3);
		// A minute and a bit has passed since the start.
		java.lang.reflect.Field start = LoggerActivity.class.getDeclaredField("thisStartTime");
		start.setAccessible(true);
		// Moving the stored start time back 61 s puts the elapsed time past the one-minute limit
		// without waiting for it.
		start.setLong(activity, start.getLong(activity) - 61000);
		// Fix 4 is the first to see the limit passed; fixes 5 to 8 arrive after the run has
		// stopped.
		drive(4, 8);

		Lap lap = onlySession().get(0);
		// The start point, three fixes and the one that passed the limit.
		assertEquals(5, lap.size());
		assertTrue(activity.getTitle().toString().startsWith(
				activity.getString(R.string.logger_tap_screen_to_start_pocket_off)));
	}

	@Test
	public void aPoorFirstFixKeepsTheGpsWait() {
		open();
		View gpsWait = activity.findViewById(R.id.logger_acquiring_gps_signal_group);
		// The first fix is 40 m accurate, where every other fix in the fixture is 5 m.
		Location poor = location(LAT, 0);
		poor.setAccuracy(40);
		shadowOf(locationManager()).simulateLocation(poor);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, gpsWait.getVisibility());

		// A regular 5 m fix is enough to hide the wait.
		drive(0, 0);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, gpsWait.getVisibility());
	}

	/** An NMEA sentence with its checksum, as a Bluetooth or serial receiver sends it. */
	private static String nmea(String body) {
		int sum = 0;
		// XOR of every character between $ and *, written as two uppercase hex digits; for the
		// body "AB", 0x41 ^ 0x42 = 0x03, which gives "$AB*03".
		for (char c : body.toCharArray()) sum ^= c;
		return String.format("$%s*%02X", body, sum);
	}

	@Test
	public void gpsSentencesWithEmptyFieldsParse() throws Exception {
		GpsActiveSatEvent gsa = new GpsActiveSatEvent(this, nmea("GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1"));
		assertEquals("3", gsa.getFixMode());
		assertEquals(2.5, gsa.getPdop(), 0);
		assertEquals(1.3, gsa.getHdop(), 0);
		assertEquals(2.1, gsa.getVdop(), 0);
		// Empty PRN slots stay as empty strings, so all twelve slots keep their positions.
		assertEquals(Arrays.asList("04", "05", "", "09", "12", "", "", "24", "", "", "", ""),
				Arrays.asList(gsa.getPrnsOfSatellites()));
		assertEquals("1", new GpsActiveSatEvent(this, nmea("GPGSA,A,1,,,,,,,,,,,,,,,")).getFixMode());

		String fix = nmea("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,");
		// A no-fix GGA with empty position fields parses to fix 0 and latitude 0 instead of
		// failing.
		GpsFixDataEvent noFix = new GpsFixDataEvent(this, nmea("GPGGA,123520,,,,,0,00,,,M,,M,,"));
		assertEquals(0, noFix.getGpsFix());
		assertEquals(0, noFix.getLatitude(), 0);

		// The reader reports a sentence it cannot parse and goes on with the next.
		GpsDevice device = new GpsDevice();
		// Synchronized so the list can be read in await while the device adds events to it.
		final List<GpsEvent> events = Collections.synchronizedList(new ArrayList<GpsEvent>());
		device.addGpsEventListener(events::add);
		device.setGpsInputStream(new ByteArrayInputStream(
				(nmea("GPGGA,123519,48O7.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,") + "\r\n" + fix + "\r\n").getBytes()));
		device.start();
		await(() -> events.size() == 2);
		assertTrue(events.get(0) instanceof GpsError);
		// Latitude and longitude are in degrees and minutes: 4807.038 gives 48 + 7.038 / 60 =
		// 48.1173, and 01131.000 gives 11 + 31 / 60 = 11.5167.
		assertEquals(48.1173, ((GpsFixDataEvent) events.get(1)).getLatitude(), 0.0001);
		assertEquals(11.5167, ((GpsFixDataEvent) events.get(1)).getLongitude(), 0.0001);
		assertEquals(8, ((GpsFixDataEvent) events.get(1)).getNumSatellites());
	}
}
