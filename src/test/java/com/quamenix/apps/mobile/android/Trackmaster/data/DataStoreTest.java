/*
 * Stores sessions with laps and data points, and setups, through a TrackmasterDatabase opened
 * before each test and closed after, then reads them back with the Session, Lap, Data and Setup
 * queries. storeSession builds the shared fixture with known speeds, positions, split marks and
 * times, so counts and values can be checked exactly. One test writes a version 1 schema by hand
 * and checks that opening it through TrackmasterDatabase upgrades it without losing rows.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sessions with their laps and points, and setups, stored through TrackmasterDatabase.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

	/**
	 * Reassigned by versionOneDatabaseUpgrades, so close() shuts whichever database the test ended
	 * with.
	 */
	private SQLiteDatabase db;

	@Before
	public void open() {
		db = new TrackmasterDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	@After
	public void close() {
		db.close();
	}

	/**
	 * For lap l and point p: speed 20 + l + p, latitude 51.0 + p / 1000 and time 100000·l +
	 * 10000·(p + l). With 3 laps the top speed is 20 + 2 + 2 = 24, and lap 1's points fall at
	 * 110000, 120000 and 130000.
	 */
	private Session storeSession(int laps) {
		Session session = new Session("Test day");
		session.insert(db);
		for (int l = 0; l < laps; l++) {
			Lap lap = session.addLap(1000L * l, db);
			for (int p = 0; p < 3; p++) {
				// Only the third point of each lap gets 1 in the split argument, the rest -1,
				// which gives one split point per lap.
				lap.addData(10, 90, 51.0 + p / 1000.0, -1.0, 20 + l + p, 0.1f, 0.2f, p == 2 ? 1 : -1,
						100000L * l + 10000L * (p + l), db);
			}
		}
		return session;
	}

	@Test
	public void sessionStoredAndLoadedFullAndShallow() {
		Session stored = storeSession(3);

		Session full = Session.getSessionById(stored.getId(), db);
		assertEquals("Test day", full.getName());
		// 3 laps of 3 points each give 9 data points.
		assertEquals(3, full.size());
		assertEquals(9, full.getDataCount());
		assertEquals(1, full.get(1).getSplitDataPoints().size());
		assertEquals(0, full.getBestLapIndex());
		assertEquals(24f, full.getOverallTopSpeed(), 0.001f);
		// positions come back at double precision, by lap and by id
		assertEquals(51.001, full.get(1).get(1).getLatitude(), 1e-9);
		assertEquals(51.002, Data.getDataById(full.get(1).get(2).getId(), db).getLatitude(), 1e-9);

		Session shallow = Session.getSessionByIdShallow(stored.getId(), db);
		// The shallow load keeps the lap count but loads no points into the laps.
		assertEquals(3, shallow.size());
		assertEquals(0, shallow.get(2).size());
		assertEquals(1, Session.getAllSessionsShallow(db).size());
	}

	@Test
	public void deletedLapRenumbersTheRest() {
		Session session = storeSession(3);
		long lastLapId = session.get(2).getId();

		// Deleting index 0 of 3 moves the last lap from index 2 to 1 and leaves 6 of the 9 points.
		assertTrue(session.deleteLap(0, db));

		assertEquals(2, session.size());
		assertEquals(lastLapId, Lap.getLapBySessionAndIndex(session.getId(), 1, db).getId());
		assertNull(Lap.getLapBySessionAndIndex(session.getId(), 2, db));
		assertEquals(6, Session.getSessionById(session.getId(), db).getDataCount());
	}

	@Test
	public void deletedSessionTakesItsLapsAndData() {
		// Another session (1 lap, 3 points) checks that the delete removes only the deleted
		// session's 2 laps and 6 points.
		Session kept = storeSession(1);
		Session session = storeSession(2);

		assertTrue(session.delete(db));

		assertNull(Session.getSessionById(session.getId(), db));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "lap"));
		assertEquals(3, DatabaseUtils.queryNumEntries(db, "data"));
		assertEquals(1, Session.getSessionById(kept.getId(), db).size());
	}

	@Test
	public void versionOneDatabaseUpgrades() {
		// The fixture database is closed and its file deleted so a version 1 file can be written
		// under the same name, which TrackmasterDatabase then opens.
		db.close();
		Context context = RuntimeEnvironment.getApplication();
		context.deleteDatabase("trackmaster");
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("trackmaster"), null);
		String key = "_id integer primary key autoincrement, ";
		old.execSQL("create table vehicle (" + key + "vehicle text not null, mods text, selected boolean not null default false, vehicle_uri text)");
		old.execSQL("create table marker (" + key + "marker_set_id integer, marker_index integer, latitude real, longitude real, note text)");
		old.execSQL("create table marker_set (" + key + "name text not null, note text, selected boolean not null default false)");
		old.execSQL("create table session (" + key + "vehicle_id integer not null, name text not null, note text, time integer, type varchar(10))");
		old.execSQL("create table lap (" + key + "session_id integer not null, lap_no integer, note text, time integer)");
		old.execSQL("create table data (" + key + "lap_id integer, altitude real, bearing real, latitude real, longitude real, speed real, accel real, split_id integer, time integer)");
		// Vehicle 1 has mods "new tyres" and session 1 the note "dry"; after the upgrade both read
		// back as notes.
		old.execSQL("insert into vehicle values (1, ?, ?, 1, null)", new Object[] {"Kart", "new tyres"});
		old.execSQL("insert into session values (1, 1, ?, ?, 1000, ?)", new Object[] {"Old day", "dry", "Lapping"});
		old.execSQL("insert into lap values (1, 1, 1, null, 1000)");
		// Accel 9.80665 is one standard gravity in m/s² and reads back as 1 after the upgrade;
		// latitude 51.0001 must survive at double precision.
		old.execSQL("insert into data values (1, 1, 10, 90, 51.0001, -1.0, 20, 9.80665, 1, 1000)");
		// Marks the file as version 1, so TrackmasterDatabase runs its upgrade when it opens the
		// file.
		old.setVersion(1);
		old.close();

		db = new TrackmasterDatabase(context).getWritableDatabase();
		Session session = Session.getSessionById(1, db);
		assertEquals("Old day", session.getName());
		assertEquals("dry", session.getNotes());
		assertEquals("new tyres", session.getVehicle().getNotes());
		assertEquals(1, session.getDataCount());
		assertEquals(1f, session.get(0).get(0).getAccel(), 0.001f);
		assertEquals(51.0001, session.get(0).get(0).getLatitude(), 1e-9);
		// The version 1 schema has no setup table, so a working insert shows that the upgrade
		// added one.
		assertTrue(new Setup("Dry").insert(db));
		assertEquals(1, Setup.getAllSetupsShallow(db).size());
	}

	@Test
	public void onlyOneSetupStaysSelected() {
		Setup first = new Setup("Dry");
		first.setSelected(true);
		first.insert(db);
		Setup second = new Setup("Wet");
		// Both are inserted as selected; the second insert takes the selection from the first, and
		// updating the first takes it back.
		second.setSelected(true);
		second.insert(db);

		assertFalse(Setup.getSetupById(first.getId(), db).isSelected());
		assertEquals(second.getId(), Setup.getSelectedSetup(db).getId());

		first.setSelected(true);
		first.update(db);
		assertEquals(first.getId(), Setup.getSelectedSetup(db).getId());
		assertFalse(Setup.getSetupById(second.getId(), db).isSelected());
	}
}
