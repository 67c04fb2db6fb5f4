/*
 * Drives the vehicle list and edit screens in Robolectric by clicking their views and dialogs,
 * then checks the outcome in the database through Vehicle and Session. Each screen runs under an
 * ActivityController. The list is paused and stopped before the edit screen it started is built
 * from the recorded intent, and it is restarted and resumed once the editor is gone. Stored edits
 * are read back only after the editor pauses. The static helpers are package-level so other screen
 * tests can reuse them, and setUp runs resetHelpers before every test.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.click;
import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.controller;
import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.db;
import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.configuration.ProfileHelper;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.Settings;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.SettingsHelper;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.Vehicle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Job 22: the vehicles list and the edit vehicle screen. Also holds the small screen helpers the
 * Setup, Profile and Settings tests share.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleScreensTest {

	/** The helpers are singletons that outlive a test's application: start each test afresh. */
	static void resetHelpers() throws Exception {
		// Any static field whose type is the class itself is cleared, whatever its name;
		// f.set(null, null) needs the field to be static, so a non-static field of that type would
		// throw here.
		for (Class<?> c : new Class<?>[] {SettingsHelper.class, ProfileHelper.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** Types into the latest (text input) dialog and presses OK. */
	static void enter(String text) {
		// The dialog has to be the newest one shown, so enter is called right after the click that
		// opened it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_textfield_edit)).setText(text);
		click(dialog, R.id.dialog_ok_button);
	}

	/**
	 * populateItems has the shadow build the row views from the adapter, so getCount and
	 * getChildAt(i) work right after; the tests call rows again each time the data has changed.
	 */
	static ListView rows(ListActivity activity) {
		ListView list = activity.getListView();
		shadowOf(list).populateItems();
		return list;
	}

	/** Waits (bounded) for a background job, running what it posts to the UI thread. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 200 rounds of 25 ms, about 5 seconds, before the final idle and assertTrue fail
		// the test when done still returns false.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(25);
			idle();
		}
		idle();
		assertTrue(done.call());
	}

	/**
	 * Answers the ACTION_PICK the screen started with a gallery image, in the order the framework
	 * on SDK 35 uses when coming back: restart and start, then the result, then resume.
	 */
	static Uri pickImage(ActivityController<?> controller) throws Exception {
		Activity activity = controller.get();
		// Takes the screen's pending ACTION_PICK from the shadow, so the click that starts the
		// picker must come right before this call.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 64×48 PNG, so the screen can decode the picked image into a bitmap; the test then
		// checks for a BitmapDrawable.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		final byte[] bytes = png.toByteArray();
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// Every call opens a fresh stream over the same bytes, so the screen may read the URI more
		// than once; the photo and icon picks both get this same URI.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
		controller.pause().stop().restart();
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		controller.resume();
		return uri;
	}

	@Before
	public void setUp() throws Exception {
		resetHelpers();
	}

	@Test
	public void vehiclesListAndEditVehicle() throws Exception {
		// Metric mode makes the label end in the metric unit and keeps 165.5 unconverted when
		// stored.
		SettingsHelper.getInstance(RuntimeEnvironment.getApplication()).setUnitsMode(Settings.UnitsMode_Metric);
		ActivityController<VehicleManagementActivity> mgt = controller(new Intent("com.quamenix.apps.mobile.android.Trackmaster.VEHICLE_MANAGEMENT"));
		VehicleManagementActivity list = mgt.get();
		// The spaces around " Kart " are checked below to be gone from the stored name.
		for (String name : new String[] {" Kart ", "Van", "Bike"}) {
			list.findViewById(R.id.vehicle_mgt_new_button).performClick();
			enter(name);
		}
		assertEquals(3, rows(list).getCount());
		assertEquals("Kart", ((Vehicle) list.getListAdapter().getItem(0)).getVehicle());

		// Delete one, confirmed: its session is unlinked.
		SQLiteDatabase db = db();
		// Index 2 is "Bike", the third one created; a session linked to it lets the delete's
		// unlinking be checked.
		Vehicle bike = Vehicle.getAllVehicles(db).get(2);
		Session session = new Session("Saturday");
		session.setVehicle(bike);
		session.insert(db);
		// Row 2 is Bike's row; its delete button only opens a confirmation, and the OK click does
		// the delete.
		rows(list).getChildAt(2).findViewById(R.id.vehicle_mgt_delete).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.dialog_ok_button);
		assertEquals(2, Vehicle.getAllVehiclesCount(db));
		assertFalse(Vehicle.isVehicleLinkedToSession(bike.getId(), db));

		// A row opens the edit screen: name, weight in the units mode, notes and selected are kept.
		shadowOf(rows(list)).performItemClick(0);
		// Robolectric only records the intent the row click started, so the edit screen is built
		// from it by hand after the list is paused and stopped.
		Intent edit = shadowOf(list).getNextStartedActivity();
		mgt.pause().stop();
		ActivityController<EditVehicleActivity> editor = controller(edit);
		EditVehicleActivity screen = editor.get();
		assertTrue(((TextView) screen.findViewById(R.id.edit_vehicle_weight_label)).getText().toString().endsWith(
				screen.getString(R.string.units_weight_metric)));
		((EditText) screen.findViewById(R.id.edit_vehicle_name_edit)).setText("Race kart");
		((EditText) screen.findViewById(R.id.edit_vehicle_weight_edit)).setText("165.5");
		((EditText) screen.findViewById(R.id.edit_vehicle_notes_edit)).setText("new tyres");

		// Photo: picking an image shows it and stores its URI; Default restores the placeholder.
		ImageView photo = (ImageView) screen.findViewById(R.id.edit_vehicle_pic);
		photo.performClick();
		Uri uri = pickImage(editor);
		assertTrue(photo.getDrawable() instanceof BitmapDrawable);
		// The stored fields are read back only after pause, the point by which the screen has
		// saved them.
		editor.pause();
		Vehicle kart = Vehicle.getVehicleById(edit.getLongExtra("com.quamenix.apps.mobile.android.Trackmaster.vehicle_id", -1), db);
		assertEquals("Race kart", kart.getVehicle());
		assertEquals(165.5f, kart.getWeight(), 0.001f);
		assertEquals("new tyres", kart.getNotes());
		assertEquals(uri.toString(), kart.getVehicleUri());
		editor.resume();
		// With a picture set, this click opens a dialog instead of the picker; its second button
		// is the Default choice, which drops the picture.
		photo.performClick();
		click(ShadowDialog.getLatestDialog(), R.id.dialog_button2_button);
		assertFalse(photo.getDrawable() instanceof BitmapDrawable);
		editor.pause();
		assertNull(Vehicle.getVehicleById(kart.getId(), db).getVehicleUri());

		// Icon, picked the same way.
		editor.resume();
		// pickImage registers the same URI every time, which is why the icon URI is compared with
		// the one from the photo pick.
		screen.findViewById(R.id.edit_vehicle_icon).performClick();
		pickImage(editor);
		editor.pause();
		assertEquals(uri.toString(), Vehicle.getVehicleById(kart.getId(), db).getIconUri());
		editor.stop().destroy();

		// Delete all, confirmed, runs on its own thread.
		mgt.restart().resume();
		// The list comes back through restart and resume after the editor is destroyed and must
		// show the new name in row 0.
		assertEquals("Race kart", ((TextView) rows(list).getChildAt(0).findViewById(R.id.vehicle_mgt_name)).getText().toString());
		list.findViewById(R.id.vehicle_mgt_delete_all_button).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.dialog_ok_button);
		// The rows are deleted on another thread, so the check polls until the adapter is empty
		// instead of asserting at once.
		waitFor(() -> list.getListAdapter().getCount() == 0);
		assertEquals(0, Vehicle.getAllVehiclesCount(db));
		assertFalse(list.findViewById(R.id.vehicle_mgt_delete_all_button).isEnabled());
		db.close();
	}

	@Test
	public void onlyOneVehicleStaysSelected() throws Exception {
		ActivityController<VehicleManagementActivity> mgt = controller(new Intent("com.quamenix.apps.mobile.android.Trackmaster.VEHICLE_MANAGEMENT"));
		VehicleManagementActivity list = mgt.get();
		for (String name : new String[] {"A", "B", "C"}) {
			list.findViewById(R.id.vehicle_mgt_new_button).performClick();
			enter(name);
		}
		SQLiteDatabase db = db();
		// The newest vehicle, C, holds the selection after three are added.
		assertEquals("C", Vehicle.getSelectedVehicle(db).getVehicle());
		rows(list).getChildAt(0).findViewById(R.id.vehicle_mgt_selected).performClick();
		// selected() lists every selected name, so "[A]" also proves B and C are not selected.
		assertEquals("[A]", selected(db).toString());

		// Ticking "selected" on the edit screen moves the selection too.
		shadowOf(rows(list)).performItemClick(1);
		// Row 1 is B; its edit screen is built from the recorded intent, and the ticked box shows
		// in the database once the editor pauses.
		mgt.pause().stop();
		ActivityController<EditVehicleActivity> editor = controller(shadowOf(list).getNextStartedActivity());
		((android.widget.CheckBox) editor.get().findViewById(R.id.edit_vehicle_select_check)).setChecked(true);
		editor.pause();
		assertEquals("[B]", selected(db).toString());

		// Clicking the selected one again leaves none selected.
		mgt.restart().resume();
		rows(list).getChildAt(1).findViewById(R.id.vehicle_mgt_selected).performClick();
		assertEquals("[]", selected(db).toString());
		db.close();
	}

	/**
	 * Names of the selected vehicles in getAllVehicles order; printing the list shows both which
	 * ones and how many.
	 */
	private static ArrayList<String> selected(SQLiteDatabase db) {
		ArrayList<String> names = new ArrayList<String>();
		for (Vehicle v : Vehicle.getAllVehicles(db)) {
			if (v.isSelected()) {
				names.add(v.getVehicle());
			}
		}
		return names;
	}

	@Test
	public void weightIsShownAndEnteredInTheUnitsModeAndStoredInKg() throws Exception {
		SQLiteDatabase db = db();
		// Weight 100 is taken as kilograms; in English mode it shows as 220.5, that is 100 kg at
		// about 2.2046 lb per kg, to one decimal.
		Vehicle vehicle = new Vehicle("Car", "", null, null, 100f);
		vehicle.insert(db);
		Intent edit = new Intent("com.quamenix.apps.mobile.android.Trackmaster.EDIT_VEHICLE")
				.putExtra("com.quamenix.apps.mobile.android.Trackmaster.vehicle_id", vehicle.getId());
		SettingsHelper.getInstance(RuntimeEnvironment.getApplication()).setUnitsMode(Settings.UnitsMode_English);
		ActivityController<EditVehicleActivity> editor = controller(edit);
		EditText weight = (EditText) editor.get().findViewById(R.id.edit_vehicle_weight_edit);
		assertEquals("220.5", weight.getText().toString());
		assertTrue(((TextView) editor.get().findViewById(R.id.edit_vehicle_weight_label)).getText().toString().endsWith(
				editor.get().getString(R.string.units_weight_english)));
		weight.setText("2204.6");
		editor.pause().stop().destroy();
		// 2204.6 lb comes back as about 1000 kg; the wider 0.05 tolerance allows for the pound and
		// kilogram round trip.
		assertEquals(1000f, Vehicle.getVehicleById(vehicle.getId(), db).getWeight(), 0.05f);

		SettingsHelper.getInstance(RuntimeEnvironment.getApplication()).setUnitsMode(Settings.UnitsMode_Metric);
		// The same intent opens a fresh screen, which now shows the stored weight in kilograms to
		// one decimal as "1000.0".
		editor = controller(edit);
		weight = (EditText) editor.get().findViewById(R.id.edit_vehicle_weight_edit);
		assertEquals("1000.0", weight.getText().toString());
		weight.setText("80");
		editor.pause();
		assertEquals(80f, Vehicle.getVehicleById(vehicle.getId(), db).getWeight(), 0.001f);
		db.close();
	}
}
