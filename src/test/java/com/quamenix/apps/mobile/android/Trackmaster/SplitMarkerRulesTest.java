/*
 * Stores marker sets through shared fixtures and drives SplitMarkerSet's proximity checks with
 * synthetic two-point passes built by pass(). It also imports KMZ text through KmlImportUtil and
 * reads an exported XLS back through XLSUtil. Every test works on one database handle, opened in
 * open() and closed in close(), so each test reads back exactly what it wrote. Row counts taken
 * before failing imports show that a refused or broken file leaves no rows behind.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.QUIET;
import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.db;
import static com.quamenix.apps.mobile.android.Trackmaster.ImportScreensTest.markerSetKmz;
import static com.quamenix.apps.mobile.android.Trackmaster.ImportScreensTest.sessionKmz;
import static com.quamenix.apps.mobile.android.Trackmaster.ImportScreensTest.storeSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.maps.GeoPoint;
import com.quamenix.apps.mobile.android.Trackmaster.coord.TrigUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Data;
import com.quamenix.apps.mobile.android.Trackmaster.data.Setup;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.kml.IncorrectDataTypeException;
import com.quamenix.apps.mobile.android.Trackmaster.kml.KmlImportUtil;
import com.quamenix.apps.mobile.android.Trackmaster.xls.XLSUtil;
import com.quamenix.apps.mobile.android.Trackmaster.xml.StripperInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

/**
 * The rules under jobs 16 to 21: marker proximity and order, the marker-set KMZ round trip, KMZ
 * files of the wrong data type and the setup XLS round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class SplitMarkerRulesTest {

	/**
	 * The handle that removeMarker, getMarkerSetById and the imports write through; it is replaced
	 * before each test and closed after it.
	 */
	private SQLiteDatabase db;

	@Before
	public void open() {
		// The KMZ and XLS fixtures write into the app's fixed folder, so it must exist first;
		// mkdirs does nothing when it already does.
		new File(Constants.SYSTEM_TRACKMASTER_DIR).mkdirs();
		db = db();
	}

	@After
	public void close() {
		db.close();
	}

	/** Two points 5 m north of latitude 50, either side of the given longitude. */
	private static ArrayList<Data> pass(double lng) {
		// 5/111200 degrees of latitude is about 5 m, by the 111.2 m per 0.001 degrees checked in
		// the test below. The ±0.0005 degrees of longitude are about 36 m each side at latitude 50
		// (111200 × cos 50 × 0.0005). So the segment crosses its marker and stays well over 600 m
		// from markers 0.01 degrees away.
		double lat = 50.0 + 5 / 111200.0;
		return new ArrayList<Data>(Arrays.asList(new Data(1, 0, 90, lat, lng - 0.0005, 20, 0, 0, -1, 0),
				new Data(1, 0, 90, lat, lng + 0.0005, 20, 0, 0, -1, 1000)));
	}

	@Test
	public void markersAreMetInOrderWithinRange() {
		SplitMarkerSet set = storeSet("Line", 50.0, 7.000, 50.0, 7.010, 50.0, 7.020);
		// Pins the scale that pass() relies on: 0.001 degrees of latitude is 111.2 m, within half
		// a metre.
		assertEquals(111.2, TrigUtil.computeDistance(50.0, 7.0, 0, 50.001, 7.0, 0), 0.5);

		// Split numbers are 1-based and the marker index is 0-based: meeting marker 0 returns
		// split 1 at longitude 7.000 and moves the expected index to 1.
		Data split = set.checkProximityNext(pass(7.000), 15);
		assertEquals(1, split.getSplitId());
		assertEquals(7.000, split.getLongitude(), 1e-5);
		assertEquals(1, set.getMarkerProximityMarkerIndex());
		// Only the next marker counts: passing marker 3 first, or marker 1 again, gives nothing.
		assertNull(set.checkProximityNext(pass(7.020), 15));
		assertNull(set.checkProximityNext(pass(7.000), 15));
		assertEquals(2, set.checkProximityNext(pass(7.010), 15).getSplitId());
		assertEquals(3, set.checkProximityNext(pass(7.020), 15).getSplitId());
		// After the third marker the expected index wraps back to 0, so the markers repeat as a
		// lap.
		assertEquals(0, set.getMarkerProximityMarkerIndex());
		// Out of range (5 m off the line, 4 m allowed).
		assertNull(set.checkProximityNext(pass(7.000), 4));

		// The first marker restarts the order, on a curve or on one segment.
		set.setMarkerProximityMarkerIndex(2);
		// checkProximityFirst ignores the expected index (set to 2 here) and matches marker 0
		// only, leaving the index at 1 as if marker 0 had just been met.
		assertEquals(1, set.checkProximityFirst(pass(7.000), 15).getSplitId());
		assertEquals(1, set.getMarkerProximityMarkerIndex());
		ArrayList<Data> segment = pass(7.000);
		set.setMarkerProximityMarkerIndex(2);
		assertEquals(1, set.checkProximityFirst(segment.get(0), segment.get(1), 15).getSplitId());
		assertEquals(1, set.getMarkerProximityMarkerIndex());
		// A pass by the second marker is no match for checkProximityFirst, whatever the expected
		// index.
		assertNull(set.checkProximityFirst(pass(7.010).get(0), pass(7.010).get(1), 15));

		// Removing a marker renumbers the rest in order, in the database too.
		set.removeMarker(0, db);
		SplitMarkerSet stored = SplitMarkerSet.getMarkerSetById(set.getId(), db);
		assertEquals(2, stored.size());
		assertEquals(0, stored.get(0).getMarkerIndex());
		assertEquals(7.010, stored.get(0).getLongitude(), 1e-5);
		assertEquals(1, stored.get(1).getMarkerIndex());
		// A freshly loaded set starts at its first marker, now the 7.010 one, reported as split 1.
		assertEquals(1, stored.checkProximityNext(pass(7.010), 15).getSplitId());
		// The marker expected next stays expected; when the last one goes, the order restarts.
		assertEquals(1, set.checkProximityNext(pass(7.010), 15).getSplitId());
		// The check above moved the expected index to 1, the 7.020 marker, which is the one
		// removed here. Expectation falls back to marker 0 (7.010), so the next pass reports split
		// 1.
		set.removeMarker(1, db);
		assertEquals(1, set.checkProximityNext(pass(7.010), 15).getSplitId());
		// Cleared and filled again, the first marker is the next one.
		set.addMarker(new GeoPoint(50000000, 7020000), db);
		// Moves the expected index to 1 so that the clear below has a non-zero index to reset.
		set.checkProximityNext(pass(7.010), 15);
		set.removeAllMarkers(db);
		set.addMarker(new GeoPoint(50000000, 7000000), db);
		// Had removeAllMarkers kept index 1, the single new marker would not be expected and this
		// call would return null.
		assertEquals(1, set.checkProximityNext(pass(7.000), 15).getSplitId());
	}

	/**
	 * Reads only the first zip entry, which the fixtures' KMZ holds as its KML, and decodes it as
	 * UTF-8.
	 */
	private static String kml(File kmz) throws Exception {
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(kmz))) {
			zin.getNextEntry();
			return new String(zin.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Returns the new set's row id, which the tests pass straight to getMarkerSetById.
	 */
	private long importSet(String kml) throws Exception {
		InputStream in = new StripperInputStream(new ByteArrayInputStream(kml.getBytes(StandardCharsets.UTF_8)));
		return KmlImportUtil.importSplitMarkerSet(in, db, QUIET);
	}

	@Test
	public void markerSetKmzRoundTrip() throws Exception {
		String kml = kml(markerSetKmz("Club Circuit"));
		// Breaks the one-line KML into indented lines, so the second pass checks that whitespace
		// between elements does not change what is read.
		String pretty = kml.replace("><", ">\n\t\t<");
		for (String text : new String[] {kml, pretty}) {
			SplitMarkerSet imported = SplitMarkerSet.getMarkerSetById(importSet(text), db);
			assertEquals("Club Circuit", imported.getName());
			assertEquals(2, imported.size());
			assertEquals(50.1, imported.get(0).getLatitude(), 1e-5);
			assertEquals(7.1, imported.get(0).getLongitude(), 1e-5);
			assertEquals(50.2, imported.get(1).getLatitude(), 1e-5);
			assertEquals(1, imported.get(1).getMarkerIndex());
		}
	}

	@Test
	public void kmzOfTheWrongDataTypeIsRefusedAndLeavesNothing() throws Exception {
		String markers = kml(markerSetKmz("Ring"));
		String session = kml(sessionKmz("Morning"));
		// Counts are taken before the failing imports, so any row they leave behind shows as a
		// difference at the end.
		long sets = DatabaseUtils.queryNumEntries(db, "marker_set");
		long sessions = DatabaseUtils.queryNumEntries(db, "session");
		try {
			// Each importer rejects the other's document kind with IncorrectDataTypeException, in
			// both directions.
			KmlImportUtil.importSession(RuntimeEnvironment.getApplication(),
					new StripperInputStream(new ByteArrayInputStream(markers.getBytes(StandardCharsets.UTF_8))), db, QUIET);
			fail("a marker set read as a session");
		} catch (IncorrectDataTypeException expected) {
		}
		try {
			importSet(session);
			fail("a session read as a marker set");
		} catch (IncorrectDataTypeException expected) {
		}
		// A malformed coordinate stops the import and leaves no part of the set.
		long stored = DatabaseUtils.queryNumEntries(db, "marker");
		try {
			// KML writes coordinates as longitude,latitude, so swapping this comma for a semicolon
			// leaves an unparsable coordinate. It belongs to the second marker, so the counts
			// below also show that the valid first marker is not kept.
			importSet(markers.replace("7.2,50.2", "7.2;50.2"));
			fail("a malformed coordinate imported");
		} catch (SAXException expected) {
		}
		assertEquals(sets, DatabaseUtils.queryNumEntries(db, "marker_set"));
		assertEquals(sessions, DatabaseUtils.queryNumEntries(db, "session"));
		assertEquals(stored, DatabaseUtils.queryNumEntries(db, "marker"));
	}

	@Test
	public void setupXlsImportKeepsEveryField() throws Exception {
		Setup setup = new Setup("Dry setup");
		// n numbers the fields from 1, so every field gets a value unlike all the others, and a
		// value read into the wrong column fails the comparison.
		int n = 1;
		// Every setter the sheet carries gets its own value: text "v<n>", numbers n + 0.25.
		for (String field : new String[] {"RaceEngineer", "GeneralNotes", "FrontPads", "RearPads", "FrontRotors",
				"RearRotors", "BrakeBias", "BrakeNotes", "FrontShocks", "RearShocks", "FrontSprings", "RearSprings",
				"FrontSway", "RearSway", "ToeFront", "ToeRear", "CompressionLF", "CompressionRF", "CompressionLR",
				"CompressionRR", "ReboundLF", "ReboundRF", "ReboundLR", "ReboundRR", "CasterLF", "CasterRF", "CasterLR",
				"CasterRR", "CamberLF", "CamberRF", "CamberLR", "CamberRR", "RideHeightLF", "RideHeightRF",
				"RideHeightLR", "RideHeightRR", "SuspensionNotes", "Map", "AirFuel", "Boost", "GearRatio",
				"EngineNotes", "Tires", "PressureLF", "PressureRF", "PressureLR", "PressureRR", "TireNotes"}) {
			Method getter = Setup.class.getMethod("get" + field);
			// String fields get "v1", "v2" and so on; any other field at position 3 would get
			// 3.25f, boxed and unboxed by reflection for the setter.
			Object value = getter.getReturnType() == String.class ? (Object) ("v" + n) : (Object) (n + 0.25f);
			// The setter is looked up with the getter's return type, so a getter and setter of
			// different types make this throw NoSuchMethodException.
			Setup.class.getMethod("set" + field, getter.getReturnType()).invoke(setup, value);
			n++;
		}
		// Writes the sheet into the app folder and returns its file, which is then read back into
		// a new database row.
		File xls = ActivityUtil.saveXlsSetup(RuntimeEnvironment.getApplication(), setup, "dry.xls", QUIET);
		long id;
		try (InputStream in = new FileInputStream(xls)) {
			id = XLSUtil.importSetupFromWorksheet(RuntimeEnvironment.getApplication(), in, db, QUIET);
		}
		Setup imported = Setup.getSetupById(id, db);
		assertEquals("Dry setup", imported.getName());
		// getId is skipped because the import makes a new row, getClass because it is no field,
		// and the getCornerWeight getters are left out of the comparison.
		for (Method getter : Setup.class.getMethods()) {
			if (getter.getName().startsWith("get") && getter.getParameterCount() == 0
					&& !getter.getName().startsWith("getCornerWeight") && !getter.getName().equals("getId")
					&& !getter.getName().equals("getClass")) {
				// The getter's name is the failure message, so a mismatch names its field.
				assertEquals(getter.getName(), getter.invoke(setup), getter.invoke(imported));
			}
		}
	}
}
