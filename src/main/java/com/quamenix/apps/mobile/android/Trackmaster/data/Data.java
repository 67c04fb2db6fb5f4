/*
 * Represents one recorded sample of a lap: position, altitude, bearing, speed, longitudinal and
 * lateral acceleration, split and time. It reads and writes the sample as a row of the data table
 * through SQLiteDatabase. Coordinates are kept both as latitude/longitude doubles and as a
 * GeoPoint in microdegrees, and every constructor builds the GeoPoint from the doubles. insert
 * sets id from the new row, and update and delete then find that row by id. The static readers
 * build objects from cursor columns in a fixed order that matches the constructor's parameters.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.maps.GeoPoint;
import com.quamenix.apps.mobile.android.Trackmaster.database.DatabaseObject;

import java.util.ArrayList;
import java.util.List;

public class Data implements DatabaseObject  {
	/**
	 * Zero until insert succeeds, unless a constructor is given it; delete and update match rows
	 * by this value.
	 */
	private long id;
	private long lapId;
	private long time;
	
	private double altitude;
	private float bearing;
	
	private double latitude;
	private double longitude;
	
	private float speed;
	private float accel;
	private float lateralAccel;
	
	/**
	 * Every constructor assigns this field, so the -1 default never survives construction.
	 */
	private int  splitId = -1;

	private GeoPoint location;

	public Data(long lapId, double altitude, float bearing,
			double latitude, double longitude,
			float speed, float accel, float lateralAccel, 
			int splitId, long time)
	{
		this.lapId = lapId;
		this.altitude = altitude;
		this.bearing = bearing; 
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = speed;
		this.time = time;
		this.accel = accel;
		this.lateralAccel = lateralAccel;
		this.splitId = splitId;
		
		// Truncates to whole microdegrees: 37.4219999 becomes 37421999.
		location = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
	}

	/**
	 * Takes the position as a GeoPoint, for callers that already hold one.
	 */
	public Data(long lapId, double altitude, float bearing, 
			GeoPoint position, float speed, float accel, float lateralAccel, 
			int splitId, long time)
	{
		this.lapId = lapId;
		this.altitude = altitude;
		this.bearing = bearing; 
		// Converts microdegrees back to degrees; location is then rebuilt from these doubles
		// rather than reusing position.
		this.latitude = position.getLatitudeE6() / 1E6;
		this.longitude = position.getLongitudeE6() / 1E6;
		this.speed = speed;
		this.time = time;
		this.accel = accel;
		this.lateralAccel = lateralAccel;
		this.splitId = splitId;

		location = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
	}
	
	/**
	 * The static readers use this constructor, with id taken from the stored row.
	 */
	public Data(long id, long lapId, double altitude, float bearing,
			double latitude, double longitude, float speed, float accel, float lateralAccel, 
			int splitId, long time)
	{		
		this.id = id;
		this.lapId = lapId;
		this.altitude = altitude;
		this.bearing = bearing; 
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = speed;
		this.time = time;
		this.accel = accel;
		this.lateralAccel = lateralAccel;
		this.splitId = splitId;
		
		location = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
	}

	public Data(long id, long lapId, double altitude, float bearing, 
			GeoPoint position, float speed, float accel, float lateralAccel,
			int splitId, long time)
	{		
		this.id = id;
		this.lapId = lapId;
		this.altitude = altitude;
		this.bearing = bearing; 
		this.latitude = position.getLatitudeE6() / 1E6;
		this.longitude = position.getLongitudeE6() / 1E6;
		this.speed = speed;
		this.time = time;
		this.accel = accel;
		this.lateralAccel = lateralAccel;
		this.splitId = splitId;
		
		location = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
	}

	public long getLapId() {
		return lapId;
	}

	public void setLapId(long lapId) {
		this.lapId = lapId;
	}

	public float getAccel() {
		return accel;
	}

	public void setAccel(float accel) {
		this.accel = accel;
	}

	public float getLateralAccel() {
		return lateralAccel;
	}

	public void setLateralAccel(float lateralAccel) {
		this.lateralAccel = lateralAccel;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public double getLatitude() {
		return latitude;
	}

	/**
	 * Setting latitude, longitude or location changes only that field; the other fields are not
	 * updated to match, and the database stores latitude and longitude, not location.
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public GeoPoint getLocation() {
		return location;
	}

	public void setLocation(GeoPoint location) {
		this.location = location;
	}

	public int getSplitId() {
		return splitId;
	}

	public void setSplitId(int splitId) {
		this.splitId = splitId;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public boolean delete(SQLiteDatabase db) {
		// Returns true if any row matched the id.
		int rows = db.delete("data", "_id=" + id, null);
		
		return rows > 0;
	}

	@Override
	public boolean insert(SQLiteDatabase db) {
		// Column names here must match the ones getDataById and getDataByLap read; the database
		// assigns _id.
		ContentValues initialValues = new ContentValues();
		initialValues.put("lap_id", lapId);
		initialValues.put("altitude", altitude);
		initialValues.put("bearing", bearing);
		initialValues.put("latitude", latitude);
		initialValues.put("longitude", longitude);
		initialValues.put("speed", speed);
		initialValues.put("accel", accel);
		initialValues.put("lateral_accel", lateralAccel);
		initialValues.put("split_id", splitId);
		initialValues.put("time", time);
		
		long row_id = db.insert("data", null, initialValues);
		// SQLiteDatabase.insert returns -1 on failure, so id is set only after a row is actually
		// written.
		if (row_id != -1) {
			this.id = row_id;
			
			return true;
		}
		return false;
	}

	@Override
	public boolean update(SQLiteDatabase db) {
		ContentValues args = new ContentValues();
		args.put("lap_id", lapId);
		args.put("altitude", altitude);
		args.put("bearing", bearing);
		args.put("latitude", latitude);
		args.put("longitude", longitude);
		args.put("speed", speed);
		args.put("accel", accel);
		args.put("lateral_accel", lateralAccel);
		args.put("split_id", splitId);
		args.put("time", time);
		
		int rows = db.update("data", args, 
				"_id=" + id, null);
		
		// True only when exactly one row matched the id.
		return rows == 1;
	}

	@Override
	public void refresh(SQLiteDatabase db) {
		
	}
	
	public static Data getDataById(long id, SQLiteDatabase db)
		throws SQLException
	{
		// The projection order fixes the indexes used below: 0 is _id, 2 is altitude, 9 is
		// split_id and 10 is time.
		Cursor c = db.query("data",
				new String[] {
						"_id",
						"lap_id",
						"altitude",
						"bearing",
						"latitude",
						"longitude",
						"speed",
						"accel",
						"lateral_accel",
						"split_id",
						"time"
						}, 
				"_id=" + id, 
				null,
				null, null, null);
		
		Data data = null;
		// Returns null when no row has this id.
		if (c != null) {
			if (c.moveToFirst()) {
				// altitude, latitude and longitude are read as doubles, as they are stored.
				data = new Data(
					c.getLong(0),
					c.getLong(1),
					c.getDouble(2),
					c.getFloat(3),
					c.getDouble(4),
					c.getDouble(5),
					c.getFloat(6),
					c.getFloat(7),
					c.getFloat(8),
					c.getInt(9),
					c.getLong(10));
			}        
		}
		
	    c.close();   
	    return data;
	}
	
	public static List<Data> getDataByLap(long lapId, SQLiteDatabase db)
		throws SQLException
	{
		// Rows are ordered by the time column, ascending; a lap with no rows gives an empty list.
		Cursor c = db.query("data",
				new String[] { 
						"_id",
						"lap_id",
						"altitude",
						"bearing",
						"latitude",
						"longitude",
						"speed",
						"accel",
						"lateral_accel",
						"split_id",
						"time"
						}, 
				"lap_id=" + lapId, 
				null,
				null, null, "time");
		
		List<Data> points = new ArrayList<Data>();
		// moveToNext on a new cursor moves to the first row, so no separate moveToFirst is needed.
		while (c.moveToNext()) {
			Data data = new Data( 
				c.getLong(0),
				c.getLong(1),
				c.getDouble(2),
				c.getFloat(3),
				c.getDouble(4),
				c.getDouble(5),
				c.getFloat(6),
				c.getFloat(7),
				c.getFloat(8),
				c.getInt(9),
				c.getLong(10));
			points.add(data);
		}

	    c.close();   
	    return points;
	}
	
	@Override
	public String toString() {
		// Builds comma-separated key=value pairs without id; the split field is written as
		// splitId, unlike the split_id column, and time is written as a raw long.
		StringBuffer data = new StringBuffer("lap_id");
		data.append("=");
		data.append(lapId);
		data.append(",");
		data.append("altitude");
		data.append("=");
		data.append(altitude);
		data.append(",");
		data.append("bearing");
		data.append("=");
		data.append(bearing);
		data.append(",");
		data.append("latitude");
		data.append("=");
		data.append(latitude);
		data.append(",");
		data.append("longitude");
		data.append("=");
		data.append(longitude);
		data.append(",");
		data.append("speed");
		data.append("=");
		data.append(speed);
		data.append(",");
		data.append("accel");
		data.append("=");
		data.append(accel);
		data.append(",");
		data.append("lateral_accel");
		data.append("=");
		data.append(lateralAccel);
		data.append(",");
		data.append("splitId");
		data.append("=");
		data.append(splitId);
		data.append(",");
		data.append("time");
		data.append("=");
		data.append(time);
		
		return data.toString();
	}
}
