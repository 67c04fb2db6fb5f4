/*
 * Runs the app under Robolectric. open resolves an intent through the package manager, as the
 * platform would, and builds the matching activity through its full setup lifecycle. The first
 * test starts from the launcher intent, clicks each options-menu item and checks the intent that
 * item fires. The second test stores one record of each kind, then opens every declared action
 * with the extras it needs and checks that no screen finishes at once. A missing intent filter
 * fails at open's assertNotNull, which names the action.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.net.Uri;

import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.Setup;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.data.Vehicle;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's start from its launcher, its options menu, and every declared screen opened from
 * its action.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Both the action names and the extra keys are this prefix plus a short suffix.
	 */
	private static final String PREFIX = "com.quamenix.apps.mobile.android.Trackmaster.";

	private final Context context = RuntimeEnvironment.getApplication();

	private Activity open(Intent intent) throws Exception {
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		assertNotNull(intent.getAction(), info);
		// The resolved activity's class name is loaded by reflection, so the test checks the
		// manifest's action-to-screen mapping without naming any screen class.
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void launcherOpensLoggerWhoseMenuStartsEachScreen() throws Exception {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity logger = open(launch);
		assertEquals(LoggerActivity.class, logger.getClass());

		// Menu item ids are 101 plus the index, so SETTINGS is 106 and HELP is 108. The null slot
		// skips 107, which starts no screen checked here.
		String[] actions = {"SESSION_MANAGEMENT", "SPLIT_MARKER_MANAGEMENT", "EDIT_PROFILE",
				"VEHICLE_MANAGEMENT", "SETUP_MANAGEMENT", "SETTINGS", null, "HELP"};
		for (int i = 0; i < actions.length; i++) {
			if (actions[i] == null) {
				continue;
			}
			// getNextStartedActivity takes the intent off the queue, so each click's intent is
			// checked before the next click.
			shadowOf(logger).clickMenuItem(101 + i);
			Intent started = shadowOf(logger).getNextStartedActivity();
			assertEquals(PREFIX + actions[i], started.getAction());
			assertNotNull(context.getPackageManager().resolveActivity(started, 0));
		}
		// Item 109 fires a VIEW intent on a web host rather than opening one of the app's screens.
		shadowOf(logger).clickMenuItem(109);
		Intent market = shadowOf(logger).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market.android.com", market.getData().getHost());
	}

	@Test
	public void everyScreenOpensFromItsAction() throws Exception {
		// Records are written first, so the screens that load by id find real rows.
		SQLiteDatabase db = new TrackmasterDatabase(context).getWritableDatabase();
		Session session = new Session("Practice");
		session.insert(db);
		Lap lap = session.addLap(0, db);
		// Four points, with latitude rising 0.001 per point and the ninth argument at 0, 1000,
		// 2000 and 3000. Only the third point gets 1 as its eighth argument; the others get -1.
		for (int p = 0; p < 4; p++) {
			lap.addData(5, 0, 51.0 + p / 1000.0, -1.0, 20 + p, 0.1f, 0.2f, p == 2 ? 1 : -1, 1000L * p, db);
		}
		SplitMarkerSet markerSet = new SplitMarkerSet("Track");
		markerSet.insert(db);
		Vehicle vehicle = new Vehicle("Car", "", null, null, 900);
		vehicle.insert(db);
		Setup setup = new Setup("Dry");
		setup.insert(db);
		db.close();

		// One address is passed under the android.location.Addresses key for the
		// ADDRESS_SEARCH_LIST screen.
		ArrayList<Address> addresses = new ArrayList<Address>();
		Address address = new Address(Locale.UK);
		address.setAddressLine(0, "Circuit Road");
		addresses.add(address);

		String[] plain = {"LOGGER", "SESSION_MANAGEMENT", "SPLIT_MARKER_MANAGEMENT", "VEHICLE_MANAGEMENT",
				"SETUP_MANAGEMENT", "EDIT_PROFILE", "SETTINGS", "HELP"};
		String[] withSession = {"SESSION_ANALYSIS", "LAPS", "SPLITS", "GRAPH_DATA", "GMETER",
				"EDIT_SESSION", "EDIT_LAP"};
		ArrayList<Intent> intents = new ArrayList<Intent>();
		for (String action : plain) {
			intents.add(new Intent(PREFIX + action));
		}
		// Every session screen gets the stored session's id and lap index 0, which is its only
		// lap.
		for (String action : withSession) {
			intents.add(new Intent(PREFIX + action).putExtra(PREFIX + "session_id", session.getId())
					.putExtra(PREFIX + "lap_index", 0));
		}
		intents.add(new Intent(PREFIX + "SPLIT_MARKER").putExtra(PREFIX + "marker_set_id", markerSet.getId()));
		intents.add(new Intent(PREFIX + "EDIT_SPLIT_MARKER_SET").putExtra(PREFIX + "marker_set_id", markerSet.getId()));
		intents.add(new Intent(PREFIX + "EDIT_VEHICLE").putExtra(PREFIX + "vehicle_id", vehicle.getId()));
		intents.add(new Intent(PREFIX + "EDIT_SETUP").putExtra(PREFIX + "setup_id", setup.getId()));
		intents.add(new Intent(PREFIX + "ADDRESS_SEARCH_LIST").putParcelableArrayListExtra("android.location.Addresses", addresses));
		// The import screen gets a KMZ address for a file that is never created, and it must still
		// open rather than finish.
		intents.add(new Intent(PREFIX + "IMPORT").putExtra("import", 0).setDataAndType(
				Uri.fromFile(new File(context.getCacheDir(), "none.kmz")), "application/vnd.google-earth.kmz"));

		for (Intent intent : intents) {
			Activity activity = open(intent);
			// Passing the action as the message names the screen that failed.
			assertFalse(intent.getAction(), activity.isFinishing());
			assertNotNull(intent.getAction(), activity.getWindow().getDecorView());
		}
	}
}
