/*
 * Contract for records that save, change, remove and reload themselves through a SQLite database
 * the caller passes in, keyed by a long id.
 */
package com.quamenix.apps.mobile.android.Trackmaster.database;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseObject {
	public long getId();
	
	public boolean insert(SQLiteDatabase db);
	public boolean update(SQLiteDatabase db);
	public boolean delete(SQLiteDatabase db);
	public void refresh(SQLiteDatabase db);
}
