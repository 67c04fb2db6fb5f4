/*
 * Exercises the setups list and the setup edit screen under Robolectric: creating, selecting,
 * deleting, copying, saving to XLS, sharing and importing setups, and keeping typed fields across
 * reopening. The list activity's controller lives for the whole test. While an editor opened from
 * one of its rows is in front, the list is paused and stopped; afterwards it is restarted and
 * resumed to show the changes. Results are checked in the database through Setup's static queries,
 * and saves are checked by reading the written workbook with jxl. Saving, sharing and delete all
 * run in the background, so each is awaited with waitFor before asserting.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.click;
import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.db;
import static com.quamenix.apps.mobile.android.Trackmaster.VehicleScreensTest.enter;
import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.controller;
import static com.quamenix.apps.mobile.android.Trackmaster.VehicleScreensTest.rows;
import static com.quamenix.apps.mobile.android.Trackmaster.VehicleScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.quamenix.apps.mobile.android.Trackmaster.data.Setup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import jxl.Workbook;

/**
 * Job 23: the setups list and the edit setup screen with its tabs, copy, save and share.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {

	/**
	 * Intent extra key under which a setup's id is passed to the edit screen; read here from the
	 * intent the copy starts.
	 */
	private static final String SETUP_ID = "com.quamenix.apps.mobile.android.Trackmaster.setup_id";

	private ActivityController<SetupManagementActivity> mgt;
	private SetupManagementActivity list;

	@Before
	public void setUp() throws Exception {
		VehicleScreensTest.resetHelpers();
		// The directory is fixed when Constants loads, under an earlier test's external storage.
		new File(Constants.SYSTEM_TRACKMASTER_DIR).mkdirs();
		mgt = controller(new Intent("com.quamenix.apps.mobile.android.Trackmaster.SETUP_MANAGEMENT"));
		list = mgt.get();
	}

	private void newSetups(String... names) {
		for (String name : names) {
			// Each New click is followed by enter with one name, so setups are created in argument
			// order, and the tests expect row 0 to hold the first name.
			list.findViewById(R.id.setup_mgt_new_button).performClick();
			enter(name);
		}
	}

	private ActivityController<EditSetupActivity> openRow(int position) throws Exception {
		// A row click is expected to start the edit screen. Its intent is taken from the list, and
		// the list is paused and stopped as it would be behind the new screen before the editor is
		// launched from that intent. The caller drives the returned controller's lifecycle.
		shadowOf(rows(list)).performItemClick(position);
		Intent edit = shadowOf(list).getNextStartedActivity();
		mgt.pause().stop();
		return controller(edit);
	}

	private static void set(EditSetupActivity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Like set, this assumes the id names an EditText; any other view type fails with a
	 * ClassCastException.
	 */
	private static String text(EditSetupActivity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void setupsListAndEditSetup() throws Exception {
		newSetups("Dry", "Wet", "Rain");
		SQLiteDatabase db = db();
		// Three New clicks give three stored setups.
		assertEquals(3, Setup.getAllSetupsShallow(db).size());

		// Delete one, confirmed.
		rows(list).getChildAt(2).findViewById(R.id.setup_mgt_delete).performClick();
		// The delete asks for confirmation; the third row is gone only after OK in the latest
		// dialog.
		click(ShadowDialog.getLatestDialog(), R.id.dialog_ok_button);
		assertEquals(2, Setup.getAllSetupsShallow(db).size());

		// A row opens the edit screen with its five tabs.
		ActivityController<EditSetupActivity> editor = openRow(0);
		final EditSetupActivity screen = editor.get();
		TabHost tabs = (TabHost) screen.findViewById(android.R.id.tabhost);
		// Each tab is looked up by its tag.
		for (String tab : new String[] {"General", "Brakes", "Suspension", "Engine", "Tires"}) {
			assertNotNull(tab, shadowOf(tabs).getSpecByTag(tab));
		}
		set(screen, R.id.edit_setup_race_engineer_edit, "Sam");
		set(screen, R.id.edit_setup_brake_bias_edit, "57.5");

		// Save writes the setup as XLS under the Trackmaster directory.
		File dir = new File(Constants.SYSTEM_TRACKMASTER_DIR);
		// Files already present are listed first so the one this save writes can be told apart by
		// difference.
		ArrayList<File> before = xlsFiles(dir);
		screen.findViewById(R.id.edit_setup_save_button).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.dialog_ok_button);
		// Saving runs in the background, so the wait needs both a new file and the open button
		// enabled again.
		waitFor(() -> xlsFiles(dir).size() > before.size() && screen.findViewById(R.id.edit_setup_open_button).isEnabled());
		ArrayList<File> saved = xlsFiles(dir);
		saved.removeAll(before);
		// jxl's getCell takes column then row: column 1 holds the values, with the name in row 1,
		// the race engineer in row 2 and the brake bias as a number cell in row 10.
		Workbook workbook = Workbook.getWorkbook(saved.get(0));
		assertEquals("Dry", workbook.getSheet(0).getCell(1, 1).getContents());
		assertEquals("Sam", workbook.getSheet(0).getCell(1, 2).getContents());
		assertEquals(57.5, ((jxl.NumberCell) workbook.getSheet(0).getCell(1, 10)).getValue(), 0.001);
		workbook.close();
		// Deleted so later steps see only files written after this point.
		saved.get(0).delete();

		// Share writes it too and sends it with ACTION_SEND.
		screen.findViewById(R.id.edit_setup_share_button).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.dialog_ok_button);
		// Sharing also writes in the background; the wait lasts until an activity start is queued
		// before it is taken.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(stream.getPath()).exists());
		// The attached stream is a file in the Trackmaster directory that still exists after
		// sending; its path is used again by the import step.
		assertEquals(dir, new File(stream.getPath()).getParentFile());

		// A second save after the share: its progress dialog closes when done.
		screen.findViewById(R.id.edit_setup_save_button).performClick();
		// After OK the latest dialog is this save's progress dialog, captured so the wait can
		// check that it closes.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());

		// Copy makes a new selected setup with the same fields and opens it.
		screen.findViewById(R.id.edit_setup_copy_button).performClick();
		// The copy's name is given through enter; the editor then finishes and starts a new edit
		// screen whose intent carries the copy's id.
		enter("Dry copy");
		assertTrue(screen.isFinishing());
		Intent copyIntent = shadowOf(screen).getNextStartedActivity();
		Setup copy = Setup.getSetupById(copyIntent.getLongExtra(SETUP_ID, -1), db);
		assertEquals("Dry copy", copy.getName());
		assertEquals("Sam", copy.getRaceEngineer());
		assertEquals(57.5f, copy.getBrakeBias(), 0.001f);
		assertTrue(copy.isSelected());
		// The copy is both flagged and returned as the selected setup.
		assertEquals("Dry copy", Setup.getSelectedSetup(db).getName());
		// The old editor is ended before the copy's editor is launched from the queued intent.
		editor.pause().stop().destroy();
		ActivityController<EditSetupActivity> copied = controller(copyIntent);
		assertEquals("Dry copy", text(copied.get(), R.id.edit_setup_name_edit));
		copied.pause().stop().destroy();

		// Back on the list: Open lists the .xls files and starts IMPORT with "import" = 1.
		mgt.restart().resume();
		// The two setups left after the delete plus the copy give three rows.
		assertEquals(3, rows(list).getCount());
		list.findViewById(R.id.setup_mgt_open_button).performClick();
		Dialog open = ShadowDialog.getLatestDialog();
		ListView files = (ListView) open.findViewById(R.id.dialog_list);
		// Searches backwards from the last item for the shared file, since other .xls files may
		// also be listed.
		int shared = files.getAdapter().getCount() - 1;
		while (shared >= 0 && !files.getAdapter().getItem(shared).equals(new File(stream.getPath()))) {
			shared--;
		}
		// Robolectric does not lay out list items by itself; populating them lets the item click
		// go through.
		shadowOf(files).populateItems();
		shadowOf(files).performItemClick(shared);
		Intent importIntent = shadowOf(list).getNextStartedActivity();
		assertEquals("com.quamenix.apps.mobile.android.Trackmaster.IMPORT", importIntent.getAction());
		// The started import gets "import" set to 1 and the chosen file as its data.
		assertEquals(1, importIntent.getIntExtra("import", 0));
		assertEquals(stream.getPath(), importIntent.getData().getPath());
		// Removed so no file from this test stays in the directory.
		new File(stream.getPath()).delete();

		// Delete all, confirmed, on its own thread.
		list.findViewById(R.id.setup_mgt_delete_all_button).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.dialog_ok_button);
		// Delete all runs off the main thread, so the wait lasts until the list adapter is empty,
		// after which the button is disabled.
		waitFor(() -> list.getListAdapter().getCount() == 0);
		assertEquals(0, Setup.getAllSetupsShallow(db).size());
		assertFalse(list.findViewById(R.id.setup_mgt_delete_all_button).isEnabled());
		db.close();
	}

	private static ArrayList<File> xlsFiles(File dir) {
		ArrayList<File> files = new ArrayList<File>();
		File[] all = dir.listFiles();
		// listFiles returns null when the directory is missing or unreadable; that case yields an
		// empty list.
		for (int i = 0; all != null && i < all.length; i++) {
			if (all[i].getName().endsWith(".xls")) {
				files.add(all[i]);
			}
		}
		return files;
	}

	@Test
	public void onlyOneSetupStaysSelected() throws Exception {
		newSetups("A", "B", "C");
		SQLiteDatabase db = db();
		// The newest of the three, C, is selected after creation; clicking another row's selected
		// control moves the selection there.
		assertEquals("[C]", selected(db).toString());
		rows(list).getChildAt(0).findViewById(R.id.setup_mgt_selected).performClick();
		assertEquals("[A]", selected(db).toString());

		ActivityController<EditSetupActivity> editor = openRow(1);
		((android.widget.CheckBox) editor.get().findViewById(R.id.edit_setup_select_check)).setChecked(true);
		// The edit screen stores the checkbox on pause, which moves the selection from A to B.
		editor.pause();
		assertEquals("[B]", selected(db).toString());

		mgt.restart().resume();
		// Row 1 is B, already selected; clicking it again clears the selection, leaving none.
		rows(list).getChildAt(1).findViewById(R.id.setup_mgt_selected).performClick();
		assertEquals("[]", selected(db).toString());
		db.close();
	}

	@Test
	public void copyOfTheSelectedSetupTakesTheSelection() throws Exception {
		// A single new setup is selected, as the newest one is, so its copy takes the selection
		// from it.
		newSetups("Dry");
		ActivityController<EditSetupActivity> editor = openRow(0);
		editor.get().findViewById(R.id.edit_setup_copy_button).performClick();
		enter("Dry copy");
		editor.pause().stop().destroy();
		SQLiteDatabase db = db();
		assertEquals("[Dry copy]", selected(db).toString());
		db.close();
	}

	/**
	 * Names of selected setups in query order; its toString form, such as "[C]", is what the tests
	 * compare.
	 */
	private static ArrayList<String> selected(SQLiteDatabase db) {
		ArrayList<String> names = new ArrayList<String>();
		for (Setup s : Setup.getAllSetupsShallow(db)) {
			if (s.isSelected()) {
				names.add(s.getName());
			}
		}
		return names;
	}

	/** Every field typed on the five tabs is there when the screen is opened again. */
	@Test
	public void setupFieldsKeptThroughSaveAndReload() throws Exception {
		newSetups("Base");
		// Sixteen free-text fields across the five tabs, each given "text " plus its index.
		int[] texts = {R.id.edit_setup_race_engineer_edit, R.id.edit_setup_general_notes_edit,
				R.id.edit_setup_front_pads_edit, R.id.edit_setup_rear_pads_edit, R.id.edit_setup_front_rotors_edit,
				R.id.edit_setup_rear_rotors_edit, R.id.edit_setup_brake_notes_edit, R.id.edit_setup_front_shocks_edit,
				R.id.edit_setup_rear_shocks_edit, R.id.edit_setup_front_springs_edit, R.id.edit_setup_rear_springs_edit,
				R.id.edit_setup_suspension_notes_edit, R.id.edit_setup_map_edit, R.id.edit_setup_engine_notes_edit,
				R.id.edit_setup_tires_edit, R.id.edit_setup_tire_notes_edit};
		// Thirty-two numeric fields, each given its index plus 0.25 as text, for example "0.25"
		// for brake bias at index 0.
		int[] numbers = {R.id.edit_setup_brake_bias_edit, R.id.edit_setup_compressionLF_edit,
				R.id.edit_setup_compressionRF_edit, R.id.edit_setup_compressionLR_edit, R.id.edit_setup_compressionRR_edit,
				R.id.edit_setup_reboundLF_edit, R.id.edit_setup_reboundRF_edit, R.id.edit_setup_reboundLR_edit,
				R.id.edit_setup_reboundRR_edit, R.id.edit_setup_front_sway_edit, R.id.edit_setup_rear_sway_edit,
				R.id.edit_setup_casterLF_edit, R.id.edit_setup_casterRF_edit, R.id.edit_setup_casterLR_edit,
				R.id.edit_setup_casterRR_edit, R.id.edit_setup_camberLF_edit, R.id.edit_setup_camberRF_edit,
				R.id.edit_setup_camberLR_edit, R.id.edit_setup_camberRR_edit, R.id.edit_setup_front_toe_edit,
				R.id.edit_setup_rear_toe_edit, R.id.edit_setup_ride_heightLF_edit, R.id.edit_setup_ride_heightRF_edit,
				R.id.edit_setup_ride_heightLR_edit, R.id.edit_setup_ride_heightRR_edit, R.id.edit_setup_air_fuel_edit,
				R.id.edit_setup_boost_edit, R.id.edit_setup_gear_ratio_edit, R.id.edit_setup_pressureLF_edit,
				R.id.edit_setup_pressureRF_edit, R.id.edit_setup_pressureLR_edit, R.id.edit_setup_pressureRR_edit};
		ActivityController<EditSetupActivity> editor = openRow(0);
		EditSetupActivity screen = editor.get();
		set(screen, R.id.edit_setup_name_edit, " Qualifying ");
		// The name was typed with spaces around it; the reload expects it trimmed to "Qualifying".
		for (int i = 0; i < texts.length; i++) {
			set(screen, texts[i], "text " + i);
		}
		for (int i = 0; i < numbers.length; i++) {
			set(screen, numbers[i], Float.toString(i + 0.25f));
		}
		((android.widget.CheckBox) screen.findViewById(R.id.edit_setup_select_check)).setChecked(false);
		// Destroying the editor stores what was typed.
		editor.pause().stop().destroy();

		// Discards any start already queued on the list so that openRow below takes the intent
		// from its own click.
		shadowOf(list).getNextStartedActivity();
		mgt.restart().resume();
		editor = openRow(0);
		screen = editor.get();
		assertEquals("Qualifying", text(screen, R.id.edit_setup_name_edit));
		assertFalse(((android.widget.CheckBox) screen.findViewById(R.id.edit_setup_select_check)).isChecked());
		for (int i = 0; i < texts.length; i++) {
			assertEquals("text " + i, text(screen, texts[i]));
		}
		for (int i = 0; i < numbers.length; i++) {
			assertEquals(Float.toString(i + 0.25f), text(screen, numbers[i]));
		}

		// A number that doesn't parse keeps its old value.
		set(screen, R.id.edit_setup_boost_edit, "lots");
		set(screen, R.id.edit_setup_pressureRR_edit, "");
		// Pausing stores the fields; "lots" and an empty string don't parse, so boost (index 26)
		// keeps 26.25 and pressure RR (index 31) keeps 31.25 from the earlier save.
		editor.pause();
		SQLiteDatabase db = db();
		Setup stored = Setup.getAllSetupsShallow(db).get(0);
		assertEquals(26.25f, stored.getBoost(), 0.001f);
		assertEquals(31.25f, stored.getPressureRR(), 0.001f);
		db.close();
	}
}
