/*
 * Represents one row of the vehicle table and reads and writes it through SQLiteDatabase: insert,
 * update, refresh and delete act on this object's id, while the static methods load vehicles,
 * count them, look one up or test whether sessions use one. Every query that reads vehicle fields
 * lists the same seven columns, so indices 0 to 6 map to _id, vehicle, notes, selected,
 * vehicle_uri, icon_uri and weight. The selected column marks the chosen vehicle: insert and
 * update clear it on all rows before writing a selected vehicle. Deleting a vehicle first sets
 * vehicle_id to -1 in any session that refers to it.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quamenix.apps.mobile.android.Trackmaster.database.DatabaseObject;

import java.util.ArrayList;
import java.util.Iterator;

public class Vehicle implements DatabaseObject {
 
	/**
	 * Holds the vehicle's name, stored in the vehicle column.
	 */
	private String vehicle = "";
	private String notes = "";
	private boolean selected = false;
	/**
	 * Stays 0 for an object built with the constructor that takes no id, until insert stores the
	 * new row id here.
	 */
	private long id;
	private String vehicleUri = null;
	private String iconUri = null;
	private float weight;

	public Vehicle(long id, String name, String notes, String vehicleUri, String iconUri, float weight) {
		super();
		this.id = id;
		this.vehicle = name;
		this.notes = notes;
		this.vehicleUri = vehicleUri;
		this.iconUri = iconUri;
		this.weight = weight;
	}
	
	public Vehicle(String name, String notes, String vehicleUri, String iconUri, float weight) {
		super();
		this.vehicle = name;
		this.notes = notes;
		this.vehicleUri = vehicleUri;
		this.iconUri = iconUri;
		this.weight = weight;
	}

	public String getVehicle() {
		return vehicle;
	}

	public void setVehicle(String vehicle) {
		this.vehicle = vehicle;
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

	/**
	 * Returns the vehicle's weight
	 */
	public float getWeight() {
		return weight;
	}

	/**
	 * Sets the vehicle's weight
	 */
	public void setWeight(float weight) {
		this.weight = weight;
	}

	public String getVehicleUri() {
		return vehicleUri;
	}

	public void setVehicleUri(String vehicleUri) {
		this.vehicleUri = vehicleUri;
	}

	public String getIconUri() {
		return iconUri;
	}

	public void setIconUri(String iconUri) {
		this.iconUri = iconUri;
	}

	/**
	 * Returns true when at least one vehicle row with this id was removed; sessions are unlinked
	 * even if no such row exists.
	 */
	@Override
	public boolean delete(SQLiteDatabase db) {
		//Unlink any sessions that reference this vehicle
		ContentValues values = new ContentValues();
		values.put("vehicle_id", -1);
		db.update("session", values, "vehicle_id="+id, null);
		return db.delete("vehicle", "_id="+id, null) > 0;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public boolean insert(SQLiteDatabase db) {
		boolean successful = false;
		
		ContentValues values = new ContentValues();
		values.put("vehicle", vehicle);
		values.put("notes", notes);
		values.put("selected", selected);
		values.put("vehicle_uri", vehicleUri);
		values.put("icon_uri", iconUri);
		values.put("weight", weight);
		// Clearing every row first means that, once the insert succeeds, the new vehicle is the
		// only selected one.
		if (selected) {
			deselectAll(db);
		}
		long row_id = db.insert("vehicle", null, values);
		// SQLiteDatabase.insert returns -1 on failure, so id is changed only on success.
		if (row_id != -1) {
		    id = row_id;	
			successful = true;
		} else {
			// failed to insert vehicle
		}
		return successful;
	}

	@Override
	public void refresh(SQLiteDatabase db) {
		//Query the database and load the object
		Cursor cursor = db.query("vehicle", 
				new String[] {"_id", "vehicle", "notes", "selected", "vehicle_uri", "icon_uri", "weight"}, 
				"_id="+id, 
				null, 
				null, 
				null, 
				null);
		// If no row has this id, the fields keep their current values.
		if (cursor != null && cursor.moveToFirst()) {
			vehicle = cursor.getString(1);
			notes = cursor.getString(2);
			vehicleUri = cursor.getString(4);
			iconUri = cursor.getString(5);
			weight = cursor.getFloat(6);
			if (cursor.getShort(3) == 1) {
				setSelected(true);
			} else {
				setSelected(false);
			}
		}			
		cursor.close();		
	}

	@Override
	public boolean update(SQLiteDatabase db) {
		boolean successful = false;
		
		ContentValues values = new ContentValues();
		values.put("vehicle", vehicle);
		values.put("notes", notes);
		values.put("selected", selected);
		values.put("vehicle_uri", vehicleUri);
		values.put("icon_uri", iconUri);
		values.put("weight", weight);
		if (selected) {
			deselectAll(db);
		}
		int rows = db.update("vehicle", values, "_id="+id, null);
		// Only an update of exactly one row counts as success.
		if (rows == 1) {
			successful = true;
		} else {
			// failed to update vehicle
		}
		return successful;
	}

	/**
	 * Sets selected to false on every vehicle row; the result is true only when exactly one row
	 * was changed.
	 */
	private boolean deselectAll(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("selected", false);
		return db.update("vehicle", values, null, null) == 1;
	}
	
	/**
	 * Returns the cursor already moved to its first row and ordered by _id; the caller must close
	 * it.
	 */
	public static Cursor getVehicleCursor(SQLiteDatabase db) {
		Cursor cursor = db.query("vehicle", 
								new String[] {"_id", "vehicle", "notes", "selected", "vehicle_uri", "icon_uri", "weight"}, 
								null, 
								null, 
								null, 
								null, 
								"_id");
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public static boolean isVehicleLinkedToSession(long vehicleId, SQLiteDatabase db) {
		Cursor cursor = db.query("session", 
				new String[] {"_id"}, 
				"vehicle_id="+vehicleId, 
				null, 
				null, 
				null, 
				null);
		// moveToFirst is true when at least one session row has this vehicle id.
		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}
	
	/**
	 * Returns null when no row has the given id.
	 */
	public static Vehicle getVehicleById(long id, SQLiteDatabase db) {
		Vehicle vehicle = null;
		Cursor cursor = db.query("vehicle", 
				new String[] {"_id", "vehicle", "notes", "selected", "vehicle_uri", "icon_uri", "weight"}, 
				"_id="+id, 
				null, 
				null, 
				null, 
				null);
		if (cursor != null && cursor.moveToFirst()) {
			vehicle = new Vehicle(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(4), cursor.getString(5), cursor.getFloat(6));
			if (cursor.getShort(3) == 1) {
				vehicle.setSelected(true);
			}
		}
		cursor.close();
		return vehicle;
	}
	
	/**
	 * Builds the vehicle from the first row with selected=1, or returns null when none is
	 * selected.
	 */
	public static Vehicle getSelectedVehicle(SQLiteDatabase db) {
		Vehicle vehicle = null;
		Cursor cursor = db.query("vehicle", 
								new String[] {"_id", "vehicle", "notes", "selected", "vehicle_uri", "icon_uri", "weight"}, 
								"selected=1", 
								null, 
								null, 
								null, 
								null);
		if (cursor != null && cursor.moveToFirst()) {
			vehicle = new Vehicle(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(4), cursor.getString(5), cursor.getFloat(6));
			vehicle.setSelected(true);
		}
		cursor.close();
		return vehicle;
	}

	public static ArrayList<Vehicle> getAllVehicles(SQLiteDatabase db) {
		Cursor cursor = db.query("vehicle", 
								new String[] {"_id", "vehicle", "notes", "selected", "vehicle_uri", "icon_uri", "weight"}, 
								null, 
								null, 
								null, 
								null, 
								null);
		ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
		// The cursor starts before the first row, so moveToNext visits each row in turn.
		while(cursor.moveToNext()) {
			Vehicle vehicle = new Vehicle(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(4), cursor.getString(5), cursor.getFloat(6));
			if (cursor.getShort(3) == 1) {
				vehicle.setSelected(true);
			}
			vehicles.add(vehicle);
		}
		cursor.close();
		return vehicles;		
	}
	
	public static int getAllVehiclesCount(SQLiteDatabase db) {
		Cursor cursor = db.query("vehicle", 
				new String[] {"_id"}, 
				null, 
				null, 
				null, 
				null, 
				null);
		int count =  cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * Goes through delete for each vehicle so that its sessions are unlinked as well.
	 */
	public static void deleteAllVehicles(SQLiteDatabase db) {
		ArrayList<Vehicle> vehicles = getAllVehicles(db);
		Iterator<Vehicle> iter = vehicles.iterator();
		while (iter.hasNext()) {
			Vehicle vehicle = iter.next();
			vehicle.delete(db);
		}
	}
	
}
