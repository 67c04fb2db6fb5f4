/*
 * Represents one marker of a marker set, kept in the "marker" table as notes, marker_index,
 * latitude, longitude and marker_set_id. Coordinates are held as decimal degrees and converted to
 * and from GeoPoint's integer microdegrees. insert stores the row and takes over the generated row
 * id. delete, update and refresh all match on that id, so they need either a successful insert or
 * an id given to a constructor. The static finders rebuild markers from query rows, either one by
 * id or all of one set ordered by marker_index.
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

public class SplitMarker implements DatabaseObject {

    /**
     * Stays 0 until insert succeeds unless a constructor supplies it, and every statement keyed on
     * "_id" uses this value.
     */
    private long id;
	private long markerSetId;
	/**
	 * The marker's position within its set. getMarkersByMarkerSet sorts by this column, so list
	 * position and index agree when the indexes run 0, 1, 2 and so on.
	 */
	private int markerIndex;
	
	private double latitude;
	private double longitude;
	private String notes = "";
	
	/**
	 * Takes float coordinates as read from a cursor.
	 */
	public SplitMarker(long id, long markerSetId, int markerIndex, float latitude, float longitude, String notes) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.markerSetId = markerSetId;
		this.markerIndex = markerIndex;
		this.notes = notes;
	}
	
	public SplitMarker(long id, GeoPoint location, long markerSetId, int markerIndex, String notes) {
		this.id = id;
		
		// Microdegrees to degrees, for example 51500000 / 1000000 = 51.5; the cast comes first so
		// the division is not integer division.
		this.latitude = (double)location.getLatitudeE6()/1000000;
		this.longitude = (double)location.getLongitudeE6()/1000000;
		
		this.markerSetId = markerSetId;
		this.markerIndex = markerIndex;
		this.notes = notes;
	}
	
	/**
	 * Leaves id at 0 and notes at "" until insert assigns the row id.
	 */
	public SplitMarker(GeoPoint location, long markerSetId, int markerIndex) {
		this.latitude = (double)location.getLatitudeE6()/1000000;
		this.longitude = (double)location.getLongitudeE6()/1000000;
		this.markerSetId = markerSetId;
		this.markerIndex = markerIndex;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public GeoPoint getLocation() {
		// The (int) cast truncates toward zero, so 12.3456789 gives about 12345678.9, which
		// becomes 12345678 microdegrees, and a round trip through float coordinates can shift the
		// last digit.
		return new GeoPoint((int)(latitude*1000000), (int)(longitude*1000000));
	}
	
	public void setLocation(GeoPoint location) {
		this.latitude = (double)location.getLatitudeE6()/1000000;
		this.longitude = (double)location.getLongitudeE6()/1000000;
	}
	
	public long getMarkerSetId() {
		return markerSetId;
	}
	
	public void setMarkerSetId(long markerSetId) {
		this.markerSetId = markerSetId;
	}
	
	public String getNotes() {
		return notes;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
	}

	public int getMarkerIndex() {
		return markerIndex;
	}

	public void setMarkerIndex(int markerIndex) {
		this.markerIndex = markerIndex;
	}
	
    public boolean delete(SQLiteDatabase db) {
		// True when at least one row was deleted; a marker that was never inserted has id 0 and
		// normally deletes nothing.
		int del = db.delete("marker", "_id=" + id, null);
		return del > 0;
	}

	public long getId() {
		return id;
	}

	public boolean insert(SQLiteDatabase db) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("notes", notes);
		initialValues.put("marker_index", markerIndex);
		initialValues.put("latitude", latitude);
		initialValues.put("longitude", longitude);
		initialValues.put("marker_set_id", markerSetId);
		
		long rowId = db.insert("marker", null, initialValues);
	
		// db.insert returns -1 on failure, and in that case the id keeps its old value.
		if (rowId != -1) {
			this.id = rowId;
			return true;
		} else {
			return false;
		}
	}
	
	public boolean update(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("notes", notes);
		values.put("marker_index", markerIndex);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("marker_set_id", markerSetId);
		// True only when exactly one row changed; no match gives false.
		return db.update("marker", values, "_id=" + id, null) == 1;
	}
	
	public void refresh(SQLiteDatabase db) {
		String tables = "marker";
        String[] columns = new String[] {
                "marker_index", 
                "latitude",
                "longitude",
                "notes"
        };
        
        String whereClause = "_id=" + id;
        
		Cursor cursor = null;
        cursor = db.query(tables, columns, whereClause, null, null, null, null);
        // When no row matches, the fields keep their current values and the method returns without
        // reporting it.
        if (null != cursor && cursor.moveToFirst()) {
        	markerIndex = cursor.getInt(0);
        	// getFloat narrows the stored coordinate to float before it is widened back to double.
        	latitude = cursor.getFloat(1);
        	longitude = cursor.getFloat(2);
        	notes = cursor.getString(3);
        } 
        cursor.close();
	}
	
	public static SplitMarker getMarkerById(long id, SQLiteDatabase db) throws SQLException {
		String tables = "marker";
        String[] columns = new String[] {
        		"_id", 
                "marker_set_id", 
                "marker_index", 
                "latitude",
                "longitude",
                "notes"
        };
        
        String whereClause = "_id=" + id;
        
        SplitMarker marker = null;
		Cursor cursor = null;
        cursor = db.query(tables, columns, whereClause, null, null, null, null);
        if (null != cursor && cursor.moveToFirst()) {
        	// The columns are read in the same order as the float constructor's parameters; the
        	// method returns null when no row has this id.
        	marker = new SplitMarker(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2), 
        			cursor.getFloat(3), cursor.getFloat(4), cursor.getString(5)); 
        } 
        cursor.close();
        return marker;
	}
	
	public static List<SplitMarker> getMarkersByMarkerSet(long markerSetId, SQLiteDatabase db) throws SQLException {
 		
		String tables = "marker";
        String[] columns = new String[] {
        		"_id", 
                "marker_set_id", 
                "marker_index", 
                "latitude",
                "longitude",
                "notes"
        };
        
        String whereClause = "marker_set_id=" + markerSetId;
        
        SplitMarker marker = null;
		// Sorting by marker_index puts the markers in list order; a set with no markers gives an
		// empty list, not null.
		Cursor cursor = db.query(tables, columns, whereClause, null, null, null, "marker_index");
		List<SplitMarker> markers = new ArrayList<SplitMarker>();
        while (cursor.moveToNext()) {
        	marker = new SplitMarker(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2), cursor.getFloat(3), cursor.getFloat(4), cursor.getString(5));
        	markers.add(marker);
        } 
        cursor.close();
        return markers;
	}
}
