/*
 * Exercises the Logger's user-facing jobs end to end: readouts during a run, the start modes,
 * audio and Twitter output, weather lookup, the Bluetooth GPS add-on and tips. Every test builds
 * on the base fixture's marker set and loop, starts and stops runs with taps, and feeds fixes. It
 * then checks stored sessions in the database, view text, or Robolectric shadows of dialogs,
 * speech and media players, or the Twitter class's POSTED list. Work done on other threads is
 * polled for with the base class's await. The helpers here install the add-on, collect media
 * players, count spoken phrases and find a button by its label.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.configuration.Settings;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.weather.WeatherGetter;
import com.quamenix.apps.mobile.android.addon.bluetooth.GPS.GpsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import weatherserver.WeatherServer;
import winterwell.jtwitter.Twitter;

/** The Logger's jobs, run from its screen with GPS fixes fed through the location manager. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest extends LoggerTestBase {

	@Test
	public void immediateStartShowsReadoutsAndStopsOnTap() {
		open();
		startRun();
		// Points 1 to 62 finish laps 1 and 2 and leave lap 3 open, so the lap number reads 3.
		drive(1, 5 + 54 + 3);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

		Session session = onlySession();
		long lap1 = session.get(0).getLapTime(), lap2 = session.get(1).getLapTime();
		assertEquals("3", text(R.id.logger_lap_no_value));
		assertEquals(FormatUtil.getTimerFormat().format(new java.util.Date(lap2)), text(R.id.logger_last_lap_value));
		// The best lap is the shorter of the two finished laps.
		assertEquals(FormatUtil.getTimerFormat().format(new java.util.Date(Math.min(lap1, lap2))), text(R.id.logger_best_lap_value));
		// The speed readout is the fixes' 14 m/s passed through ConversionUtil for this activity
		// and then the digital speed format.
		assertEquals(FormatUtil.getDigitalSpeedFormat().format(
				com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil.convertToSpeed(activity, 14f)),
				text(R.id.logger_speed_value));

		tapStop();
		// Fixes 63 to 67 come after the stop tap and must not be stored: lap 3 keeps only the
		// crossing point and fixes 60 to 62.
		drive(5 + 54 + 4, 5 + 54 + 8);
		assertEquals(4, onlySession().get(2).size());
	}

	/**
	 * At the start's screen size, while the GPS wait shows and then with the start controls shown,
	 * each readout lies whole on one line.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void readoutsEachLieWholeOnOneLine() {
		// The fixture's marker set is deselected, so the screen opens with no marker set selected.
		SplitMarkerSet set = SplitMarkerSet.getSelectedMarkerSet(db);
		set.setSelected(false);
		set.update(db);
		open();
		// Native graphics mode measures text for real, so the line counts and laid-out heights
		// checked below are meaningful.
		int[] readouts = {R.id.logger_elapsed_time_value, R.id.logger_speed_value, R.id.logger_top_speed_value,
				R.id.logger_split_value, R.id.logger_split_delta_value, R.id.logger_split_speed_value,
				R.id.logger_last_lap_value, R.id.logger_last_lap_delta_value, R.id.logger_best_lap_value,
				R.id.logger_lap_no_value, R.id.logger_split_marker_value};
		// Pass 0 checks while the GPS wait shows; pass 1 first sends a good fix and taps the
		// screen so the start controls appear.
		for (int pass = 0; pass < 2; pass++) {
			if (pass == 1) {
				drive(0, 0);
				loggerView().performClick();
				idle();
			}
			// In pass 1 the hidden GPS wait yields an empty rectangle, which intersects nothing.
			Rect gpsWait = new Rect(), controls = new Rect();
			activity.findViewById(R.id.logger_acquiring_gps_signal_group).getGlobalVisibleRect(gpsWait);
			((View) activity.findViewById(R.id.logger_start_button).getParent()).getGlobalVisibleRect(controls);
			assertTrue(pass == 0 ? !gpsWait.isEmpty() : activity.findViewById(R.id.logger_start_button).isShown());
			for (int id : readouts) {
				TextView readout = activity.findViewById(id);
				String name = activity.getResources().getResourceEntryName(id);
				Rect shown = new Rect();
				assertTrue(name, readout.getGlobalVisibleRect(shown));
				assertEquals(name, 1, readout.getLineCount());
				// A visible height equal to the text layout's height means the readout is not
				// clipped.
				assertEquals(name, readout.getLayout().getHeight(), shown.height());
				// The start button's parent group stands for all the start controls, and no
				// readout may overlap it.
				assertFalse(name, Rect.intersects(shown, gpsWait) || Rect.intersects(shown, controls));
			}
		}
	}

	@Test
	public void delayedStartCountsDown() {
		settings.setStartMode(Settings.StartMode_Delayed);
		settings.setDelayedStartTime(Settings.DelayedStartTime_15SEC);
		open();
		startRun();
		// After one second of the 15 s countdown the view still reads 15.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("15", text(R.id.logger_count_down_view));
		// Fixes that arrive during the countdown are not logged, so nothing is stored yet.
		drive(1, 2);
		assertTrue(sessions().isEmpty());

		// Once the 15 s have passed, the countdown shows its go text and fixes are logged again.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(activity.getString(R.string.logger_delayed_start_go), text(R.id.logger_count_down_view));
		drive(3, 4);
		tapStop();
		assertEquals(3, onlySession().get(0).size());
	}

	@Test
	public void movementStartWaitsForTheAccelerometer() {
		settings.setStartMode(Settings.StartMode_Movement);
		// The accelerometer is added between create() and show(), so it exists before the Logger
		// starts and resumes.
		create();
		SensorManager sensors = (SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		show();
		startRun();
		// Fifty readings with x cycling through 0, 0.1 and 0.2 and z at 9.8 are small movements
		// that must not start the run.
		for (int i = 0; i < 50; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] {0.1f * (i % 3), 0, 9.8f}).build());
		}
		drive(1, 2);
		assertTrue(sessions().isEmpty());

		// One reading with x at 3 starts the run; the first stored point carries that
		// acceleration, checked to within 0.2.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {3, 0, 9.8f}).build());
		drive(3, 4);
		tapStop();
		Lap lap = onlySession().get(0);
		assertEquals(3, lap.size());
		assertEquals(3, lap.getFirstDataPoint().getAccel(), 0.2);
	}

	@Test
	public void splitMarkerStartWaitsForMarkerOne() {
		settings.setStartMode(Settings.StartMode_SplitMarker);
		open();
		startRun();
		// Points 1 to 5 stop short of marker 1, so no session exists yet.
		drive(1, 5);
		assertTrue(sessions().isEmpty());

		// Point 6 crosses marker 1, so the lap opens at the marker with split id 1.
		drive(6, 8);
		tapStop();
		Lap lap = onlySession().get(0);
		assertEquals(1, lap.getFirstDataPoint().getSplitId());
		assertEquals(0.0011, lap.getFirstDataPoint().getLongitude(), 0.00002);
	}

	@Test
	public void runWithNoPointsShowsNoDataAndKeepsNoSession() {
		open();
		startRun();
		// A stop with no fixes after the start shows the no-data dialog and leaves no session.
		tapStop();

		assertEquals(activity.getString(R.string.session_no_data_dialog_text), dialogText(latestDialog(), R.id.dialog_text));
		assertTrue(sessions().isEmpty());
	}

	@Test
	public void continuingASessionAddsALap() {
		open();
		startRun();
		drive(1, 4);
		tapStop();

		((Spinner) activity.findViewById(R.id.logger_start_session_spinner)).setSelection(1);
		startRun();
		// Neither run reaches marker 1, so each adds one lap; the second holds point 0 from
		// startRun and points 1 to 4.
		drive(1, 4);
		tapStop();
		Session session = onlySession();
		assertEquals(2, session.size());
		assertEquals(5, session.get(1).size());
	}

	@Test
	public void speechModeSpeaksSplitsAndLaps() throws Exception {
		settings.setAudioMode(Settings.AudioMode_Speech);
		open();
		startRun();
		drive(1, 12);

		// Marker 1 closes lap 1; marker 2 is the lap's first split.
		await(() -> count(activity.getString(R.string.logger_speech_lap_time)) == 1
				&& count(activity.getString(R.string.logger_speech_split) + " 1") == 1);
	}

	@Test
	public void speechLapsOnlyModeSpeaksLapTimesOnly() throws Exception {
		settings.setAudioMode(Settings.AudioMode_SpeechLapsOnly);
		open();
		startRun();
		// Points up to 60 cross marker 1 twice, which finishes two laps and so gives two lap-time
		// phrases.
		drive(1, 5 + 54 + 1);

		await(() -> count(activity.getString(R.string.logger_speech_lap_time)) == 2);
		assertEquals(0, count(activity.getString(R.string.logger_speech_split)));
	}

	@Test
	public void beepModePlaysDing() throws Exception {
		settings.setAudioMode(Settings.AudioMode_Beep);
		// The listener is set before open(), so the Logger's player is caught when it is created.
		List<ShadowMediaPlayer> players = beepPlayers();
		open();
		startRun();
		// Point 6 crosses marker 1, which is where the beep is expected.
		drive(1, 6);

		await(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
		assertEquals(R.raw.ding, players.get(0).getSourceResId());
	}

	@Test
	public void settingsAudioTestPlaysTheChosenMode() throws Exception {
		List<ShadowMediaPlayer> players = beepPlayers();
		Activity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The test-audio button is found by its label, by walking the whole view tree.
		Button test = findButton(screen.getWindow().getDecorView(), screen.getString(R.string.test_audio_button));

		settings.setAudioMode(Settings.AudioMode_Speech);
		test.performClick();
		// In speech mode the test speaks the speech mode's own label.
		assertEquals(screen.getString(R.string.audio_mode_speech), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		settings.setAudioMode(Settings.AudioMode_Beep);
		test.performClick();
		await(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
	}

	@Test
	public void twitterPostsEachFinishedLap() throws Exception {
		// POSTED is static and shared across tests, so it is emptied first.
		Twitter.POSTED.clear();
		settings.setTwitterMode(Settings.TwitterMode_On);
		open();
		// Credentials typed in Settings; on Back the Logger starts again before Settings stops.
		controller.pause();
		org.robolectric.android.controller.ActivityController<SettingsActivity> screen =
				Robolectric.buildActivity(SettingsActivity.class).setup();
		controller.stop();
		((EditText) screen.get().findViewById(R.id.twitter_username_edit)).setText("driver");
		((EditText) screen.get().findViewById(R.id.twitter_password_edit)).setText("secret");
		((EditText) screen.get().findViewById(R.id.twitter_additional_text_edit)).setText("#track");
		screen.pause();
		controller.restart().resume();
		screen.stop().destroy();
		startRun();
		// Laps 1 and 2 are finished by point 60, so two posts are expected.
		drive(1, 5 + 54 + 1);

		await(() -> Twitter.POSTED.size() == 2);
		List<String> posted = new ArrayList<String>(Twitter.POSTED);
		// Sorting makes the order independent of which post arrived first; the lap 2 post is
		// expected last.
		Collections.sort(posted);
		String lap2 = FormatUtil.getTimerFormat().format(new java.util.Date(onlySession().get(1).getLapTime()));
		assertTrue(posted.get(1), posted.get(1).startsWith("driver: " + activity.getString(R.string.logger_twitter_lap_no) + " 2. "));
		assertTrue(posted.get(1), posted.get(1).contains(lap2) && posted.get(1).endsWith(" #track"));
	}

	@Test
	public void settingsTwitterTestShowsPassOrFail() throws Exception {
		Activity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Empty credentials must fail and filled ones must pass.
		for (String[] credentials : new String[][] {{"", ""}, {"driver", "secret"}}) {
			((EditText) screen.findViewById(R.id.twitter_username_edit)).setText(credentials[0]);
			((EditText) screen.findViewById(R.id.twitter_password_edit)).setText(credentials[1]);
			screen.findViewById(R.id.test_twitter_button).performClick();
			int expected = credentials[0].isEmpty() ? R.string.settings_dialog_twitter_fail_text : R.string.settings_dialog_twitter_pass_text;
			// The check completes asynchronously, so the test polls until the latest dialog shows
			// the expected text.
			await(() -> latestDialog().findViewById(R.id.dialog_text) != null
					&& dialogText(latestDialog(), R.id.dialog_text).equals(screen.getString(expected)));
			// Dismissing the dialog lets the next round's dialog become the latest.
			latestDialog().dismiss();
		}
	}

	@Test
	public void weatherOfThePlaceIsStoredWithTheSession() throws Exception {
		// A local weather server serves station data, and its URL reaches WeatherGetter through a
		// system property.
		WeatherServer server = new WeatherServer(WeatherServer.STATIONS);
		System.setProperty(WeatherGetter.URL_SETTING, server.getUrl());
		try {
			create();
			// The last known location is set between create() and show(), so it is already in
			// place when the Logger is shown.
			shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LAT, 0));
			show();
			java.lang.reflect.Field weather = LoggerActivity.class.getDeclaredField("lastWeather");
			weather.setAccessible(true);
			// The run starts only after lastWeather is set, so the stored session can carry the
			// weather.
			await(() -> { try { return weather.get(activity) != null; } catch (Exception e) { return false; } });
			startRun();
			drive(1, 3);
			tapStop();
		} finally {
			// Clearing the property and stopping the server in finally keeps them out of other
			// tests even when this one fails.
			System.clearProperty(WeatherGetter.URL_SETTING);
			server.stop();
		}
		// The nearest station in the server's data to (51.0, 0.0) is London Heathrow.
		Session session = onlySession();
		assertEquals("Overcast", session.getWeather());
		assertEquals(14, session.getTemp());
		assertEquals("Humidity: 77%", session.getHumidity());
		assertEquals("Wind: SW at 12 mph", session.getWind());
	}

	/**
	 * The identifier of the one paired receiver, used by installAddOn and checked against the
	 * stored setting.
	 */
	static final String DEVICE = "00:11:22:33:44:55";

	@Test
	public void bluetoothAddOnStatusAndDeviceChoiceInSettings() {
		installAddOn();
		Activity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		idle();
		// With the add-on present but no receiver chosen, the status asks for a device.
		assertEquals(screen.getString(R.string.bluetooth_gps_status_device_required),
				((TextView) screen.findViewById(R.id.bluetooth_gps_status_edit)).getText().toString());

		screen.findViewById(R.id.select_bluetooth_gps_button).performClick();
		ListView list = (ListView) latestDialog().findViewById(R.id.dialog_list);
		// populateItems lays out the list's rows, so getChildAt(0) exists.
		shadowOf(list).populateItems();
		// Choosing the only paired receiver stores it, switches GPS mode to Bluetooth and turns
		// the status to ready.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(DEVICE, settings.getBluetoothGps());
		assertEquals(Settings.GpsMode_Bluetooth, settings.getGpsMode());
		assertEquals(screen.getString(R.string.bluetooth_gps_status_ready),
				((TextView) screen.findViewById(R.id.bluetooth_gps_status_edit)).getText().toString());
	}

	@Test
	public void loggerLogsFromTheAddOnAndShowsItsErrors() {
		installAddOn();
		// With addOn set by installAddOn, drive() delivers every fix through the service instead
		// of the location manager.
		settings.setGpsMode(Settings.GpsMode_Bluetooth);
		settings.setBluetoothGps(DEVICE);
		open();
		startRun();
		drive(1, 8);
		tapStop();
		// Points 1 to 8 cross marker 1, which gives two laps.
		assertEquals(2, onlySession().size());

		// A connection error from the service must show the connection failure dialog.
		addOn.connectionError(GpsService.ERROR_CONNECTION);
		idle();
		assertEquals(activity.getString(R.string.logger_gps_connection_failure_dialog_text),
				dialogText(latestDialog(), R.id.dialog_text));
	}

	@Test
	public void tipsModeOnShowsOneTipAndOffShowsNone() {
		settings.setTipsMode(Settings.TipsMode_On);
		open();
		Dialog tip = latestDialog();
		assertTrue(tip.isShowing());
		assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.tips))
				.contains(dialogText(tip, R.id.tips_dialog_text)));
		// OK must close the tip dialog.
		tip.findViewById(R.id.dialog_ok_button).performClick();
		assertFalse(tip.isShowing());
		controller.pause().stop().destroy();

		settings.setTipsMode(Settings.TipsMode_Off);
		open();
		// ShadowDialog keeps every dialog shown in the test, so a count of one means only the
		// earlier tip and no new one with tips off.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	/** The add-on installed, bound to its action, with Bluetooth on and one paired receiver. */
	private void installAddOn() {
		String pkg = "com.quamenix.apps.mobile.android.addon.bluetooth.GPS";
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// Installing the add-on's package lets the app see it as present.
		shadowOf(app.getPackageManager()).installPackage(info);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Bluetooth is on and holds exactly one bonded device, DEVICE.
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(DEVICE)));
		addOn = Robolectric.setupService(GpsService.class);
		Intent action = new Intent("com.quamenix.apps.mobile.android.GPS_SERVICE").setPackage(pkg);
		// Binding the GPS_SERVICE action for the add-on's package returns this service's binder,
		// so the app talks to it in process.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(action,
				new ComponentName(pkg, GpsService.class.getName()), addOn.onBind(action));
	}

	private List<ShadowMediaPlayer> beepPlayers() {
		// Each media source reports a 300 ms duration so shadow players can prepare and start; the
		// create listener records every player's shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	private List<String> spoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Before any TextToSpeech instance exists, nothing has been spoken, so the list is empty.
		return tts == null ? Collections.<String>emptyList() : shadowOf(tts).getSpokenTextList();
	}

	private int count(String prefix) {
		int n = 0;
		for (String s : spoken()) {
			// Counts spoken texts that begin with the prefix, so phrases that go on to add numbers
			// or times still match.
			if (s.startsWith(prefix)) n++;
		}
		return n;
	}

	private static Button findButton(View view, String text) {
		// Searches depth first and returns the first button whose label matches exactly, or null
		// when none does.
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
