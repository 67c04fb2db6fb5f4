/*
 * Drives the split-marker screens through Robolectric. Sets are stored straight into the database
 * with storeSet, and activities are built with Robolectric.buildActivity. Input is simulated with
 * dialog button clicks, synthetic MotionEvents and onKeyDown calls. Deleting all, saving, sharing
 * and address search finish on other threads and post back to the main looper, so waitFor keeps
 * idling it until a condition holds. Geocoder is replaced by ShadowPlaces, whose result list each
 * search test sets first. Helpers open and close their own database handle, so assertions read
 * what the screens stored, not objects held in memory.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.click;
import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.db;
import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.idle;
import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarker;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.overlay.SimpleLapDataOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

/**
 * Jobs 16 to 19 driven through their screens: marker sets list, marker map, address search and
 * the edit screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SplitMarkerScreensTest.ShadowPlaces.class)
public class SplitMarkerScreensTest {

	/** Geocoder's synchronous name search answers from the list the test sets; null: no network. */
	@Implements(Geocoder.class)
	public static class ShadowPlaces {
		/**
		 * Set by the test before each search: a list is returned as the results, an empty one
		 * means nothing found.
		 */
		static List<Address> found = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) throws IOException {
			// A null list makes the lookup throw IOException, the failure path the screen must
			// handle.
			if (found == null) {
				throw new IOException("no network");
			}
			return found;
		}
	}

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		File dir = new File(Constants.SYSTEM_TRACKMASTER_DIR);
		dir.mkdirs();
		// The folder is fixed for the whole run, so files that other tests wrote are cleared.
		for (File file : dir.listFiles()) {
			// Only plain files go; delete on a non-empty subfolder returns false and leaves it.
			file.delete();
		}
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 400 rounds of 25 ms, about 10 s, before failing with "timed out".
		for (int i = 0; i < 400; i++) {
			// Idles first, so results already posted by a background thread are handled before the
			// condition is checked.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String dialogText() {
		// A dialog without a dialog_text view, such as a list or progress dialog, yields null, so
		// waitFor keeps polling.
		TextView text = (TextView) dialog().findViewById(R.id.dialog_text);
		return text == null ? null : text.getText().toString();
	}

	static boolean progressShowing() {
		// Searches every dialog shown so far, since a result dialog shown later would hide the
		// progress dialog from getLatestDialog.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof ProgressDialog && shown.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes latitude/longitude pairs in degrees and converts them to GeoPoint microdegrees by a
	 * truncating int cast; an odd count throws ArrayIndexOutOfBoundsException at the last pair.
	 */
	private SplitMarkerSet storeSet(String name, double... latLng) {
		SQLiteDatabase db = db();
		SplitMarkerSet set = new SplitMarkerSet(name);
		// Inserted before any marker is added, so the set has its row id.
		set.insert(db);
		for (int i = 0; i < latLng.length; i += 2) {
			set.addMarker(new GeoPoint((int) (latLng[i] * 1e6), (int) (latLng[i + 1] * 1e6)), db);
		}
		db.close();
		return set;
	}

	/**
	 * Reads through a fresh handle, so tests see what the screen stored, not the in-memory set.
	 */
	private SplitMarkerSet load(long id) {
		SQLiteDatabase db = db();
		SplitMarkerSet set = SplitMarkerSet.getMarkerSetById(id, db);
		db.close();
		return set;
	}

	@Test
	public void markerSetsListNewSelectDeleteOpen() throws Exception {
		// An empty file is enough for the Open dialog to list one KMZ.
		new File(Constants.SYSTEM_TRACKMASTER_DIR, "track.kmz").createNewFile();
		SplitMarkerManagementActivity activity = Robolectric.buildActivity(SplitMarkerManagementActivity.class).setup().get();
		for (String name : new String[] {"Home", "Away", "Spare"}) {
			activity.findViewById(R.id.split_marker_mgt_new_button).performClick();
			idle();
			((EditText) dialog().findViewById(R.id.dialog_textfield_edit)).setText(name);
			// Each new set becomes the selected one, so after three, "Spare" is selected.
			click(dialog(), R.id.dialog_ok_button);
		}
		SQLiteDatabase db = db();
		assertEquals(3, SplitMarkerSet.getAllMarkerSetsCount(db));
		assertEquals("Spare", SplitMarkerSet.getSelectedMarkerSet(db).getName());
		db.close();

		// Select the first row: it becomes the only selected set.
		ListView list = activity.getListView();
		// getView builds a fresh row, so its checkbox can be clicked without laying out the list.
		list.getAdapter().getView(0, null, list).findViewById(R.id.split_marker_mgt_selected).performClick();
		db = db();
		assertEquals("Home", SplitMarkerSet.getSelectedMarkerSet(db).getName());
		// Counted in SQL to prove that selecting one set clears the flag on all the others.
		android.database.Cursor selected = db.rawQuery("select _id from marker_set where selected=1", null);
		assertEquals(1, selected.getCount());
		selected.close();
		db.close();

		// A row opens the marker map on its set.
		long homeId = list.getAdapter().getItemId(0);
		shadowOf(list).performItemClick(0);
		Intent map = started(activity);
		assertEquals("com.quamenix.apps.mobile.android.Trackmaster.SPLIT_MARKER", map.getAction());
		assertEquals(homeId, map.getLongExtra("com.quamenix.apps.mobile.android.Trackmaster.marker_set_id", -1));

		// Delete one, confirmed.
		list.getAdapter().getView(1, null, list).findViewById(R.id.split_marker_mgt_delete).performClick();
		idle();
		click(dialog(), R.id.dialog_ok_button);
		db = db();
		assertNull(SplitMarkerSet.getMarkerSetByName("Away", db));
		assertEquals(2, SplitMarkerSet.getAllMarkerSetsCount(db));
		db.close();

		// Open lists the KMZ files and starts IMPORT with "import" = 2.
		activity.findViewById(R.id.split_marker_mgt_open_button).performClick();
		idle();
		// The only listed file is track.kmz.
		shadowOf((ListView) dialog().findViewById(R.id.dialog_list)).performItemClick(0);
		Intent open = started(activity);
		assertEquals("com.quamenix.apps.mobile.android.Trackmaster.IMPORT", open.getAction());
		assertEquals(2, open.getIntExtra("import", -1));
		assertEquals("track.kmz", open.getData().getLastPathSegment());
		assertEquals("application/vnd.google-earth.kmz", open.getType());

		// Delete all, confirmed, runs on a thread.
		activity.findViewById(R.id.split_marker_mgt_delete_all_button).performClick();
		idle();
		click(dialog(), R.id.dialog_ok_button);
		// Both the empty table and the disabled button must hold, so the wait covers the thread's
		// result reaching the screen, not just the database.
		waitFor(() -> {
			SQLiteDatabase d = db();
			int n = SplitMarkerSet.getAllMarkerSetsCount(d);
			d.close();
			return n == 0 && !activity.findViewById(R.id.split_marker_mgt_delete_all_button).isEnabled();
		});
	}

	@Test
	public void markerSetDeleteConfirmedAfterRotation() {
		storeSet("First");
		storeSet("Second");
		org.robolectric.android.controller.ActivityController<SplitMarkerManagementActivity> controller =
				Robolectric.buildActivity(SplitMarkerManagementActivity.class).setup();
		ListView list = controller.get().getListView();
		// Asks to delete row 1, "Second", then recreates the activity while the confirmation is
		// open.
		list.getAdapter().getView(1, null, list).findViewById(R.id.split_marker_mgt_delete).performClick();
		idle();
		controller.recreate();
		// The platform shows the managed dialog again in the new activity; Robolectric does not.
		controller.get().showDialog(3);
		// Confirming in the new instance must still delete the set chosen before the restart, so
		// that choice outlives the old instance.
		click(dialog(), R.id.dialog_ok_button);
		SQLiteDatabase db = db();
		assertNull(SplitMarkerSet.getMarkerSetByName("Second", db));
		assertNotNull(SplitMarkerSet.getMarkerSetByName("First", db));
		db.close();
	}

	/**
	 * visible() attaches the window so the MapView gets a size, which the map test needs for its
	 * tap points.
	 */
	private SplitMarkerActivity openMap(long setId) {
		Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.SPLIT_MARKER");
		intent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.marker_set_id", setId);
		return Robolectric.buildActivity(SplitMarkerActivity.class, intent).setup().visible().get();
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal and metastate is 0; the event is recycled after
		// dispatch since obtain takes it from a pool.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		// Idling after every event runs whatever the dispatch posted to the main looper.
		idle();
	}

	private static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	private static void assertNear(GeoPoint expected, SplitMarker actual) {
		// 1e-4 degrees is about 11 m of latitude, room for the pixel-to-GeoPoint conversion.
		assertEquals(expected.getLatitudeE6() / 1e6, actual.getLatitude(), 1e-4);
		assertEquals(expected.getLongitudeE6() / 1e6, actual.getLongitude(), 1e-4);
	}

	@Test
	public void markerMapEditLocateOverlaySaveShare() throws Exception {
		SplitMarkerSet set = storeSet("Ring");
		SQLiteDatabase db = db();
		Session session = new Session("Practice");
		session.insert(db);
		for (int l = 0; l < 2; l++) {
			// Lap l starts at 1000·l. Its three points step north by 0.001 degrees from latitude
			// 50, and lap 1 lies 0.001 degrees east of lap 0.
			Lap lap = session.addLap(1000L * l, db);
			for (int p = 0; p < 3; p++) {
				lap.addData(10, 90, 50.0 + p / 1000.0, 7.0 + l / 1000.0, 20, 0.1f, 0.2f, -1, 100000L * l + 1000L * p, db);
			}
		}
		db.close();
		SplitMarkerActivity activity = openMap(set.getId());
		MapView map = (MapView) activity.findViewById(R.id.split_marker_map);
		// Without a laid-out map the pixel positions below would be meaningless.
		assertTrue(map.getWidth() > 0);
		int w = map.getWidth(), h = map.getHeight();

		// Tap away from the cross hairs: a marker is added where tapped and stored.
		tap(map, w / 4, h / 4);
		tap(map, 3 * w / 4, h / 4);
		assertEquals("2", ((TextView) activity.findViewById(R.id.split_marker_count_value)).getText().toString());
		assertEquals(2, load(set.getId()).size());
		assertNear(map.getProjection().fromPixels(w / 4, h / 4), load(set.getId()).get(0));

		// Long-press the first marker and drag it: its new place is stored.
		touch(map, MotionEvent.ACTION_DOWN, w / 4, h / 4);
		// Held 1100 ms, just past the second a press needs to grab a marker, before moving.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		touch(map, MotionEvent.ACTION_MOVE, w / 4, 3 * h / 4);
		touch(map, MotionEvent.ACTION_UP, w / 4, 3 * h / 4);
		assertEquals(2, load(set.getId()).size());
		assertNear(map.getProjection().fromPixels(w / 4, 3 * h / 4), load(set.getId()).get(0));

		// Tap a marker: confirmed, it is deleted and the rest renumbered.
		tap(map, 3 * w / 4, h / 4);
		click(dialog(), R.id.dialog_ok_button);
		SplitMarkerSet stored = load(set.getId());
		assertEquals(1, stored.size());
		// The dragged first marker remains, with index 0.
		assertEquals(0, stored.get(0).getMarkerIndex());
		assertNear(map.getProjection().fromPixels(w / 4, 3 * h / 4), stored.get(0));

		// A press held less than a second, though within a second of the last press, pans the map
		// and leaves the marker where it is.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		touch(map, MotionEvent.ACTION_DOWN, w / 4, 3 * h / 4);
		// 800 ms is under the second needed to grab a marker, so the move pans instead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		touch(map, MotionEvent.ACTION_MOVE, w / 2, h / 2);
		touch(map, MotionEvent.ACTION_UP, w / 2, h / 2);
		assertEquals(stored.get(0).getLatitude(), load(set.getId()).get(0).getLatitude(), 1e-6);
		assertEquals(stored.get(0).getLongitude(), load(set.getId()).get(0).getLongitude(), 1e-6);

		// Satellite toggle reaches the map.
		assertTrue(map.isSatellite());
		activity.findViewById(R.id.split_markers_satellite_button).performClick();
		assertFalse(map.isSatellite());

		// Locate: the first GPS fix moves the map.
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before Locate is pressed, so the screen's request can receive
		// the simulated fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		activity.findViewById(R.id.split_markers_locate_button).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-1.25);
		fix.setAccuracy(5);
		shadowOf(lm).simulateLocation(fix);
		idle();
		// 51.5 and -1.25 degrees become 51500000 and -1250000 microdegrees, matched exactly.
		assertEquals(new GeoPoint(51500000, -1250000), map.getMapCenter());

		// Overlay a session's lap, step to the next lap, then remove it.
		activity.findViewById(R.id.split_markers_overlay_button).performClick();
		idle();
		// Picks the first listed session, "Practice".
		shadowOf((ListView) dialog().findViewById(R.id.dialog_list)).performItemClick(0);
		idle();
		View lapGroup = activity.findViewById(R.id.split_marker_lap_no_group);
		TextView lapNo = (TextView) activity.findViewById(R.id.split_marker_lap_no_value);
		assertEquals(View.VISIBLE, lapGroup.getVisibility());
		// The map centres on latitude 50, the latitude where both laps start.
		assertEquals(50000000, map.getMapCenter().getLatitudeE6());
		String firstLap = lapNo.getText().toString();
		activity.findViewById(R.id.split_marker_next_lap).performClick();
		assertFalse(firstLap.equals(lapNo.getText().toString()));
		// Leaving and coming back draws the lap that the label names.
		SplitMarkerActivity again = openMap(set.getId());
		Lap drawn = ((SimpleLapDataOverlay) ((MapView) again.findViewById(R.id.split_marker_map)).getOverlays().get(1)).getLap();
		assertEquals(lapNo.getText().toString(), drawn.getLapName());
		assertEquals(drawn.getLapName(), ((TextView) again.findViewById(R.id.split_marker_lap_no_value)).getText().toString());
		SimpleLapDataOverlay lapOverlay = (SimpleLapDataOverlay) map.getOverlays().get(1);
		// The start flag is switched off only for the path check and restored afterwards.
		lapOverlay.setDrawStartFlag(false);
		SessionScreensTest.assertPathsWithin(map, lapOverlay, lapOverlay.getLap());
		lapOverlay.setDrawStartFlag(true);
		// Pressing overlay while a lap is shown asks to remove it; confirming hides the lap-number
		// group.
		activity.findViewById(R.id.split_markers_overlay_button).performClick();
		idle();
		click(dialog(), R.id.dialog_ok_button);
		assertEquals(View.GONE, lapGroup.getVisibility());

		// Save as KMZ, then as PNG, under the app's directory.
		File dir = new File(Constants.SYSTEM_TRACKMASTER_DIR);
		activity.findViewById(R.id.split_markers_save_button).performClick();
		idle();
		// button1 chooses KMZ; button2 below chooses PNG.
		click(dialog(), R.id.dialog_button1_button);
		String saved = context.getString(R.string.save_success_dialog_text);
		// Saving runs off the main thread, and the success text signals that it is done.
		waitFor(() -> saved.equals(dialogText()));
		// setUp emptied the folder, so this is the only "Ring" KMZ.
		File kmz = dir.listFiles((d, n) -> n.startsWith("Ring") && n.endsWith(".kmz"))[0];
		try (ZipFile zip = new ZipFile(kmz)) {
			assertNotNull(zip.getEntry("splitMarkerSet.kml"));
		}
		activity.findViewById(R.id.split_markers_save_button).performClick();
		idle();
		click(dialog(), R.id.dialog_button2_button);
		String imageSaved = context.getString(R.string.save_image_success_dialog_text);
		waitFor(() -> imageSaved.equals(dialogText()));
		// Exactly one PNG, since the folder started empty.
		assertEquals(1, dir.list((d, n) -> n.endsWith(".png")).length);

		// Share the KMZ: an ACTION_SEND with the file.
		activity.findViewById(R.id.split_markers_share_button).performClick();
		idle();
		click(dialog(), R.id.dialog_button1_button);
		Intent[] sent = new Intent[1];
		// A one-element array lets the lambda hand back the intent, which started() gives once the
		// share thread has sent it.
		waitFor(() -> (sent[0] = started(activity)) != null);
		assertEquals(Intent.ACTION_SEND, sent[0].getAction());
		assertEquals("application/vnd.google-earth.kmz", sent[0].getType());
		// The stream extra is the KMZ file's URI, checked by its ending.
		assertTrue(sent[0].getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".kmz"));

		// Saving the KMZ again takes its progress dialog off the screen when done.
		activity.findViewById(R.id.split_markers_save_button).performClick();
		idle();
		click(dialog(), R.id.dialog_button1_button);
		waitFor(() -> !progressShowing());

		// Clear removes them all.
		activity.findViewById(R.id.split_markers_clear_button).performClick();
		idle();
		click(dialog(), R.id.dialog_ok_button);
		// Clear empties the stored set, not just the map.
		assertEquals(0, load(set.getId()).size());
	}

	private static void key(Activity activity, int code) {
		// Calls onKeyDown directly, with no focus handling in between.
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void dpadCyclesMarkersAfterDeletions() throws Exception {
		// Markers 0.0001 degrees apart, about 7 m at latitude 50.
		SplitMarkerSet set = storeSet("Keys", 50.0, 7.0, 50.0, 7.0001, 50.0, 7.0002);
		SplitMarkerActivity activity = openMap(set.getId());
		MapView map = (MapView) activity.findViewById(R.id.split_marker_map);
		key(activity, KeyEvent.KEYCODE_DPAD_UP);
		key(activity, KeyEvent.KEYCODE_DPAD_UP);
		// Two UP presses centre on the third marker, 7.0002 degrees; ±2 microdegrees absorbs the
		// truncation in storeSet.
		assertEquals(7000200, map.getMapCenter().getLongitudeE6(), 2);

		// The two markers below it deleted, DOWN goes to the one left; with none left, keys do nothing.
		for (int i = 0; i < 3; i++) {
			// Uses the in-memory set's positions, which stay valid while other markers are
			// deleted.
			Point p = map.getProjection().toPixels(set.get(i).getLocation(), null);
			tap(map, p.x, p.y);
			click(dialog(), R.id.dialog_ok_button);
			// The stored size drops by one per confirmed tap: 2, 1, 0.
			assertEquals(2 - i, load(set.getId()).size());
			if (i == 1) {
				// Markers 0 and 1 are gone, so DOWN can only reach the one at 7.0002.
				key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
				assertEquals(7000200, map.getMapCenter().getLongitudeE6(), 2);
			}
		}
		// With no markers left, the centre stays where the last key put it.
		key(activity, KeyEvent.KEYCODE_DPAD_UP);
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(7000200, map.getMapCenter().getLongitudeE6(), 2);
	}

	private static Address address(String line, double lat, double lng) {
		Address address = new Address(Locale.UK);
		address.setAddressLine(0, line);
		address.setLatitude(lat);
		address.setLongitude(lng);
		return address;
	}

	private void search(Activity activity, String text) {
		activity.findViewById(R.id.split_markers_search_button).performClick();
		idle();
		((EditText) dialog().findViewById(R.id.dialog_textfield_edit)).setText(text);
		click(dialog(), R.id.dialog_ok_button);
	}

	@Test
	public void addressSearch() throws Exception {
		SplitMarkerActivity activity = openMap(storeSet("Search").getId());
		MapView map = (MapView) activity.findViewById(R.id.split_marker_map);

		// One result moves the map.
		ShadowPlaces.found = Arrays.asList(address("Circuit Road", 52.5, -1.25));
		search(activity, "Circuit");
		// Polled because the map moves only once the background search posts its result.
		waitFor(() -> map.getMapCenter().equals(new GeoPoint(52500000, -1250000)));

		// Several open the list, whose chosen row comes back and moves the map.
		ShadowPlaces.found = Arrays.asList(address("North Lane", 53.0, 1.0), address("South Lane", 54.0, 2.0));
		search(activity, "Lane");
		Intent[] listIntent = new Intent[1];
		// With two results, the screen starts the list activity instead of moving the map.
		waitFor(() -> (listIntent[0] = started(activity)) != null);
		assertEquals("com.quamenix.apps.mobile.android.Trackmaster.ADDRESS_SEARCH_LIST", listIntent[0].getAction());
		// Robolectric does not start the list activity itself, so the test builds it from a copy
		// of the intent.
		AddressSearchListActivity list = Robolectric.buildActivity(AddressSearchListActivity.class, new Intent(listIntent[0])).setup().get();
		ListView rows = list.getListView();
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("South Lane", ((TextView) row.findViewById(R.id.address_row_line0)).getText().toString());
		shadowOf(rows).performItemClick(1);
		assertEquals(AddressSearchListActivity.ADDRESS_SELECTED, shadowOf(list).getResultCode());
		// The list's result is handed back to the map by hand.
		shadowOf(activity).receiveResult(listIntent[0], shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(new GeoPoint(54000000, 2000000), map.getMapCenter());

		// A failing search (no network) shows its error dialog, its progress dialog gone.
		ShadowPlaces.found = null;
		search(activity, "Circuit");
		String error = context.getString(R.string.split_marker_search_error_dialog_text);
		waitFor(() -> error.equals(dialogText()));
		// The progress dialog must already be gone when the error shows.
		assertFalse(progressShowing());

		// None shows its dialog.
		ShadowPlaces.found = new ArrayList<Address>();
		search(activity, "Nowhere");
		String none = context.getString(R.string.split_marker_search_none_dialog_text);
		waitFor(() -> none.equals(dialogText()));

		// Three characters or fewer start no search.
		search(activity, " ab ");
		// The input dialog stays the latest dialog and no screen was started.
		assertNotNull(dialog().findViewById(R.id.dialog_textfield_edit));
		assertNull(started(activity));
	}

	@Test
	public void editMarkerSetSavedOnLeaving() {
		SplitMarkerSet set = storeSet("Old name");
		Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.EDIT_SPLIT_MARKER_SET");
		intent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.marker_set_id", set.getId());
		org.robolectric.android.controller.ActivityController<EditSplitMarkerSetActivity> controller =
				Robolectric.buildActivity(EditSplitMarkerSetActivity.class, intent).setup();
		EditSplitMarkerSetActivity activity = controller.get();
		assertEquals("Old name", ((EditText) activity.findViewById(R.id.edit_split_marker_set_name_edit)).getText().toString());
		((EditText) activity.findViewById(R.id.edit_split_marker_set_name_edit)).setText("  ");
		((EditText) activity.findViewById(R.id.edit_split_marker_set_notes_edit)).setText("Dry line");
		((CheckBox) activity.findViewById(R.id.edit_split_marker_set_select_check)).setChecked(true);
		// Pausing saves the form: the blank name is refused while the notes and the selection are
		// stored.
		controller.pause();
		SplitMarkerSet stored = load(set.getId());
		assertEquals("Old name", stored.getName());
		assertEquals("Dry line", stored.getNotes());
		assertTrue(stored.isSelected());
		controller.resume();
		((EditText) activity.findViewById(R.id.edit_split_marker_set_name_edit)).setText("New name");
		// Leaving through pause, stop and destroy stores the new name.
		controller.pause().stop().destroy();
		assertEquals("New name", load(set.getId()).getName());
	}
}
