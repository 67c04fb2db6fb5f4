/*
 * Provides the shared setup and driving helpers for the Logger tests. Before each test it clears
 * static instances, sets baseline settings and stores a selected set of three markers. Tests then
 * call create() and show() (or open() for both), startRun(), drive() and tapStop(), in that order.
 * They read results back through sessions() and the view helpers. Every fix is stamped t0 plus one
 * second for each fix made so far, counted in fixNo across all location() calls, so each fix in a
 * test comes a second after the one before it.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.quamenix.apps.mobile.android.Trackmaster.audio.BeepClient;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.Settings;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.SettingsHelper;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.tts.SpeechClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives LoggerActivity as a user would: a selected set of three split markers on a straight,
 * and GPS fixes fed one a second around a rectangular loop through the location manager.
 */
public abstract class LoggerTestBase {

	/**
	 * STEP is 0.0002 degrees between neighbouring loop points.
	 */
	static final double LAT = 51.0, STEP = 0.0002;
	/** Loop points (lat, lon); point 0 is at (LAT, 0), markers lie between points 5-6, 10-11, 15-16. */
	static final List<double[]> LOOP = new ArrayList<double[]>();
	static {
		// East along LAT for 20 points (lon 0 to 0.0038), north for 5 at 0.004, west for 22 at LAT
		// + 0.001 from 0.004 to -0.0002, south for 5 at -0.0004, then 2 east at LAT: 54 points, so
		// one lap is 54 s and index 54 is point 0 again.
		for (int i = 0; i < 20; i++) LOOP.add(new double[] {LAT, i * STEP});
		for (int i = 0; i < 5; i++) LOOP.add(new double[] {LAT + i * STEP, 20 * STEP});
		for (int i = 0; i < 22; i++) LOOP.add(new double[] {LAT + 5 * STEP, (20 - i) * STEP});
		for (int i = 0; i < 5; i++) LOOP.add(new double[] {LAT + (5 - i) * STEP, -2 * STEP});
		for (int i = 0; i < 2; i++) LOOP.add(new double[] {LAT, (-2 + i) * STEP});
	}

	Application app;
	SettingsHelper settings;
	SQLiteDatabase db;
	ActivityController<LoggerActivity> controller;
	LoggerActivity activity;
	long t0;
	/**
	 * Counts the fixes made in this test and sets each fix's time.
	 */
	int fixNo;
	/** When set, fixes come from the Bluetooth GPS add-on instead of the location manager. */
	com.quamenix.apps.mobile.android.addon.bluetooth.GPS.GpsService addOn;

	@Before
	public void setUpLogger() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Each of the four static names is tried on each class; missing ones are skipped, and
		// present ones are set to null so no instance carries over from an earlier test.
		for (Class<?> c : new Class<?>[] {SettingsHelper.class, BeepClient.class, SpeechClient.class}) {
			for (String name : new String[] {"settingsHelper", "beepClient", "speechClient", "tts"}) {
				try {
					java.lang.reflect.Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					f.set(null, null);
				} catch (NoSuchFieldException e) {
					// not this class's field
				}
			}
		}
		settings = SettingsHelper.getInstance(app);
		// Tips off, audio off, immediate start and lapping on form the baseline that tests change
		// before open().
		settings.setTipsMode(Settings.TipsMode_Off);
		settings.setAudioMode(Settings.AudioMode_Off);
		settings.setStartMode(Settings.StartMode_Immediate);
		settings.setLappingMode(Settings.LappingMode_On);
		db = new TrackmasterDatabase(app).getWritableDatabase();
		SplitMarkerSet set = new SplitMarkerSet("Straight");
		set.setSelected(true);
		set.insert(db);
		for (int i = 0; i < 3; i++) {
			// Longitudes in microdegrees of 1100, 2100 and 3100, i.e. 0.0011, 0.0021 and 0.0031,
			// put each marker halfway between two points on the loop's first straight.
			set.addMarker(new GeoPoint((int) (LAT * 1E6), 1100 + 1000 * i), db);
		}
		t0 = System.currentTimeMillis();
	}

	@After
	public void tearDownLogger() {
		db.close();
	}

	/** Creates the Logger; the caller may prepare it before {@link #show()}. */
	LoggerActivity create() {
		// Only create() runs here, so a test can add sensors or locations before the rest of the
		// lifecycle.
		controller = Robolectric.buildActivity(LoggerActivity.class).create();
		return activity = controller.get();
	}

	LoggerActivity show() {
		controller.start().postCreate(null).resume().visible();
		idle();
		return activity;
	}

	LoggerActivity open() {
		create();
		return show();
	}

	LocationManager locationManager() {
		return (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
	}

	Location location(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed(14);
		location.setAccuracy(5);
		// The post-increment advances fixNo on every call, including calls made directly by tests.
		location.setTime(t0 + 1000L * fixNo++);
		return location;
	}

	/** Feeds loop points from..to (inclusive, taken round the loop) as one fix a second. */
	void drive(int from, int to) {
		for (int i = from; i <= to; i++) {
			// Modulo wraps round the loop: drive(1, 62) feeds points 1 to 53 and then 0 to 8.
			double[] p = LOOP.get(i % LOOP.size());
			Location fix = location(p[0], p[1]);
			if (addOn != null) {
				addOn.deliverFix(fix.getTime(), 0, 90, p[0], p[1], 14, 5, 8);
			} else {
				shadowOf(locationManager()).simulateLocation(fix);
			}
			// Idling after each fix lets the Logger handle it before the next one arrives.
			idle();
		}
	}

	View loggerView() {
		return ((ViewGroup) activity.findViewById(R.id.logger_container)).getChildAt(0);
	}

	/** A fix at point 0, a tap on the screen, then the start button. */
	void startRun() {
		// The fix at point 0 clears the GPS wait and gives the run its start point; the tap then
		// shows the start controls.
		drive(0, 0);
		loggerView().performClick();
		activity.findViewById(R.id.logger_start_button).performClick();
		idle();
	}

	void tapStop() {
		loggerView().performClick();
		idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	List<Session> sessions() {
		List<Session> sessions = new ArrayList<Session>();
		for (Session s : Session.getAllSessionsShallow(db)) {
			// Each shallow session is reloaded by its id so that its laps and points are present.
			sessions.add(Session.getSessionById(s.getId(), db));
		}
		return sessions;
	}

	Session onlySession() {
		List<Session> sessions = sessions();
		org.junit.Assert.assertEquals(1, sessions.size());
		return sessions.get(0);
	}

	static int splitIds(Lap lap, int splitId) {
		int n = 0;
		for (int i = 0; i < lap.size(); i++) {
			if (lap.get(i).getSplitId() == splitId) n++;
		}
		return n;
	}

	/** Waits up to 5 s for work on the app's own threads, running the main looper meanwhile. */
	void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times 50 ms apart, 5 s in all, idling between polls; the final assert
		// fails the test if the condition never holds.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		org.junit.Assert.assertTrue(condition.getAsBoolean());
	}
}
