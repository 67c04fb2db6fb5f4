/*
 * Drives the settings screen under Robolectric and checks three things for each spinner choice: it
 * lands in the shared preferences read by SettingsHelper, it survives a fresh helper and screen,
 * and it changes what other screens show. A row is found by its label string, and the first
 * Spinner or EditText inside it is found with a depth-first search. An option is picked by its
 * index within the choice's own option group. After each change the main looper is idled so that
 * queued listener work runs before asserting, and every test starts from reset helpers and a newly
 * launched settings activity.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.controller;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.configuration.Settings;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.SettingsHelper;
import com.quamenix.apps.mobile.android.Trackmaster.data.Vehicle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/**
 * Job 25: each settings row stores its choice, and the choice reaches the code that reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	/**
	 * Action string that resolves to the settings activity; it is reused to relaunch the screen
	 * after the helpers are reset.
	 */
	private static final Intent SETTINGS = new Intent("com.quamenix.apps.mobile.android.Trackmaster.SETTINGS");
	private Activity settings;

	@Before
	public void setUp() throws Exception {
		// Runs before the launch so the screen reads settings through a freshly built helper
		// rather than one left by an earlier test.
		VehicleScreensTest.resetHelpers();
		settings = controller(SETTINGS).get();
		layout();
	}

	private static void layout() {
		// Idles the main looper for 100 ms of virtual time so posted callbacks, such as spinner
		// selection listeners, run before the next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The row whose name reads as the given string. */
	private View row(int nameId) {
		// Each direct child of settings_layout is a row, matched by its first TextView (found
		// depth-first) against the label resource, so every row is expected to hold a TextView; if
		// none matches, the AssertionError carries the label.
		ViewGroup rows = (ViewGroup) settings.findViewById(R.id.settings_layout);
		String name = settings.getString(nameId);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (name.equals(first(rows.getChildAt(i), TextView.class).getText().toString())) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * Pre-order depth-first search: the view itself wins if it has the type, then each child
	 * subtree is tried left to right; returns null when nothing in the subtree matches.
	 */
	private static <T extends View> T first(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = first(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private Spinner spinner(int nameId) {
		return first(row(nameId), Spinner.class);
	}

	/** Picks the choice in its row's spinner; one already shown is first moved off, as a user would. */
	private void choose(int nameId, Settings choice) {
		Spinner spinner = spinner(nameId);
		// The spinner position is the choice's index within its own option group, so the spinner's
		// items must be in getOptions order.
		int pos = Arrays.asList(choice.getOptions()).indexOf(choice);
		// Setting the position already shown fires no selection change, so the spinner first moves
		// to the next item, wrapping: with 3 items and pos 2 it goes to 0, then back to 2.
		if (spinner.getSelectedItemPosition() == pos) {
			spinner.setSelection((pos + 1) % spinner.getCount());
			layout();
		}
		spinner.setSelection(pos);
		layout();
	}

	private static SettingsHelper helper() {
		return SettingsHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void everyRowStoresItsChoice() throws Exception {
		Settings[] choices = {Settings.OrientationMode_Horizontal, Settings.StartMode_Movement,
				Settings.DelayedStartTime_60SEC, Settings.AudioMode_Beep, Settings.TipsMode_Off, Settings.UnitsMode_Metric,
				Settings.TwitterMode_On, Settings.PocketMode_On, Settings.TimeLimitMode_On};
		// Preference keys in the same order as choices; the two arrays are paired by index below.
		String[] keys = {"orientationMode", "startMode", "delayedStartTime", "audioMode", "tipsMode", "unitsMode",
				"twitterMode", "pocketMode", "timeLimitMode"};
		for (Settings choice : choices) {
			choose(choice.getNameId(), choice);
		}
		EditText minutes = first(row(R.string.time_limit_mode), EditText.class);
		// Enabled only because TimeLimitMode_On was chosen in the loop above.
		assertTrue(minutes.isEnabled());
		minutes.setText("45");
		choose(R.string.gps_mode, Settings.GpsMode_Bluetooth);
		// Taken before the reset below and still read afterwards, so the checks are against what
		// was written to stored preferences.
		SharedPreferences prefs = helper().getPreferences();
		assertEquals("GpsMode_Bluetooth", prefs.getString("gpsMode", null));
		// Choosing Bluetooth for GPS leaves the logger layout package at the default one.
		assertEquals("com.quamenix.apps.mobile.android.Trackmaster.layouts.logger.Default",
				helper().getLoggerLayoutPackageName());

		// Stored, so a new helper and a new screen read them back.
		VehicleScreensTest.resetHelpers();
		settings = controller(SETTINGS).get();
		layout();
		for (int i = 0; i < choices.length; i++) {
			assertEquals(choices[i].name(), prefs.getString(keys[i], null));
			// Maps the reopened spinner's selected position back through getOptions, so this
			// checks the new screen shows the stored choice, not only that it was written.
			assertEquals(choices[i].name(), choices[i].getOptions()[spinner(choices[i].getNameId()).getSelectedItemPosition()].name());
		}
		// The minutes typed as "45" come back both as the helper's integer and as the field text.
		assertEquals(45, helper().getTimeLimitModeTime());
		assertEquals("45", first(row(R.string.time_limit_mode), EditText.class).getText().toString());
	}

	@Test
	public void orientationChoiceReachesTheScreens() throws Exception {
		// Sensor, the default, leaves rotation to the sensor here too.
		assertEquals(Settings.OrientationMode_Sensor, helper().getOrientationMode());
		// Sensor maps to SCREEN_ORIENTATION_SENSOR on the settings screen itself as well.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, settings.getRequestedOrientation());
		choose(R.string.orientation_mode, Settings.OrientationMode_Vertical);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, settings.getRequestedOrientation());
		// A newly launched profile screen also requests portrait, so the choice is read by other
		// activities too.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				controller(new Intent("com.quamenix.apps.mobile.android.Trackmaster.EDIT_PROFILE")).get().getRequestedOrientation());
		choose(R.string.orientation_mode, Settings.OrientationMode_Horizontal);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());
		choose(R.string.orientation_mode, Settings.OrientationMode_Sensor);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, settings.getRequestedOrientation());
	}

	@Test
	public void lappingOnForcesTheSplitMarkerStart() {
		choose(R.string.start_mode, Settings.StartMode_Immediate);
		choose(R.string.lapping_mode, Settings.LappingMode_On);
		// Turning lapping on overrides the Immediate start chosen just before; SplitMarker sits at
		// index 3 of the start mode spinner, which stays disabled while lapping is on.
		assertEquals(Settings.StartMode_SplitMarker, helper().getStartMode());
		assertFalse(spinner(R.string.start_mode).isEnabled());
		assertEquals(3, spinner(R.string.start_mode).getSelectedItemPosition());
		choose(R.string.lapping_mode, Settings.LappingMode_Off);
		// With lapping off the start mode can be changed again, and the new choice is stored.
		assertTrue(spinner(R.string.start_mode).isEnabled());
		choose(R.string.start_mode, Settings.StartMode_Delayed);
		assertEquals(Settings.StartMode_Delayed, helper().getStartMode());
	}

	@Test
	public void unitsChoiceReachesTheVehicleScreen() throws Exception {
		SQLiteDatabase db = SessionFixture.db();
		// The last constructor argument, 100f, is the value the weight field is checked against
		// below; only the display unit changes between passes.
		Vehicle vehicle = new Vehicle("Car", "", null, null, 100f);
		vehicle.insert(db);
		db.close();
		Intent edit = new Intent("com.quamenix.apps.mobile.android.Trackmaster.EDIT_VEHICLE")
				.putExtra("com.quamenix.apps.mobile.android.Trackmaster.vehicle_id", vehicle.getId());
		for (Settings units : new Settings[] {Settings.UnitsMode_English, Settings.UnitsMode_Metric}) {
			choose(R.string.units_mode, units);
			// A new edit screen is launched on each pass so it reads the units just chosen.
			Activity screen = controller(edit).get();
			String label = ((TextView) screen.findViewById(R.id.edit_vehicle_weight_label)).getText().toString();
			assertTrue(label, label.endsWith(screen.getString(units == Settings.UnitsMode_English
					? R.string.units_weight_english : R.string.units_weight_metric)));
			// Metric shows the stored 100 as "100.0"; English expects "220.5", which is 100 ×
			// 2.2046 rounded to one decimal.
			assertEquals(units == Settings.UnitsMode_English ? "220.5" : "100.0",
					((EditText) screen.findViewById(R.id.edit_vehicle_weight_edit)).getText().toString());
		}
	}

	@Test
	public void unitsDefaultFollowsTheLocale() throws Exception {
		// The JVM default locale is changed below, so the original is kept and restored in finally
		// to leave later tests unaffected.
		Locale locale = Locale.getDefault();
		try {
			for (Locale place : new Locale[] {Locale.GERMANY, Locale.FRANCE, Locale.US, Locale.UK}) {
				Locale.setDefault(place);
				// Reset for each locale so the units default is worked out again under the new
				// default; the assertion message is the country code.
				VehicleScreensTest.resetHelpers();
				assertEquals(place.getCountry(), place == Locale.US || place == Locale.UK
						? Settings.UnitsMode_English : Settings.UnitsMode_Metric, helper().getUnitsMode());
			}
		} finally {
			Locale.setDefault(locale);
		}
	}
}
