package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.maps.GeoPoint;
import com.quamenix.apps.mobile.android.Trackmaster.coord.TrigUtil;
import com.quamenix.apps.mobile.android.Trackmaster.database.DatabaseObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A named, ordered list of split markers backed by the "marker_set" table. insert and update keep
 * at most one set selected. The set also tracks which marker is expected next during proximity
 * checks.
 */
public class SplitMarkerSet extends ArrayList<SplitMarker> implements DatabaseObject {

	private long id;
	private String name;
	private String notes = "";
	private boolean selected = false;
	
	/**
	 * Zero-based index of the marker checkProximityNext tests next. It stays in 0..size()-1 while
	 * the list is non-empty.
	 */
	private int markerProximityMarkerIndex = 0;
	
	public SplitMarkerSet(long id, String name, String notes) {
		this.id = id;
		this.name = name;
		this.notes = notes;
	}
	
	public SplitMarkerSet(String name) {
		this.name = name;
	}
	
	public void resetMarkerProximityIndex() {
		this.markerProximityMarkerIndex = 0;
	}
	
	public int getMarkerProximityMarkerIndex() {
		return markerProximityMarkerIndex;
	}
	
	/**
	 * One-based form of the index, matching the split ids given to collision points, e.g. index 0
	 * gives 1.
	 */
	public int getMarkerProximityId() {
		return markerProximityMarkerIndex + 1;
	}
	

	public void setMarkerProximityMarkerIndex(int markerProximityMarkerIndex) {
		this.markerProximityMarkerIndex = markerProximityMarkerIndex;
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
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean delete(SQLiteDatabase db) {
		
		// Markers are deleted one by one before the set's own row; the in-memory list is not
		// cleared.
		for(int i = 0; i < this.size(); i++) {
			SplitMarker marker = this.get(i);
			marker.delete(db);
		}
		int del = db.delete("marker_set", "_id=" + id, null);
		return del > 0;
	}

	public long getId() {
		return id;
	}

	public boolean insert(SQLiteDatabase db) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("notes", notes);
		initialValues.put("name", name);
		initialValues.put("selected", selected);
		
		// If the split marker set is requested to be selected 
		// then deselect all other currently selected sets
		if (selected) {
			// Runs before the insert so the new row ends up the only selected one.
			this.deselectAll(db);
		}
		
		long rowId = db.insert("marker_set", null, initialValues);
	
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
		values.put("name", name);
		values.put("selected", selected);
		
		// If the split marker set is requested to be selected 
		// then deselect all other currently selected sets
		if (selected) {
			// deselectAll clears every row, this one included, and the update below then sets this
			// row back. Swapping the two steps would leave no set selected.
			this.deselectAll(db);
		}
		
		return db.update("marker_set", values, "_id=" + id, null) == 1;
	}
	
	private boolean deselectAll(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("selected", false);
		// True only when exactly one row changed; the callers here ignore the result.
		return db.update("marker_set", values, null, null) == 1;
	}
	
	public SplitMarker addMarker(GeoPoint location, SQLiteDatabase db) {
		// The new marker takes the next index (the size before adding) and this set's id, so the
		// set should be inserted first or the marker is stored with id 0. The marker is added to
		// the list even if its insert fails.
		SplitMarker marker = new SplitMarker(location, id, size());
    	marker.insert(db);
    	this.add(marker);
    	return marker;
    }
	
	public void removeMarker(int index, SQLiteDatabase db) {
    	SplitMarker marker ;
    	marker = this.remove(index);
    	marker.delete(db);
    	// The marker expected next stays expected. If it was removed as the last one, the order
    	// starts again at the first.
    	if (index < markerProximityMarkerIndex) {
    		markerProximityMarkerIndex--;
    	} else if (markerProximityMarkerIndex >= size()) {
    		markerProximityMarkerIndex = 0;
    	}
    	
    	// Reset the indexes of all remaining markers and 
    	// update them in the database    	
    	for(int i = 0; i < this.size(); i++) {
    		// Renumbers every remaining marker 0..size()-1 so the stored marker_index stays dense.
    		// For example, removing index 1 of four moves the old 2 and 3 to 1 and 2.
    		SplitMarker remaining = this.get(i);
    		remaining.setMarkerIndex(i);
    		remaining.update(db);
    	}
    }
	
	public void removeAllMarkers(SQLiteDatabase db) {
		// Deletes the marker rows but keeps this set's own row.
		for(int i = 0; i < this.size(); i++) {
    		SplitMarker marker = this.get(i);
    		marker.delete(db);
    	}
		this.clear();
		this.resetMarkerProximityIndex();
	}

	public void refresh(SQLiteDatabase db) {
		String tables = "marker_set";
        String[] columns = new String[] {
                "_id", 
                "name", 
                "notes",
                "selected"
        };
        
        String whereClause = "_id=" + id;
        
		Cursor cursor = null;
        cursor = db.query(tables, columns, whereClause, null, null, null, null);
        if (null != cursor && cursor.moveToFirst()) {
        	
        	this.name = cursor.getString(1);
        	this.notes = cursor.getString(2);
        	
        	// The selected column is 1 for true; any other value reads as false.
        	if (cursor.getShort(3) == 1) {
        		this.setSelected(true);
        	} else {
        		this.setSelected(false);
        	}
        	
        	// Repopulate the markers
        	this.clear();
        	// Markers are reloaded only when the set row exists; otherwise the list is left
        	// untouched.
        	this.addAll(SplitMarker.getMarkersByMarkerSet(this.getId(), db)); 
        }
        cursor.close();
	}
	
	public static Cursor getMarkerSetCursor(SQLiteDatabase db) {
		String tables = "marker_set";
        String[] columns = new String[] {
        		"_id", 
                "name", 
                "notes",
                "selected"
        };
        // Ordered by id and positioned on the first row. The cursor is returned open, so the
        // caller must close it.
        Cursor cursor = db.query(tables, columns, null, null, null, null, "_id");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
	}
	
	public static SplitMarkerSet getMarkerSetById(long id, SQLiteDatabase db) {
		String tables = "marker_set";
        String[] columns = new String[] {
        		"_id", 
                "name", 
                "notes",
                "selected"
        };
        
        String whereClause = "_id=" + id;
        
        SplitMarkerSet splitMarkerSet = null;
		Cursor cursor = null;
        cursor = db.query(tables, columns, whereClause, null, null, null, null);
        if (null != cursor && cursor.moveToFirst()) {
        	splitMarkerSet = new SplitMarkerSet(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
        	if (cursor.getShort(3) == 1) {
        		splitMarkerSet.setSelected(true);
        	}
        	// Get the markers for this set
        	splitMarkerSet.addAll(SplitMarker.getMarkersByMarkerSet(splitMarkerSet.getId(), db));
        	
        } 
        cursor.close();
        // null when no row matches. Otherwise the set comes with its markers ordered by index.
        return splitMarkerSet;
	}
	
	public static SplitMarkerSet getMarkerSetByName(String name, SQLiteDatabase db) {
		String tables = "marker_set";
        String[] columns = new String[] {
        		"_id", 
                "name", 
                "notes",
                "selected"
        };
        
        String whereClause = "name=?";
        
        SplitMarkerSet splitMarkerSet = null;
		Cursor cursor = null;
        // The name is bound as an argument. If several sets share the name, the first row returned
        // is used.
        cursor = db.query(tables, columns, whereClause, new String[] { name }, null, null, null);
        if (null != cursor && cursor.moveToFirst()) {
        	splitMarkerSet = new SplitMarkerSet(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
        	if (cursor.getShort(3) == 1) {
        		splitMarkerSet.setSelected(true);
        	}
        	// Get the markers for this set
        	splitMarkerSet.addAll(SplitMarker.getMarkersByMarkerSet(splitMarkerSet.getId(), db));
        	
        } 
        cursor.close();
        return splitMarkerSet;
	}

	public static SplitMarkerSet getSelectedMarkerSet(SQLiteDatabase db) {
		String tables = "marker_set";
        String[] columns = new String[] {
        		"_id", 
                "name", 
                "notes",
                "selected"
        };
        
        String whereClause = "selected=1";
        
        SplitMarkerSet splitMarkerSet = null;
		Cursor cursor = null;
        cursor = db.query(tables, columns, whereClause, null, null, null, null);
        // If more than one row is flagged selected, only the first row returned is loaded.
        if (null != cursor && cursor.moveToFirst()) {
        	splitMarkerSet = new SplitMarkerSet(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
        	splitMarkerSet.setSelected(true);
        	splitMarkerSet.addAll(SplitMarker.getMarkersByMarkerSet(splitMarkerSet.getId(), db)); 
        } 
        cursor.close();
        return splitMarkerSet;
	}
	
	/**
	 * Delete all split marker sets from the database
	 * 
	 * @param db The database
	 */
	public static void deleteAllSplitMarkerSets(SQLiteDatabase db) {
		// Loads every set with its markers so each set's marker rows are deleted along with it.
		ArrayList<SplitMarkerSet> splitMarkerSets = getAllMarkerSets(db);
		Iterator<SplitMarkerSet> iter = splitMarkerSets.iterator();
	    while(iter.hasNext()) {
	    	SplitMarkerSet splitMarkerSet = iter.next();
	    	splitMarkerSet.delete(db);
	    }
	}
	
	/**
	 * Gets all split marker sets in the database along with their associated markers
	 * 
	 * @param db The database
	 * @return List of split marker sets
	 */
	public static ArrayList<SplitMarkerSet> getAllMarkerSets(SQLiteDatabase db) {
		String tables = "marker_set";
        String[] columns = new String[] {
        		"_id", 
                "name", 
                "notes",
                "selected"
        };
        
        SplitMarkerSet splitMarkerSet;
		Cursor cursor = db.query(tables, columns, null, null, null, null, null);
		ArrayList<SplitMarkerSet> splitMarkerSets = new ArrayList<SplitMarkerSet>();
        while (cursor.moveToNext()) {
        	// Create the split marker set and add it
        	splitMarkerSet = new SplitMarkerSet(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
        	splitMarkerSet.addAll(SplitMarker.getMarkersByMarkerSet(splitMarkerSet.getId(), db));
        	if (cursor.getShort(3) == 1) {
        		splitMarkerSet.setSelected(true);
        	}
        	splitMarkerSets.add(splitMarkerSet);
        } 
        cursor.close();
        return splitMarkerSets;
	}
	
	/**
	 * Gets the number of split marker sets in the system
	 * without pulling them into memory
	 * 
	 * @param db The database
	 * @return The number of existing marker sets
	 */
	public static int getAllMarkerSetsCount(SQLiteDatabase db) {
		
		String tables = "marker_set";
        String[] columns = new String[] {
        		"_id"
        };
        
		Cursor cursor = db.query(tables, columns, null, null, null, null, null);
		// Only the id column is fetched; the count comes from the cursor's row count.
		int count = cursor.getCount();
        cursor.close();
        return count;		
	}
	
	public void nextMarker() {
		// Wraps to 0 after the last marker, e.g. with three markers: 0, 1, 2, 0.
		markerProximityMarkerIndex = markerProximityMarkerIndex+1 == this.size() ? 0 : markerProximityMarkerIndex+1;
	}
	
	/**
	 * Check if the next marker's location is within the specified range of
	 * the curve made up by the passed-in data values. If it is within range
	 * then return a Data value which represents the collision point;
	 * otherwise return null
	 * 
	 * @param data The data values that make up the split paths
	 * @param range The range to check for split/marker proximity
	 * @return A Data value representing the split collision point; otherwise return null
	 */
	public Data checkProximityNext(ArrayList<Data> data, double range) {

		// Needs at least one marker, and at least two points to form a curve.
		if (this.size() == 0 || data.size() < 2) {
			return null;
		}
		
		// Check if the current marker proximity is within range
		SplitMarker nextMarker = this.get(markerProximityMarkerIndex);
        Data splitPoint = TrigUtil.isInRangeOfCurve(nextMarker, data, range);
        if (splitPoint != null) {
        	
        	// Set the split point's ID then increment
        	// the marker proximity marker if not at the 
        	// end. Otherwise reset the marker proximity ID to 1.
        	splitPoint.setSplitId(nextMarker.getMarkerIndex()+1);
        	// The advance uses the stored marker index, which equals the list position while
        	// indexes stay dense. For example, with three markers a hit on index 2 gives split id
        	// 3 and wraps the next index to 0.
        	markerProximityMarkerIndex = nextMarker.getMarkerIndex() == this.size()-1 ? 0 : nextMarker.getMarkerIndex()+1;
        	SplitMarker newNextMarker = this.get(markerProximityMarkerIndex);
        }

        return splitPoint;
	}
	
	/**
	 * Check if this SplitMarkerSet's first marker location is within the specified range of
	 * the curve made up by the passed-in data values. If it is within range
	 * then return a Data value which represents the collision point;
	 * otherwise return null
	 * 
	 * @param data The data values that make up the split paths
	 * @param range The range to check for split/marker proximity
	 * @return A Data value representing the split collision point; otherwise return null
	 */
	public Data checkProximityFirst(ArrayList<Data> data, double range) {

		if (this.size() == 0 || data.size() < 2) {
			return null;
		}
		
		// Start with the first marker
		SplitMarker firstMarker = this.get(0);
        Data splitPoint = TrigUtil.isInRangeOfCurve(firstMarker, data, range);
        if (splitPoint != null) {
        	
        	// Set the split point's ID then increment
        	// the marker proximity marker if not at the 
        	// end. Otherwise reset the marker proximity ID to first.
        	markerProximityMarkerIndex = 0;
        	// A hit on the first marker restarts the sequence: split id 1, then next index 1, or 0
        	// when the set has a single marker.
        	splitPoint.setSplitId(firstMarker.getMarkerIndex()+1);
        	markerProximityMarkerIndex = firstMarker.getMarkerIndex() == this.size()-1 ? 0 : firstMarker.getMarkerIndex()+1;
        	SplitMarker newNextMarker = this.get(markerProximityMarkerIndex);
        }

        return splitPoint;
	}
	
	/**
	 * Check if this SplitMarkerSet's first marker location is within the specified range of
	 * the line segment between the two passed-in data values. If it is within range
	 * then return a Data value which represents the collision point;
	 * otherwise return null
	 * 
	 * @param data1 The start of the line segment
	 * @param data2 The end of the line segment
	 * @param range The range to check for split/marker proximity
	 * @return A Data value representing the split collision point; otherwise return null
	 */
	public Data checkProximityFirst(Data data1, Data data2, double range) {

		// Only a marker is needed; the two points already form the segment.
		if (this.size() == 0) {
			return null;
		}
		
		// Start with the first marker
		SplitMarker firstMarker = this.get(0);
        Data splitPoint = TrigUtil.isInRangeOfLineSegment(firstMarker, data1, data2, range);
        if (splitPoint != null) {
        	
        	// Set the split point's ID then increment
        	// the marker proximity marker if not at the 
        	// end. Otherwise reset the marker proximity ID to first.
        	markerProximityMarkerIndex = 0;
        	splitPoint.setSplitId(firstMarker.getMarkerIndex()+1);
        	// Same restart as the curve version: next index 1, or 0 for a single-marker set.
        	markerProximityMarkerIndex = firstMarker.getMarkerIndex() == this.size()-1 ? 0 : firstMarker.getMarkerIndex()+1;
        	SplitMarker newNextMarker = this.get(markerProximityMarkerIndex);
        }

        return splitPoint;
	}
}
