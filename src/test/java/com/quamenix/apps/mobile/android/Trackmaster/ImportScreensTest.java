/*
 * Builds KMZ and XLS files with the app's own export code and feeds them to ImportActivity. They
 * arrive either through IMPORT intents that carry an import kind or through VIEW intents. Each
 * test confirms the dialog, follows the activity the import starts, and reads the stored record
 * back by the id in that intent's extras. The package-visible helpers write straight to the shared
 * database through SessionFixture.db(), so row counts include the records that were exported as
 * input. Dialog handling and waiting come from SplitMarkerScreensTest.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.QUIET;
import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.click;
import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.db;
import static com.quamenix.apps.mobile.android.Trackmaster.SplitMarkerScreensTest.dialogText;
import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.started;
import static com.quamenix.apps.mobile.android.Trackmaster.SplitMarkerScreensTest.waitFor;
import static com.quamenix.apps.mobile.android.Trackmaster.SplitMarkerScreensTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.Setup;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.kml.KmlImportUtil;
import com.quamenix.apps.mobile.android.Trackmaster.kml.KmlUtil;
import com.quamenix.apps.mobile.android.Trackmaster.xml.StripperInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Jobs 20 and 21: KMZ and XLS files brought in through ImportActivity, from the app's Open
 * dialogs or from a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportScreensTest {

	static final String KMZ = "application/vnd.google-earth.kmz";

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Created before any test exports a file; mkdirs does nothing when the directory already
		// exists.
		new File(Constants.SYSTEM_TRACKMASTER_DIR).mkdirs();
	}

	/** A stored set with markers at the given latitude/longitude pairs. */
	static SplitMarkerSet storeSet(String name, double... latLng) {
		SQLiteDatabase db = db();
		SplitMarkerSet set = new SplitMarkerSet(name);
		set.insert(db);
		// latLng must hold an even number of values, read as latitude then longitude. Each value
		// becomes integer millionths of a degree, so 50.1 gives 50100000.
		for (int i = 0; i < latLng.length; i += 2) {
			set.addMarker(new GeoPoint((int) Math.round(latLng[i] * 1e6), (int) Math.round(latLng[i + 1] * 1e6)), db);
		}
		db.close();
		return set;
	}

	/** A stored session of two laps, three points each, from time t0. */
	static Session storeSession(String name, long t0) {
		SQLiteDatabase db = db();
		Session session = new Session(name, t0, "Track");
		session.insert(db);
		// The two laps start at t0 and t0+1000. The points of lap 0 fall at t0, t0+1000 and
		// t0+2000; those of lap 1 fall at t0+100000, t0+101000 and t0+102000. Latitude rises 0.001
		// per point.
		for (int l = 0; l < 2; l++) {
			Lap lap = session.addLap(t0 + 1000L * l, db);
			for (int p = 0; p < 3; p++) {
				lap.addData(10, 90, 50.0 + p / 1000.0, 7.0, 20, 0.1f, 0.2f, -1, t0 + 100000L * l + 1000L * p, db);
			}
		}
		// Reloaded by id, so the returned object carries the laps and ids as stored.
		Session full = Session.getSessionById(session.getId(), db);
		db.close();
		return full;
	}

	static File markerSetKmz(String name) throws Exception {
		// Two markers, at (50.1, 7.1) and (50.2, 7.2); the file name is the set name plus ".kmz".
		return ActivityUtil.saveKmzSplitMarkerSet(RuntimeEnvironment.getApplication(),
				storeSet(name, 50.1, 7.1, 50.2, 7.2), name + ".kmz", QUIET);
	}

	static File sessionKmz(String name) throws Exception {
		// The exported session starts at time 0.
		return ActivityUtil.saveKmzSession(RuntimeEnvironment.getApplication(), storeSession(name, 0), name + ".kmz", QUIET);
	}

	/** Starts the import for the intent, confirms it and returns the activity it started. */
	private Intent importAndConfirm(Intent intent) throws Exception {
		// setup() runs the full lifecycle, which shows the confirm dialog that the click then
		// answers.
		Activity activity = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
		click(dialog(), R.id.dialog_ok_button);
		// A one-slot array lets the lambda keep the started intent, because captured locals must
		// be effectively final.
		Intent[] started = new Intent[1];
		// waitFor polls until started returns an intent, and the lambda stores each attempt's
		// result.
		waitFor(() -> (started[0] = started(activity)) != null);
		return started[0];
	}

	private static int count(String table) {
		SQLiteDatabase db = db();
		// Counts every row in the table, including those the helpers wrote as export input.
		int n = (int) android.database.DatabaseUtils.queryNumEntries(db, table);
		db.close();
		return n;
	}

	@Test
	public void markerSetKmzFromOpenBecomesSetAndOpensMap() throws Exception {
		File kmz = markerSetKmz("Ring");
		Intent open = new Intent("com.quamenix.apps.mobile.android.Trackmaster.IMPORT");
		open.putExtra("import", ImportActivity.IMPORT_SPLIT_MARKER);
		open.setDataAndType(Uri.fromFile(kmz), KMZ);
		Intent map = importAndConfirm(open);
		assertEquals("com.quamenix.apps.mobile.android.Trackmaster.SPLIT_MARKER", map.getAction());
		long id = map.getLongExtra("com.quamenix.apps.mobile.android.Trackmaster.marker_set_id", -1);
		SQLiteDatabase db = db();
		SplitMarkerSet imported = SplitMarkerSet.getMarkerSetById(id, db);
		db.close();
		assertEquals("Ring", imported.getName());
		assertEquals(2, imported.size());
		// Two rows: the set exported as input and its imported copy, so the import adds a set
		// rather than replacing the existing one.
		assertEquals(2, count("marker_set"));
	}

	@Test
	public void sessionKmzFromViewBecomesSessionAndOpensAnalysis() throws Exception {
		File kmz = sessionKmz("Morning");
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.fromFile(kmz), KMZ);
		Intent analysis = importAndConfirm(view);
		assertEquals("com.quamenix.apps.mobile.android.Trackmaster.SESSION_ANALYSIS", analysis.getAction());
		long id = analysis.getLongExtra("com.quamenix.apps.mobile.android.Trackmaster.session_id", -1);
		SQLiteDatabase db = db();
		Session imported = Session.getSessionById(id, db);
		db.close();
		assertEquals("Morning", imported.getName());
		assertEquals(2, imported.size());
		// Two sessions for the same reason, and importing a session file adds no marker set.
		assertEquals(2, count("session"));
		assertEquals(0, count("marker_set"));
	}

	@Test
	public void sessionKmzWithLapsImportsFromItsDocument() throws Exception {
		// Bypasses ImportActivity: reads session.kml out of the zip and hands the parsed DOM
		// straight to KmlUtil.importSession, whose returned id must not be -1.
		ZipFile kmz = new ZipFile(sessionKmz("Laps"));
		Document kml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(kmz.getInputStream(kmz.getEntry("session.kml")));
		SQLiteDatabase db = db();
		long id = KmlUtil.importSession(context, kml, db, QUIET);
		assertNotEquals(-1, id);
		Session imported = Session.getSessionById(id, db);
		db.close();
		assertEquals("Laps", imported.getName());
		assertEquals(2, imported.size());
		// Lap index 1 keeps all three of its points.
		assertEquals(3, imported.get(1).size());
	}

	@Test
	public void kmlTimesToTheSecondKeepTheirHour() throws Exception {
		Calendar noon = Calendar.getInstance();
		noon.clear();
		noon.set(2010, Calendar.MAY, 1, 12, 30);
		File file = ActivityUtil.saveKmzSession(context, storeSession("Noon", noon.getTimeInMillis()), "noon.kmz", QUIET);
		ZipFile kmz = new ZipFile(file);
		// Its timestamps as they are written to the second.
		String kml = new String(kmz.getInputStream(kmz.getEntry("session.kml")).readAllBytes(), StandardCharsets.UTF_8)
				.replaceAll("(T[0-9:]{8})\\.[0-9]{3}", "$1");
		SQLiteDatabase db = db();
		// The stream is wrapped in StripperInputStream as input to the importer. The time read
		// back must equal the original to the millisecond, since clear() left the dropped
		// milliseconds at zero.
		Session imported = Session.getSessionById(KmlImportUtil.importSession(context,
				new StripperInputStream(new ByteArrayInputStream(kml.getBytes(StandardCharsets.UTF_8))), db, QUIET), db);
		db.close();
		// Both the session time and the first lap's time must survive the second-precision form
		// with their hour unchanged.
		assertEquals(noon.getTimeInMillis(), imported.getTime());
		assertEquals(noon.getTimeInMillis(), imported.get(0).getTime());

		// KmlUtil writes them so, in 24-hour time.
		noon.set(Calendar.HOUR_OF_DAY, 15);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		String when = KmlUtil.getInstance(doc).createTimeStamp(noon.getTimeInMillis()).getTextContent();
		// Only the first 19 characters are compared, leaving out any fraction or zone suffix.
		assertEquals("2010-05-01T15:30:00", when.substring(0, 19));
	}

	@Test
	public void wrongTypeShowsImportError() throws Exception {
		// The same error text is expected on both failure paths below.
		String error = context.getString(R.string.import_convert_error_dialog_text);
		// A marker-set KMZ opened where a session is expected.
		File kmz = markerSetKmz("Ring");
		Intent open = new Intent("com.quamenix.apps.mobile.android.Trackmaster.IMPORT");
		open.putExtra("import", ImportActivity.IMPORT_SESSION);
		open.setDataAndType(Uri.fromFile(kmz), KMZ);
		Activity activity = Robolectric.buildActivity(ImportActivity.class, open).setup().get();
		click(dialog(), R.id.dialog_ok_button);
		// A file of the wrong kind only fails after confirmation, so the test waits for the dialog
		// text to become the error.
		waitFor(() -> error.equals(dialogText()));
		assertEquals(0, count("session"));
		// Dismissing the error dialog finishes the activity.
		click(dialog(), R.id.dialog_ok_button);
		assertEquals(true, activity.isFinishing());

		// A file of another MIME type goes straight to the error.
		Intent other = new Intent(Intent.ACTION_VIEW);
		other.setDataAndType(Uri.fromFile(kmz), "text/plain");
		// An unsupported MIME type shows the error during setup, with no confirm step, so no wait
		// is needed.
		Robolectric.buildActivity(ImportActivity.class, other).setup();
		assertEquals(error, dialogText());
	}

	@Test
	public void setupXlsBecomesSetupAndOpensEditSetup() throws Exception {
		Setup setup = new Setup("Wet setup");
		// A non-default brake bias shows that the value itself survives the XLS round trip, not
		// just the name.
		setup.setBrakeBias(57.5f);
		File xls = ActivityUtil.saveXlsSetup(context, setup, "wet.xls", QUIET);
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.fromFile(xls), "application/vnd.ms-excel");
		Intent edit = importAndConfirm(view);
		assertEquals("com.quamenix.apps.mobile.android.Trackmaster.EDIT_SETUP", edit.getAction());
		long id = edit.getLongExtra("com.quamenix.apps.mobile.android.Trackmaster.setup_id", -1);
		SQLiteDatabase db = db();
		Setup imported = Setup.getSetupById(id, db);
		db.close();
		assertNotEquals(setup.getId(), id);
		assertEquals("Wet setup", imported.getName());
		assertEquals(57.5f, imported.getBrakeBias(), 0);
	}
}
