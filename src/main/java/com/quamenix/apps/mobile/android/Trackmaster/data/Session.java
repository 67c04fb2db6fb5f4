/*
 * Extends ArrayList of laps and mirrors one "session" row. load fills the fields from a cursor
 * laid out as COLUMNS, insert and update write getContentValues, and delete cascades through the
 * data and lap rows. The static query builds sessions with full or shallow laps, and reload does
 * the same for an existing object. currentLapIndex is plain state: navigation, addLap and
 * deleteLap move it, and reload clamps it. The statistics walk only the laps loaded in memory.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.quamenix.apps.mobile.android.Trackmaster.database.DatabaseObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * A session is the list of its laps plus its own row in the "session" table. Lap numbers run 1..n
 * in list order. A shallow session holds its laps without their points. The vehicle and setup are
 * stored as vehicle_id and setup_id, where -1 means none. One lap is the current lap, which the
 * logger adds points to and the analysis screens show.
 */
public class Session extends ArrayList<Lap> implements DatabaseObject {

	/**
	 * load reads these by position, so the order here must match its getX indexes.
	 */
	private static final String[] COLUMNS = {"_id", "vehicle_id", "setup_id", "name", "notes",
		"time", "type", "weather", "temp", "humidity", "wind"};

	/**
	 * 0 until insert succeeds or a row is loaded; every where clause selects by it.
	 */
	private long id;
	private String name;
	private String notes = "";
	private long time;
	private String type;
	private String weather;
	/** Degrees Celsius; 25 is the column default. */
	private int temp = 25;
	private String humidity;
	private String wind;
	private Vehicle vehicle;
	private Setup setup;
	/**
	 * Meaningful only when there is at least one lap; with no laps, the lap getters throw from
	 * ArrayList.get.
	 */
	private int currentLapIndex = 0;

	/**
	 * The name is the recording date, e.g. "2024-01-31 14:25".
	 */
	public Session(long time, String type) {
		// The date is shown in the device's default zone, since the short date format sets none.
		this(FormatUtil.getShortDateFormat().format(new Date(time)), time, type);
	}

	/**
	 * time stays 0 and type stays null until they are set or loaded.
	 */
	public Session(String name) {
		this.name = name;
	}

	public Session(String name, long time, String type) {
		this.name = name;
		this.time = time;
		this.type = type;
	}

	@Override
	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getWeather() {
		return weather;
	}

	public void setWeather(String weather) {
		this.weather = weather;
	}

	public int getTemp() {
		return temp;
	}

	public void setTemp(int temp) {
		this.temp = temp;
	}

	public String getHumidity() {
		return humidity;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public String getWind() {
		return wind;
	}

	public void setWind(String wind) {
		this.wind = wind;
	}

	public Vehicle getVehicle() {
		return vehicle;
	}

	public void setVehicle(Vehicle vehicle) {
		this.vehicle = vehicle;
	}

	public Setup getSetup() {
		return setup;
	}

	public void setSetup(Setup setup) {
		this.setup = setup;
	}

	private ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("vehicle_id", vehicle == null ? -1 : vehicle.getId());
		values.put("setup_id", setup == null ? -1 : setup.getId());
		values.put("name", name);
		values.put("notes", notes);
		values.put("time", time);
		values.put("type", type);
		values.put("weather", weather);
		values.put("temp", temp);
		values.put("humidity", humidity);
		values.put("wind", wind);
		return values;
	}

	@Override
	public boolean insert(SQLiteDatabase db) {
		// Only the session row is written here; laps get their rows separately, e.g. through
		// addLap, which needs this id first.
		long rowId = db.insert("session", null, getContentValues());
		if (rowId == -1) {
			return false;
		}
		id = rowId;
		return true;
	}

	@Override
	public boolean update(SQLiteDatabase db) {
		// True only when exactly one row matched, so a session that was never inserted, with id 0,
		// gets false.
		return db.update("session", getContentValues(), "_id=?", new String[] {Long.toString(id)}) == 1;
	}

	/**
	 * Removes the session row with all its laps and their points, whether or not they are loaded.
	 */
	@Override
	public boolean delete(SQLiteDatabase db) {
		String[] args = {Long.toString(id)};
		// Data rows go first because their subselect finds them through the lap rows deleted next;
		// the laps in memory stay in the list.
		db.delete("data", "lap_id in (select _id from lap where session_id=?)", args);
		db.delete("lap", "session_id=?", args);
		return db.delete("session", "_id=?", args) > 0;
	}

	/**
	 * Rereads the row and the laps with their points. The current lap index is kept, moved back
	 * onto the last lap if laps were removed.
	 */
	@Override
	public void refresh(SQLiteDatabase db) {
		reload(db, true);
	}

	/**
	 * Like refresh, but the laps come without their points.
	 */
	public void refreshShallow(SQLiteDatabase db) {
		reload(db, false);
	}

	private void reload(SQLiteDatabase db, boolean full) {
		Cursor cursor = db.query("session", COLUMNS, "_id=?", new String[] {Long.toString(id)}, null, null, null);
		// When no row has this id, the fields keep their values, but the lap list is still
		// replaced.
		if (cursor.moveToFirst()) {
			load(cursor, db);
		}
		cursor.close();

		clear();
		addAll(full ? Lap.getLapsBySession(id, db) : Lap.getLapsBySessionShallow(id, db));
		// For example, current index 4 and a reload that finds 3 laps gives index 2; with no laps
		// the index becomes 0.
		if (currentLapIndex >= size()) {
			currentLapIndex = Math.max(0, size() - 1);
		}
	}

	/**
	 * Reads the row under the cursor, whose columns are COLUMNS, and loads the linked vehicle and
	 * setup; an id of -1, or of a row that is gone, leaves them null.
	 */
	private void load(Cursor c, SQLiteDatabase db) {
		id = c.getLong(0);
		long vehicleId = c.getLong(1);
		long setupId = c.getLong(2);
		name = c.getString(3);
		notes = c.getString(4);
		time = c.getLong(5);
		type = c.getString(6);
		weather = c.getString(7);
		temp = c.getInt(8);
		humidity = c.getString(9);
		wind = c.getString(10);
		// An id of -1 skips the lookup; any other id is looked up, and the lookup returns null for
		// a missing row.
		vehicle = vehicleId == -1 ? null : Vehicle.getVehicleById(vehicleId, db);
		setup = setupId == -1 ? null : Setup.getSetupById(setupId, db);
	}

	public int getCurrentLapIndex() {
		return currentLapIndex;
	}

	public void setCurrentLapIndex(int currentLapIndex) {
		this.currentLapIndex = currentLapIndex;
	}

	public Lap getCurrentLap() {
		return get(currentLapIndex);
	}

	/**
	 * The lap before the current one, or null when the current lap is the first.
	 */
	public Lap getPreviousLap() {
		return currentLapIndex > 0 ? get(currentLapIndex - 1) : null;
	}

	public Lap getFirstLap() {
		return get(0);
	}

	public Lap getLastLap() {
		return get(size() - 1);
	}

	public boolean isLastLap() {
		return currentLapIndex == size() - 1;
	}

	/**
	 * Makes the next lap current, from the last lap back to the first, and returns it.
	 */
	public Lap nextLap() {
		// With 3 laps, index 2 wraps to 0; there must be at least one lap, since % by zero throws.
		currentLapIndex = (currentLapIndex + 1) % size();
		return getCurrentLap();
	}

	/**
	 * Makes the previous lap current, from the first lap round to the last, and returns it.
	 */
	public Lap prevLap() {
		// Adding size() keeps the operand non-negative, since Java's % keeps the sign: index 0 of
		// 3 laps gives (0 - 1 + 3) % 3 = 2.
		currentLapIndex = (currentLapIndex - 1 + size()) % size();
		return getCurrentLap();
	}

	/**
	 * Stores a new lap numbered after the existing ones and makes it the current lap.
	 */
	public Lap addLap(long time, SQLiteDatabase db) {
		// The number is size() + 1 taken before add, e.g. 4 for a session with 3 laps; the row is
		// inserted before the lap joins the list.
		Lap lap = new Lap(id, size() + 1, time);
		lap.insert(db);
		add(lap);
		currentLapIndex = size() - 1;
		return lap;
	}

	/**
	 * Removes the lap at index with its points and renumbers the laps after it, so lap_no stays
	 * index + 1. The current lap stays the same lap where it still exists. Only lap_no is
	 * rewritten, so notes of shallow laps are not touched.
	 */
	public boolean deleteLap(int index, SQLiteDatabase db) {
		// The lap leaves the list even when its row delete reports false.
		boolean deleted = remove(index).delete(db);
		for (int i = index; i < size(); i++) {
			Lap lap = get(i);
			lap.setLapNo(i + 1);
			ContentValues values = new ContentValues();
			values.put("lap_no", i + 1);
			db.update("lap", values, "_id=?", new String[] {Long.toString(lap.getId())});
		}
		// With 5 laps and current index 3: deleting index 1 moves the index to 2, still the same
		// lap; deleting index 4 keeps 3; deleting index 3 keeps 3, which is now the former fifth
		// lap; deleting the current last lap moves back one.
		if (index < currentLapIndex || currentLapIndex >= size()) {
			currentLapIndex = Math.max(0, currentLapIndex - 1);
		}
		return deleted;
	}

	/**
	 * Index of the fastest lap among those with at least two points, or -1 if there is none.
	 */
	public int getBestLapIndex() {
		int best = -1;
		for (int i = 0; i < size(); i++) {
			// The strict < keeps the earlier lap when two times tie.
			if (get(i).size() > 1 && (best == -1 || get(i).getLapTime() < get(best).getLapTime())) {
				best = i;
			}
		}
		return best;
	}

	/**
	 * The fastest lap time, or 0 when no lap has two points.
	 */
	public long getBestLapTime() {
		int best = getBestLapIndex();
		return best == -1 ? 0 : get(best).getLapTime();
	}

	/**
	 * The slowest lap time, or 0 when no lap has two points.
	 */
	public long getSlowestLapTime() {
		// Starting at 0 lets 0 stand for no lap with two points.
		long slowest = 0;
		for (Lap lap : this) {
			if (lap.size() > 1 && lap.getLapTime() > slowest) {
				slowest = lap.getLapTime();
			}
		}
		return slowest;
	}

	public float getOverallTopSpeed() {
		// Stays 0 when there are no laps.
		float top = 0;
		for (Lap lap : this) {
			top = Math.max(top, lap.getTopSpeed());
		}
		return top;
	}

	/**
	 * The per-lap lists below skip laps without points, so they stay aligned with each other.
	 */
	public ArrayList<Number> getTopSpeeds() {
		// Laps with a single point are included here, although getBestLapIndex skips them because
		// it needs two.
		ArrayList<Number> speeds = new ArrayList<Number>();
		for (Lap lap : this) {
			if (lap.size() > 0) {
				speeds.add(lap.getTopSpeed());
			}
		}
		return speeds;
	}

	public ArrayList<Number> getAverageSpeeds() {
		ArrayList<Number> speeds = new ArrayList<Number>();
		for (Lap lap : this) {
			if (lap.size() > 0) {
				speeds.add(lap.getAverageSpeed());
			}
		}
		return speeds;
	}

	public ArrayList<Number> getLapTimes() {
		ArrayList<Number> times = new ArrayList<Number>();
		for (Lap lap : this) {
			if (lap.size() > 0) {
				times.add(lap.getLapTime());
			}
		}
		return times;
	}

	/**
	 * Number of loaded points over all laps, so 0 for a shallow session.
	 */
	public int getDataCount() {
		int count = 0;
		for (Lap lap : this) {
			count += lap.size();
		}
		return count;
	}

	/**
	 * Needs laps with their points; the first lap sets the number of splits.
	 */
	public BestRollingLap getBestRollingLap() {
		return new BestRollingLap(this);
	}

	public BestTheoreticalLap getBestTheoreticalLap() {
		return new BestTheoreticalLap(this);
	}

	private static ArrayList<Session> query(SQLiteDatabase db, String selection, String[] args, boolean full) {
		// Rows come in ascending _id order, which getAllSessionsShallow keeps.
		Cursor cursor = db.query("session", COLUMNS, selection, args, null, null, "_id");
		ArrayList<Session> sessions = new ArrayList<Session>();
		while (cursor.moveToNext()) {
			// load overwrites the name given here along with every other column; laps are added in
			// the order the lap query returns them, and currentLapIndex starts at 0.
			Session session = new Session(cursor.getString(3));
			session.load(cursor, db);
			session.addAll(full ? Lap.getLapsBySession(session.id, db) : Lap.getLapsBySessionShallow(session.id, db));
			sessions.add(session);
		}
		cursor.close();
		return sessions;
	}

	/**
	 * Loads the session with its laps and their points. Returns null when no row has this id.
	 */
	public static Session getSessionById(long id, SQLiteDatabase db) {
		ArrayList<Session> sessions = query(db, "_id=?", new String[] {Long.toString(id)}, true);
		return sessions.isEmpty() ? null : sessions.get(0);
	}

	/**
	 * Loads the session with its laps but without their points. Returns null when no row has
	 * this id.
	 */
	public static Session getSessionByIdShallow(long id, SQLiteDatabase db) {
		ArrayList<Session> sessions = query(db, "_id=?", new String[] {Long.toString(id)}, false);
		return sessions.isEmpty() ? null : sessions.get(0);
	}

	public static ArrayList<Session> getAllSessionsShallow(SQLiteDatabase db) {
		return query(db, null, null, false);
	}

	public static int getAllSessionsCount(SQLiteDatabase db) {
		// queryNumEntries returns a long, which is narrowed to int here.
		return (int) DatabaseUtils.queryNumEntries(db, "session");
	}
}
