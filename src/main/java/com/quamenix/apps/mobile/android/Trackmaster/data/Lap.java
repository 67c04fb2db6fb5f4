/*
 * Holds one lap as an in-memory list of Data points, stores it in the SQLite "lap" and "data"
 * tables, and derives lap statistics from the points. The database id comes from insert, and
 * delete, update, refresh and every addData all key on that id. A lap built without an id
 * therefore needs insert before points are added, or the points are stored under lap id 0. The
 * static loaders build laps from query rows either with their points or shallow. getSplits cuts
 * the points at split markers into Split summaries, and the speed, distance and time helpers read
 * only the in-memory list.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.quamenix.apps.mobile.android.Trackmaster.coord.TrigUtil;
import com.quamenix.apps.mobile.android.Trackmaster.database.DatabaseObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Lap extends ArrayList<Data> implements DatabaseObject, ILap {
    /**
     * Row id in the lap table; it stays 0 after the three-argument constructor until insert
     * assigns one.
     */
    private int id;
    private int lapNo = -1;
    private String notes = "";
    private long time = -1;
    private long sessionId = -1;

    public Lap(int id, long sessionId, int lapNo, long time) {
        super();
        this.id = id;
        this.sessionId = sessionId;
        this.lapNo = lapNo;
        this.time = time;
    }

    public Lap(int id, long sessionId, int lapNo, long time, String notes) {
        super();
        this.id = id;
        this.sessionId = sessionId;
        this.lapNo = lapNo;
        this.time = time;
        this.notes = notes;
    }

    /**
     * For a lap not yet stored: notes stay empty and id stays 0 until insert.
     */
    public Lap(long sessionId, int lapNo, long time) {
        super();
        this.sessionId = sessionId;
        this.lapNo = lapNo;
        this.time = time;
    }

    public String getLapName() {
        return Integer.toString(getLapNo());
    }

    public int getLapNo() {
        return lapNo;
    }

    public void setLapNo(int lapNo) {
        this.lapNo = lapNo;
    }

    public long getTime() {
        return time;
    }

    public long getId() {
        return id;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * The lap's data rows are removed before its lap row. The result reflects only the lap row,
     * and the in-memory points are left in place.
     */
    public boolean delete(SQLiteDatabase db) {
        db.delete("data", "lap_id=" + id, null);
        int numDeleted = db.delete("lap", "_id=" + id, null);
        return (numDeleted > 0);
    }

    public boolean insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("lap_no", lapNo);
        values.put("notes", notes);
        values.put("session_id", sessionId);
        values.put("time", time);

        boolean result = false;
        // db.insert returns the new row id, or -1 on failure. On failure the id keeps its previous
        // value.
        int row_id = (int) db.insert("lap", null, values);
        if (row_id != -1) {
            result = true;
            this.id = row_id;
        }

        return result;
    }

    public boolean update(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("lap_no", lapNo);
        values.put("notes", notes);
        values.put("session_id", sessionId);
        values.put("time", time);

        // Success means exactly one row matched; zero means the lap was never inserted or has been
        // removed.
        int numUpdated = db.update("lap", values, "_id=" + id, null);
        return (numUpdated == 1);
    }

    /**
     * Reloads the number and notes and replaces the in-memory points with the stored ones; session
     * id and time are not reloaded. If no row matches, the lap is left unchanged.
     */
    public void refresh(SQLiteDatabase db) {
        Cursor cursor = db.query("lap",
                                       new String[] {"lap_no",
                                                     "notes"},
                                       "_id=" + id, null, null, null, "lap_no");

        if (cursor != null && cursor.moveToFirst()) {
            this.lapNo = cursor.getInt(0);
            this.notes = cursor.getString(1);

            this.clear();
            this.addAll(Data.getDataByLap(id, db));
        }

        cursor.close();
    }

    /**
     * Each addData variant stores the point under this lap's current id and then appends it.
     * Points must arrive in time order, because getLapTime, getDataAfter and getSplits read the
     * list by position.
     */
    public void addData(double altitude,
                        float bearing,
                        GeoPoint location,
                        float speed,
                        float accel,
                        float lateralAccel,
                        int split,
                        long time,
                        SQLiteDatabase db){
        Data data = new Data(id, altitude, bearing, location, speed, accel, lateralAccel, split, time);
        data.insert(db);
        this.add(data);
    }

    public void addData(double altitude,
                        float bearing,
                        double lat,
                        double lon,
                        float speed,
                        float accel,
                        float lateralAccel,
                        int split,
                        long time,
                        SQLiteDatabase db){
        Data data = new Data(id, altitude, bearing, lat, lon, speed, accel, lateralAccel, split, time);
        data.insert(db);
        this.add(data);
    }

    public void addData(Data data, SQLiteDatabase db) {
        // Reassigns the point to this lap before inserting it, so a Data built for another lap is
        // stored here.
        data.setLapId(id);
        data.insert(db);
        this.add(data);
    }

    /**
     * Every lap row, ordered by id and positioned on the first row when there is one; the caller
     * must close the cursor.
     */
    public static Cursor getLapCursor(SQLiteDatabase db) throws SQLException {
        Cursor cursor = db.query("lap",
                                    new String[] { "_id",
                                                   "session_id",
                                                   "lap_no",
                                                   "time",
                                                   "notes"},
                                    null, null, null, null, "_id");

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Loads one lap with its notes and all its points, or returns null when no row has this id.
     */
    public static Lap getLapById(int id, SQLiteDatabase db) throws SQLException {
        Cursor cursor = db.query("lap",
                                       new String[] {"_id",
                                                     "session_id",
                                                     "lap_no",
                                                     "time",
                                                     "notes"},
                                       "_id=" + id, null, null, null, "lap_no");
        Lap lap = null;

        if (cursor != null && cursor.moveToFirst()) {
            lap = new Lap(cursor.getInt(0),
                          cursor.getLong(1),
                          cursor.getInt(2),
                          cursor.getLong(3),
                          cursor.getString(4));
            lap.addAll(Data.getDataByLap(id, db));
        }

        cursor.close();
        return lap;
    }

    /**
     * Shallow loader: the session's laps ordered by lap number, with no notes and no points, so
     * the statistics methods see an empty list on them.
     */
    public static List<Lap> getLapsBySessionShallow(long sessionId, SQLiteDatabase db) throws SQLException {
        Cursor cursor = db.query("lap",
                                    new String[] { "_id",
                                                   "session_id",
                                                   "lap_no",
                                                   "time",
                                                   "notes"},
                                    "session_id=" + sessionId, null, null, null, "lap_no");
        ArrayList<Lap> laps = new ArrayList<Lap>();

        while (cursor.moveToNext()) {
            Lap lap = new Lap(cursor.getInt(0),
                    cursor.getLong(1),
                    cursor.getInt(2),
                    cursor.getLong(3));
            laps.add(lap);
        }

        cursor.close();
        return laps;
    }

    /**
     * Full loader: runs one extra data query per lap to fill in its points.
     */
    public static List<Lap> getLapsBySession(long sessionId, SQLiteDatabase db) throws SQLException {
        Cursor cursor = db.query("lap",
                                    new String[] { "_id",
                                                   "session_id",
                                                   "lap_no",
                                                   "time",
                                                   "notes"},
                                    "session_id=" + sessionId, null, null, null, "lap_no");
        ArrayList<Lap> laps = new ArrayList<Lap>();

        while (cursor.moveToNext()) {
            Lap lap = new Lap(cursor.getInt(0),
                              cursor.getLong(1),
                              cursor.getInt(2),
                              cursor.getLong(3),
                              cursor.getString(4));
            lap.addAll(Data.getDataByLap(lap.getId(), db));
            laps.add(lap);
        }

        cursor.close();
        return laps;
    }

    /**
     * index is zero-based while lap_no is stored one-based, so index 0 finds lap_no 1. The lap
     * returned has notes but no points, and only the first matching row is used.
     */
    public static Lap getLapBySessionAndIndex(long sessionId, int index, SQLiteDatabase db) throws SQLException {
        Cursor cursor = db.query("lap",
                new String[] { "_id",
                        "session_id",
                        "lap_no",
                        "time",
                        "notes"},
                "session_id=" + sessionId + " and lap_no=" + (index + 1),
                        null, null, null, null);

        if (cursor.moveToNext()) {
            Lap lap = new Lap(cursor.getInt(0),
                    cursor.getLong(1),
                    cursor.getInt(2),
                    cursor.getLong(3),
                    cursor.getString(4));
            cursor.close();
            return lap;
        }

        cursor.close();
        return null;
    }

    /**
     * Time from the first point to the last one. A single point gives 0, and an empty lap throws
     * IndexOutOfBoundsException.
     */
    public long getLapTime() {
        Data lastData = this.get(this.size() - 1);
        Data firstData = this.get(0);
        return lastData.getTime() - firstData.getTime();
    }

    public Data getFirstDataPoint() {
        return this.get(0);
    }

    public Data getLastDataPoint() {
        return this.get(this.size() - 1);
    }

    /**
     * The split markers, meaning points with a positive split id, in list order.
     */
    public ArrayList<Data> getSplitDataPoints() {
        ArrayList<Data> splitData = new ArrayList<Data>();

        for (int i = 0; i < this.size(); i++) {
            Data thisData = this.get(i);
            if (thisData.getSplitId() > 0) {
                splitData.add(thisData);
            }
        }

        return splitData;
    }

    /**
     * Walks back from the end and stops at the first point that is not later than dataPoint, so
     * results come newest first and rely on time order. Index 0 is never visited. Example: with
     * times 10, 20, 30, 40 and dataPoint at 20, the result is [40, 30].
     */
    public ArrayList<Data> getDataAfter(Data dataPoint) {
        ArrayList<Data> results = new ArrayList<Data>();

        for (int i = this.size() - 1; i > 0; i--) {
            Data curPoint = this.get(i);
            if (curPoint.getTime() > dataPoint.getTime()) {
                results.add(curPoint);
            }
            else{
                break;
            }
        }

        return results;
    }

    /**
     * Deletes each later point from the database and from the list, and returns them newest first.
     */
    public ArrayList<Data> removeDataAfter(Data dataPoint, SQLiteDatabase db) {
        ArrayList<Data> results = getDataAfter(dataPoint);
        Iterator<Data> iter = results.iterator();

        while (iter.hasNext()) {
            Data data = iter.next();
            data.delete(db);
            this.remove(data);
        }

        return results;
    }

    /**
     * Hands the nearest-point search to TrigUtil.isInRangeOfCurve, using this lap's points as the
     * curve.
     */
    public Data closestData(GeoPoint point, double tolerance) {
        return TrigUtil.isInRangeOfCurve(point, this, tolerance);
    }

    /**
     * A marker closes the current segment and opens the next one, so the split times add up to
     * the lap time. A marker arriving while the segment is still empty opens a segment, and a
     * lap ending on a marker gets no empty split after it. Example: A, B, M1, C, D gives splits
     * [A, B, M1] and [M1, C, D].
     */
    public ArrayList<Split> getSplits() {
        ArrayList<Split> splits = new ArrayList<Split>();
        ArrayList<Data> currentSegment = new ArrayList<Data>();

        // Build the segments for each pair of markers
        for (int i = 0; i < this.size(); i++) {
            Data thisData = this.get(i);

            // A marker closes a segment only when the segment already holds points; after a close
            // the segment always holds the marker.
            if (thisData.getSplitId() > 0 && currentSegment.size() > 0) {
                // A failure while building one split is printed and skipped. Because the segment
                // is not reset in that case, its points carry over into the next split.
                try {
                    // This is the last point of the segment, add it
                    currentSegment.add(thisData);

                    // Calculate the segment values
                    int splitNo = splits.size() + 1;
                    Split split = getSplitFromSegment(splitNo, currentSegment);

                    // Add it to split list
                    splits.add(split);

                    currentSegment.clear();
                    currentSegment.add(thisData);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                currentSegment.add(thisData);
            }

        }

        // If there is a segment pending beyond its opening marker, add it to the split list
        if (currentSegment.size() > 1) {
            // Example: A, M1, B, C, M2 builds [A, M1] and [M1, B, C, M2] in the loop. The pending
            // segment then holds only M2 and is skipped here.
            int splitNo = splits.size() + 1;
            Split split = getSplitFromSegment(splitNo, currentSegment);
            splits.add(split);
        }

        // By this point, if there is only 1 split then we can clear the
        // list since there is only the final summary point and no split points,
        // so we don't have anything useful.
        if (splits.size() == 1) {
            // Example: A, B, C with no marker yield one split covering the whole lap, which is
            // dropped, so the caller gets an empty list.
            splits.clear();
        }

        return splits;
    }

    /**
     * splitTime runs from the segment's first point to its last. totalTime runs from the lap's
     * first point to the segment's end. Example: lap start 0 and segment 40..70 give 30 and 70.
     * Exit speed is the last point's speed.
     */
    private Split getSplitFromSegment(int splitNo, ArrayList<Data> segment) {
        float segmentTopSpeed = calculateSegmentTopSpeed(segment);
        float segmentAverageSpeed = calculateSegmentAverageSpeed(segment);
        float segmentDistance = calculateSegmentDistance(segment);

        Data firstPoint = segment.get(0);
        Data lastPoint = segment.get(segment.size() - 1);

        long splitTime = lastPoint.getTime() - firstPoint.getTime();
        long totalTime = lastPoint.getTime() - this.get(0).getTime();

        return new Split(Integer.toString(splitNo), splitNo, firstPoint.getLocation(),
                lastPoint.getLocation(), splitTime, totalTime, lastPoint.getSpeed(), segmentAverageSpeed,
                segmentTopSpeed, segmentDistance);
    }

    /**
     * Starts at 0, so a segment with no positive speed reports 0.
     */
    private float calculateSegmentTopSpeed(ArrayList<Data> segment) {
        Iterator<Data> iter = segment.iterator();
        float topSpeed = 0.0f;
        // Find the top speed
        while (iter.hasNext()) {
            Data nextPoint = iter.next();
            float nextSpeed = nextPoint.getSpeed();
            if (nextSpeed > topSpeed) {
                topSpeed = nextSpeed;
            }
        }

        return topSpeed;
    }

    /**
     * Plain mean of the point speeds, not weighted by the time between points.
     */
    private float calculateSegmentAverageSpeed(ArrayList<Data> segment) {
        Iterator<Data> iter = segment.iterator();
        float totalSpeed = 0.0f;
        while (iter.hasNext()) {
            Data nextPoint = iter.next();
            float nextSpeed = nextPoint.getSpeed();
            totalSpeed += nextSpeed;
        }

        return totalSpeed / segment.size();
    }

    /**
     * Sums TrigUtil.computeDistance over consecutive pairs and passes altitude too. getDistance
     * uses Location.distanceBetween on latitude and longitude only, so the two totals can differ
     * for the same points.
     */
    private float calculateSegmentDistance(ArrayList<Data> segment) {
        double totalDistance = 0;

        for (int i = 1; i < segment.size(); i++) {
            double curDistance = TrigUtil.computeDistance(segment.get(i-1).getLatitude(), segment.get(i-1).getLongitude(), segment.get(i-1).getAltitude(),
                    segment.get(i).getLatitude(), segment.get(i).getLongitude(), segment.get(i).getAltitude());
            totalDistance += curDistance;
        }

        return (float) totalDistance;
    }

    /**
     * Unweighted mean over all points; an empty lap gives NaN because of the float 0/0.
     */
    public float getAverageSpeed() {

        float totalSpeed = 0.0f;
        Iterator<Data> iter = this.iterator();
        while (iter.hasNext()) {
            Data nextPoint = iter.next();
            float nextSpeed = nextPoint.getSpeed();
            totalSpeed += nextSpeed;
        }

        return totalSpeed	 / this.size();
    }

    public float getTopSpeed() {
        float topSpeed = 0;

        Iterator<Data> iter = this.iterator();
        while (iter.hasNext()) {
            Data nextPoint = iter.next();
            float nextSpeed = nextPoint.getSpeed();
            if (nextSpeed > topSpeed) {
                topSpeed = nextSpeed;
            }
        }

        return topSpeed;
    }

    /**
     * Clamps n to the size, keeping order. Example with 5 points: n 8 returns all 5, n 2 returns
     * the last two, and a negative n returns an empty list.
     */
    public ArrayList<Data> getLastNData(int n) {
        int count = n > this.size() ? this.size() : n;
        ArrayList<Data> nList = new ArrayList<Data>();

        for (int i = this.size() - count; i < this.size(); i++) {
            nList.add(this.get(i));
        }

        return nList;
    }

    /**
     * Location.distanceBetween writes metres into distance[0]. The first point only seeds
     * lastData, so fewer than two points give 0.
     */
    public float getDistance() {
        float result = 0.0f;
        Data lastData = null;
        float[] distance = new float[3];

        Iterator<Data> iter = this.iterator();
        while (iter.hasNext()) {
            Data thisData = iter.next();

            if (lastData == null) {
                lastData = thisData;
                continue;
            }

            Location.distanceBetween(lastData.getLatitude(), lastData.getLongitude(),
                                     thisData.getLatitude(), thisData.getLongitude(),
                                     distance);

            result += distance[0];
            lastData = thisData;
        }

        return result;
    }
}
