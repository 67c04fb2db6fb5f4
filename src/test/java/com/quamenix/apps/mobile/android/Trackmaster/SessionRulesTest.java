/*
 * Checks the figures and storage round trips that the session screens depend on, all against the
 * fixture's three-lap session. It covers best, theoretical and rolling laps, deleting a lap
 * through the laps screen, a KMZ export read back through the import screen, the temperature kept
 * by the edit screen, and the sheets of the XLS exports. Each test stores its own session, so
 * tests don't share rows. Screens that work in the background are awaited with waitFor before the
 * database is read again.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.data.BestRollingLap;
import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Data;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.Setup;
import com.quamenix.apps.mobile.android.Trackmaster.xls.XLSUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import jxl.Sheet;
import jxl.Workbook;

/** The rules the session screens rest on, on the fixture's session (see SessionFixture). */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

	static String time(long ms) {
		// Formats a millisecond count the way the screens and sheets show times, so expected
		// strings follow whatever timer format is in use.
		return FormatUtil.getTimerFormat().format(new Date(ms));
	}

	@Test
	public void bestTheoreticalAndRollingLaps() {
		Session session = load(store("Rules"));
		// Index 1 is the second lap, whose 10500 ms beats 11800 and 11200.
		assertEquals(1, session.getBestLapIndex());
		assertEquals(10500, session.getBestLapTime());
		// fastest split 1 of lap 2, split 2 of lap 2, split 3 of lap 3
		assertEquals(9600, session.getBestTheoreticalLap().getLapTime());
		// 41 m/s comes from point 11 of lap 3, the last point of the split 3 that goes into the
		// theoretical lap.
		assertEquals(speed(2, 11), session.getBestTheoreticalLap().getTopSpeed(), 0);
		// split 3 of lap 1 with splits 1 and 2 of lap 2; its figures come from that window
		BestRollingLap rolling = session.getBestRollingLap();
		// Windows of three consecutive splits across lap ends give 11800, 11000, 10200, 10500,
		// 11700, 12100 and 11200; the third, lap 1's split 3 with lap 2's splits 1 and 2, wins.
		assertEquals(10200, rolling.getLapTime());
		// The window ends at lap 2's point 8, so its top speed is speed(1, 8) = 33, above lap 1's
		// last point at 31.
		assertEquals(speed(1, 8), rolling.getTopSpeed(), 0);
		Lap lap1 = session.get(0), lap2 = session.get(1);
		// The distance must be the sum of exactly the three splits in the window, within 0.01.
		assertEquals(lap1.getSplits().get(2).getDistance() + lap2.getSplits().get(0).getDistance()
				+ lap2.getSplits().get(1).getDistance(), rolling.getDistance(), 0.01);
	}

	@Test
	public void deletingALapOnTheLapsScreenRenumbersAndRecalculates() throws Exception {
		long id = store("Delete");
		Activity laps = start(intent("LAPS", id));
		// Delete opens a dialog whose spinner position 0 picks the first lap, and OK confirms it.
		laps.findViewById(R.id.laps_delete_lap_button).performClick();
		((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_spinner_edit)).setSelection(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
		// After OK the latest dialog is the progress dialog of the background delete, and its
		// closing means the rows are rewritten.
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(waitFor(() -> !progress.isShowing()));

		Session session = load(id);
		assertEquals(2, session.size());
		assertEquals(1, session.get(0).getLapNo());
		// The old laps 2 and 3 are renumbered 1 and 2, and the new first lap keeps old lap 2's
		// 10500 ms.
		assertEquals(2, session.get(1).getLapNo());
		assertEquals(10500, session.get(0).getLapTime());
		ListView list = laps.findViewById(android.R.id.list);
		String[] names = {"1", "2", "T", "R"};
		// theoretical: 3200 + 4000 + 2400; rolling now lap 2 whole: 3200 + 4000 + 3300
		long[] times = {10500, 11200, 9600, 10500};
		assertEquals(4, list.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.lap_no)).getText().toString());
			assertEquals(time(times[i]), ((TextView) row.findViewById(R.id.lap_time)).getText().toString());
			// Only the row for the new lap 2 (old lap 3, 11200) is left unmarked; the best lap and
			// the T and R rows carry a colour filter.
			assertEquals(i != 1, row.getBackground().getColorFilter() != null);
		}
	}

	@Test
	public void sessionKmzReadsBackThroughImportAsAnEqualSession() throws Exception {
		long id = store("Round trip");
		Session original = load(id);
		// QUIET never cancels, so the whole session is written before the import starts.
		File kmz = ActivityUtil.saveKmzSession(context(), original, "roundtrip.kmz", QUIET);

		// Extra import 0 together with a KMZ file Uri and type routes the intent to the import
		// screen for that file.
		Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.IMPORT")
				.putExtra("import", 0).setDataAndType(Uri.fromFile(kmz), "application/vnd.google-earth.kmz");
		Activity importer = start(intent);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
		// The import runs in the background and ends by starting another screen; peek leaves that
		// intent in place for started() on the next line.
		assertTrue(waitFor(() -> org.robolectric.Shadows.shadowOf(importer).peekNextStartedActivity() != null));
		long importedId = started(importer).getLongExtra("com.quamenix.apps.mobile.android.Trackmaster.session_id", -1);
		// A different id shows the import added a new session instead of overwriting the stored
		// one.
		assertNotEquals(id, importedId);

		Session copy = load(importedId);
		assertEquals(original.getName(), copy.getName());
		assertEquals(original.getTime(), copy.getTime());
		assertEquals(original.getWeather(), copy.getWeather());
		assertEquals(original.getWind(), copy.getWind());
		assertEquals(original.getHumidity(), copy.getHumidity());
		assertEquals(original.getTemp(), copy.getTemp());
		assertEquals(original.size(), copy.size());
		for (int k = 0; k < original.size(); k++) {
			Lap a = original.get(k), b = copy.get(k);
			assertEquals(a.getLapNo(), b.getLapNo());
			assertEquals(a.size(), b.size());
			for (int i = 0; i < a.size(); i++) {
				Data p = a.get(i), q = b.get(i);
				String at = "lap " + a.getLapNo() + " point " + i;
				assertEquals(at, p.getSplitId(), q.getSplitId());
				assertEquals(at, p.getTime(), q.getTime());
				// Coordinates and figures are compared within tolerances, while split ids and
				// times must match exactly.
				assertEquals(at, p.getLatitude(), q.getLatitude(), 1e-6);
				assertEquals(at, p.getLongitude(), q.getLongitude(), 1e-6);
				assertEquals(at, p.getAltitude(), q.getAltitude(), 0.01);
				assertEquals(at, p.getSpeed(), q.getSpeed(), 0.05); // written in the units mode to one decimal
				assertEquals(at, p.getAccel(), q.getAccel(), 0.01);
				assertEquals(at, p.getLateralAccel(), q.getLateralAccel(), 0.01);
			}
			assertEquals(a.getSplits().size(), b.getSplits().size());
			for (int s = 0; s < a.getSplits().size(); s++) {
				// Equal split times need every point's time and split id to survive the round
				// trip.
				assertEquals(a.getSplits().get(s).getSplitTime(), b.getSplits().get(s).getSplitTime());
			}
		}
	}

	@Test
	public void leavingEditSessionKeepsATemperatureShownInFahrenheit() throws Exception {
		long id = store("Warm");
		SQLiteDatabase db = db();
		// The value 21 is written straight to the row, so the screen has to show it and write it
		// back on its own.
		Session session = Session.getSessionByIdShallow(id, db);
		session.setTemp(21);
		session.update(db);
		db.close();
		org.robolectric.Robolectric.buildActivity(EditSessionActivity.class, intent("EDIT_SESSION", id))
				.setup().pause();
		// After the screen's save on pause, the stored 21 must come back unchanged.
		assertEquals(21, load(id).getTemp());
	}

	@Test
	public void xlsWorkbooksHoldTheirSheets() throws Exception {
		long id = store("Sheets");
		SQLiteDatabase db = db();
		Setup setup = new Setup("Wet setup");
		setup.insert(db);
		Session session = Session.getSessionById(id, db);
		session.setSetup(setup);
		session.update(db);
		// Reloading after the update gives the session with its setup read from the database, as
		// the export then sees it.
		session = Session.getSessionById(id, db);
		db.close();

		Workbook book = Workbook.getWorkbook(ActivityUtil.saveXlsSession(context(), session, "s.xls", QUIET));
		// Description and Setup come first, then the lap-times summary and one sheet per lap.
		assertArrayEquals(new String[] {"Description", "Setup", "Lap Times", "Lap 1", "Lap 2", "Lap 3"}, book.getSheetNames());
		assertEquals("Sheets", book.getSheet("Description").getCell(1, 0).getContents());
		assertEquals("Wet setup", book.getSheet("Setup").getCell(1, 1).getContents());
		long[] times = {11800, 10500, 11200};
		Sheet lapTimes = book.getSheet("Lap Times");
		for (int k = 0; k < 3; k++) {
			assertEquals(Integer.toString(k + 1), lapTimes.getCell(0, k + 1).getContents());
			// jxl addresses cells as column then row, so column 4 of row k + 1 holds lap k + 1's
			// time under a header row.
			assertEquals(time(times[k]), lapTimes.getCell(4, k + 1).getContents());
			// Column 1 holds the lap's top speed, that of point 11, in the display unit.
			assertEquals(ConversionUtil.convertToSpeed(context(), speed(k, 11)),
					((jxl.NumberCell) lapTimes.getCell(1, k + 1)).getValue(), 0.01);
		}
		Sheet lap2 = book.getSheet("Lap 2");
		// One header row plus one row per point.
		assertEquals(POINTS + 1, lap2.getRows());
		// point 8 starts split 3: its split time restarts, its elapsed time runs on
		assertEquals("3", lap2.getCell(1, 9).getContents());
		assertEquals(time(0), lap2.getCell(3, 9).getContents());
		// Elapsed time at point 8 of lap 2 is its first two splits, 3200 + 4000 = 7200 ms.
		assertEquals(time(4 * 800 + 4 * 1000), lap2.getCell(4, 9).getContents());
		// Point 9's split time is the first 1100 ms gap of split 3.
		assertEquals(time(1100), lap2.getCell(3, 10).getContents());
		// Row 6 is point 5, and column 5 holds its latitude.
		assertEquals(51.0 + 5 * 0.0002, ((jxl.NumberCell) lap2.getCell(5, 6)).getValue(), 1e-6);
		// read back, the temperature written with its unit stays
		db = db();
		try (FileInputStream in = new FileInputStream(new File(Constants.SYSTEM_TRACKMASTER_DIR, "s.xls"))) {
			// The importer reads the session back from the file that saveXlsSession wrote in the
			// app directory, and the fixture stored 20.
			assertEquals(20, Session.getSessionById(XLSUtil.importSessionFromWorksheet(context(), in, db, QUIET), db).getTemp());
		}
		db.close();

		book = Workbook.getWorkbook(ActivityUtil.saveXlsLapTimes(context(), session, "t.xls", QUIET));
		// The lap-times workbook stops after the summary sheet.
		assertArrayEquals(new String[] {"Description", "Setup", "Lap Times"}, book.getSheetNames());
		assertEquals(time(10500), book.getSheet("Lap Times").getCell(4, 2).getContents());
	}
}
