/*
 * Builds the stored session that the session tests share and gives them small helpers. The helpers
 * open a fresh writable database per call, resolve and start activities from intents the way the
 * manifest routes them, read started intents, and drive dialogs and the main looper. Each database
 * helper opens its own connection and closes it before returning, so callers hold no open handle
 * between steps. Background work reports by posting to the main looper, which is why the wait
 * helper idles the looper on every pass rather than only sleeping.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ProgressListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Stores sessions as live logging leaves them and drives screens the way the app joins them.
 * Each lap has 12 points: point 0 carries split id 1, points 4 and 8 split ids 2 and 3, the rest
 * -1. Gaps (ms) per lap and segment, so splits 1..3 (from marker to marker) take 4, 4 and 3 gaps:
 * lap 1 {1000,1200,1000}, lap 2 {800,1000,1100}, lap 3 {1100,1100,800}. That gives split times
 * lap 1: 4000,4800,3000; lap 2: 3200,4000,3300; lap 3: 4400,4400,2400; lap times 11800, 10500,
 * 11200 (best lap 2); theoretical 3200+4000+2400 = 9600; rolling 3000+3200+4000 = 10200 over
 * laps 1-2. Speed of point i in lap k is 15 + 5k + i m/s.
 */
public final class SessionFixture {

	/**
	 * Start time of the first lap; laps follow on with no gap, so lap 2 starts at lap 1's last
	 * point, T0 + 11800.
	 */
	static final long T0 = 1262347200000L;
	static final int[][] GAPS = {{1000, 1200, 1000}, {800, 1000, 1100}, {1100, 1100, 800}};
	static final int POINTS = 12;

	/** A progress listener that ignores progress and never cancels. */
	static final ProgressListener QUIET = new ProgressListener() {
		public void setMaxValue(int max) {
		}

		public void incrementProgress() {
		}

		// Never cancelling lets every export run through all of its work.
		public boolean isCancelled() {
			return false;
		}
	};

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Each call builds a new helper and connection, and the caller must close it.
	 */
	static SQLiteDatabase db() {
		return new TrackmasterDatabase(context()).getWritableDatabase();
	}

	static float speed(int lap, int i) {
		// lap is zero-based here, so speed(0, 0) is 20 m/s and speed(2, 11), the session's
		// highest, is 41.
		return 15 + 5 * (lap + 1) + i;
	}

	/** Stores a three-lap session and returns its id. */
	static long store(String name) {
		SQLiteDatabase db = db();
		Session session = new Session(name, T0, "Lapping");
		session.setNotes("Dry line");
		session.setWeather("Sunny");
		session.setWind("5 mph");
		session.setHumidity("40%");
		session.setTemp(20);
		session.insert(db);
		// t is not reset per lap: a lap's point 0 reuses the time of the previous lap's last
		// point, so each lap time is just the sum of its own gaps.
		long t = T0;
		for (int k = 0; k < GAPS.length; k++) {
			Lap lap = session.addLap(t, db);
			for (int i = 0; i < POINTS; i++) {
				if (i > 0) {
					// Point i takes the gap of the segment it ends: points 1-4 use index 0, 5-8
					// index 1 and 9-11 index 2, which gives lap 1 4×1000, 4×1200 and 3×1000 ms.
					t += GAPS[k][i <= 4 ? 0 : i <= 8 ? 1 : 2];
				}
				int split = i == 0 ? 1 : i == 4 ? 2 : i == 8 ? 3 : -1;
				// The two acceleration values cycle through -0.2, 0.05, 0.3 every 3 points and
				// -0.5, -0.2, 0.1, 0.4 every 4 points; point 8 pairs 0.3 with -0.5, the largest
				// combination.
				lap.addData(100 + i, 10 * i, 51.0 + i * 0.0002, -1.0 + i * 0.0003, speed(k, i),
						(i % 3) * 0.25f - 0.2f, (i % 4) * 0.3f - 0.5f, split, t, db);
			}
		}
		db.close();
		return session.getId();
	}

	static Session load(long id) {
		SQLiteDatabase db = db();
		Session session = Session.getSessionById(id, db);
		db.close();
		return session;
	}

	static long count(String table, String where, String... args) {
		SQLiteDatabase db = db();
		// A null where counts every row of the table.
		long n = android.database.DatabaseUtils.queryNumEntries(db, table, where, args);
		db.close();
		return n;
	}

	static Intent intent(String action, long sessionId) {
		return new Intent("com.quamenix.apps.mobile.android.Trackmaster." + action)
				.putExtra("com.quamenix.apps.mobile.android.Trackmaster.session_id", sessionId);
	}

	/** Starts the activity that the manifest resolves the intent to. */
	static <T extends Activity> T start(Intent intent) throws Exception {
		return SessionFixture.<T>controller(intent).get();
	}

	static <T extends Activity> ActivityController<T> controller(Intent intent) throws Exception {
		// Resolving through the package manager applies the manifest's intent filters, so an
		// intent that matches nothing makes resolveActivity return null and this line fail.
		String name = context().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(name);
		// setup() takes the activity through create, start, resume and visible, so views are laid
		// out before tests touch them.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The intent the activity started last, or null. */
	static Intent started(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so two calls give two different
		// intents; peekNextStartedActivity looks without consuming.
		return shadowOf(activity).getNextStartedActivity();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Dialog click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// Idling lets whatever the click posted to the main looper run before the caller checks
		// the result.
		idle();
		return dialog;
	}

	/** Runs the main looper while background work goes on, until done or 20 s. */
	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// 400 passes of 50 ms give the 20 s limit, and the check runs right after each idle so a
		// result posted by background work is seen on the same pass.
		for (int i = 0; i < 400; i++) {
			idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
