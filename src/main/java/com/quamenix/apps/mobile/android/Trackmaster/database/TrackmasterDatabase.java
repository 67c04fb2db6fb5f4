/*
 * Defines the SQLite schema for vehicles, markers and marker sets, setups, sessions, laps and
 * timed data rows, and creates or migrates the database through SQLiteOpenHelper. A fresh install
 * runs onCreate with the CREATE strings, while a file saved at an older version runs onUpgrade.
 * Each migration step renames an existing table with a versioned suffix and recreates it from the
 * same CREATE string that onCreate uses. A private copy helper then reads the renamed table and
 * inserts converted rows into the new one. The CREATE strings therefore describe the newest
 * schema, and every copy helper must fill each not-null column that lacks a default.
 */
package com.quamenix.apps.mobile.android.Trackmaster.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.hardware.SensorManager;
import android.util.Log;

public class TrackmasterDatabase extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file: a new file
     * triggers onCreate, a lower stored value triggers onUpgrade, and an equal value runs neither
     * callback.
     */
    private final static int DATABASE_VERSION = 6;
   
    /**
     * Only vehicle and selected are required; weight falls back to 0.0 when an insert omits it.
     * upgradeVehicle6 writes an empty string into icon_uri for migrated rows, so it is only null
     * for rows inserted without it.
     */
    private final static String VEHICLE_CREATE = "create table vehicle (" +
        "_id integer primary key autoincrement, " +
        "vehicle text not null," +
        "notes text, " +
        "selected boolean not null default false," +
        "vehicle_uri text," +
        "icon_uri text," +
        "weight real default 0.0);";
    
    /**
     * marker_set_id holds the _id of a marker_set row, but no foreign key is declared, so SQLite
     * does not check that the set exists.
     */
    private final static String MARKER_CREATE = "create table marker (" +
        "_id integer primary key autoincrement, " +
        "marker_set_id integer not null, " +
        "marker_index integer not null, " +
        "latitude real not null, " +
        "longitude real not null, " +
        "notes text);";
    
    private final static String MARKER_SET_CREATE = "create table marker_set (" +
        "_id integer primary key autoincrement, " +
        "name text not null, " +
        "notes text, " +
        "selected boolean not null default false);";
    
    /**
     * vehicle_id and setup_id are not null and have no default, so every insert must supply them.
     * temp gets 25 only when an insert omits it. SQLite does not enforce the varchar lengths, so
     * longer type or weather text is stored as given.
     */
    private final static String SESSION_CREATE = "create table session (" +
        "_id integer primary key autoincrement, " +
        "vehicle_id integer not null," +
        "setup_id integer not null," +
        "name text not null, " +
        "notes text, " +
        "time integer not null, " +
        "type varchar(10)," +
        "weather varchar(25)," +
        "temp integer default 25," +
        "humidity varchar(25)," +
        "wind varchar(25));";
    
    /**
     * Every column except _id is not null with no default, so an insert has to provide all ten
     * values; this is why upgradeData3 writes lateral_accel explicitly. No other table in this
     * schema stores a data _id.
     */
    private final static String DATA_CREATE = "create table data (" +
        "_id integer primary key autoincrement, " +
        "lap_id integer not null," +
        "altitude real not null," +
        "bearing real not null," +
        "latitude real not null," +
        "longitude real not null," +
        "speed real not null," +
        "accel real not null," +
        "lateral_accel real not null," +
        "split_id integer not null," +
        "time integer not null);";
    
    /**
     * session_id holds the _id of a session row; as with the other link columns, no foreign key is
     * declared.
     */
    private final static String LAP_CREATE = "create table lap (" +
        "_id integer primary key autoincrement, " +
        "session_id integer not null," +
        "lap_no integer not null," +
        "notes text," +
        "time integer not null);";

    /**
     * Only name and selected are required. The numeric tuning columns default to 0.0, except
     * brake_bias, which defaults to 0.5, so an insert that omits a column gets these values.
     */
    private final static String SETUP_CREATE = "create table setup (" +
        "_id integer primary key autoincrement, " +
        "name text not null, " +
        "race_engineer varchar(255)," +
        "general_notes text," + 
        "front_pads varchar(255)," +
        "rear_pads varchar(255)," +
        "front_rotors varchar(255)," +
        "rear_rotors varchar(255)," +
        "brake_bias real default 0.5," +
        "brake_notes text," +
        "front_shocks varchar(255)," +
        "rear_shocks varchar(255)," +
        "front_springs varchar(255)," +
        "rear_springs varchar(255)," +
        "compression_lf real default 0.0, " +
        "compression_rf real default 0.0," +
        "compression_lr real default 0.0," +
        "compression_rr real default 0.0," +
        "rebound_lf real default 0.0, " +
        "rebound_rf real default 0.0," +
        "rebound_lr real default 0.0," +
        "rebound_rr real default 0.0," +
        "front_sway real default 0.0," +
        "rear_sway real default 0.0, " +
        "caster_lf real default 0.0, " +
        "caster_rf real default 0.0," +
        "caster_lr real default 0.0," +
        "caster_rr real default 0.0," +
        "camber_lf real default 0.0," +
        "camber_rf real default 0.0," +
        "camber_lr real default 0.0, " +
        "camber_rr real default 0.0," +
        "toe_front real default 0.0," +
        "toe_rear real default 0.0," +
        "ride_height_lf real default 0.0," +
        "ride_height_rf real default 0.0," +
        "ride_height_lr real default 0.0," +
        "ride_height_rr real default 0.0," +
        "suspension_notes text," +
        "map varchar(255)," +
        "air_fuel real default 0.0," +
        "boost real default 0.0," +
        "gear_ratio real default 0.0," +
        "engine_notes text," +
        "tires varchar(255)," +
        "pressure_lf real default 0.0," +
        "pressure_rf real default 0.0," +
        "pressure_lr real default 0.0," +
        "pressure_rr real default 0.0," +
        "tire_notes text, " +
        "selected boolean not null default false);";
    
    /**
     * Each rename moves the current table to a name whose suffix is the schema version being left,
     * which frees the plain name for the matching CREATE string. The copy helpers read from these
     * suffixed names, so the suffix here and the table name in the helper's query must agree.
     */
    private final static String VEHICLE_RENAME_VERSION_1 = "alter table vehicle rename to vehicle_1;";
    private final static String MARKER_RENAME_VERSION_1 = "alter table marker rename to marker_1;";
    private final static String MARKER_SET_RENAME_VERSION_1 = "alter table marker_set rename to marker_set_1;";
    private final static String SESSION_RENAME_VERSION_1 = "alter table session rename to session_1;";
    private final static String LAP_RENAME_VERSION_1 = "alter table lap rename to lap_1;";
    private final static String DATA_RENAME_VERSION_2 = "alter table data rename to data_2;";
    private final static String SETUP_RENAME_VERSION_3 = "alter table setup rename to setup_3;";
    private final static String SESSION_RENAME_VERSION_4 = "alter table session rename to session_4;";
    private final static String VEHICLE_RENAME_VERSION_5 = "alter table vehicle rename to vehicle_5;";
    
    /**
     * Opening is lazy: the file is created or migrated on the first getReadableDatabase or
     * getWritableDatabase call, not here. The null argument selects the default cursor factory.
     */
    public TrackmasterDatabase(Context context) {
        super(context, "trackmaster", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No foreign keys are declared, so the order of these seven statements does not matter;
        // every table starts empty.
        Log.d(this.getClass().getName(), "Creating Database.");
        
        db.execSQL(VEHICLE_CREATE);
        db.execSQL(MARKER_CREATE);
        db.execSQL(MARKER_SET_CREATE);
        db.execSQL(SESSION_CREATE);
        db.execSQL(DATA_CREATE);
        db.execSQL(LAP_CREATE);
        db.execSQL(SETUP_CREATE);
    }

    /**
     * Each block runs for every oldVersion below its target, so one call walks an old database up
     * step by step, e.g. version 3 runs the 4, 5 and 6 blocks in that order. Version 1 skips the 4
     * and 5 blocks: its block builds setup and session in the current schema. Later blocks rename
     * tables that earlier blocks recreated, so the order must stay. A new schema version needs a
     * new block at the end that covers every older version, plus a bump of DATABASE_VERSION.
     * newVersion is not consulted. SQLiteOpenHelper runs this inside a transaction, so an
     * exception rolls back every step and leaves the stored version unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        Log.d(this.getClass().getName(), "Upgrading Database.");

        if (oldVersion == 1) 
        {
            // Rename the existing vehicle table
            db.execSQL(VEHICLE_RENAME_VERSION_1);
            // Create the updated vehicle table
            db.execSQL(VEHICLE_CREATE);
            
            // Rename the existing marker table
            db.execSQL(MARKER_RENAME_VERSION_1);
            // Create the updated marker table
            db.execSQL(MARKER_CREATE);
            
            // Rename the existing marker_set table
            db.execSQL(MARKER_SET_RENAME_VERSION_1);
            // Create the updated marker_set table
            db.execSQL(MARKER_SET_CREATE);
            
            // Rename the existing session table
            db.execSQL(SESSION_RENAME_VERSION_1);
            // Create the updated session table
            db.execSQL(SESSION_CREATE);
            
            // Rename the existing lap table
            db.execSQL(LAP_RENAME_VERSION_1);
            // Create the updated lap table
            db.execSQL(LAP_CREATE);

            // Create the setup table
            db.execSQL(SETUP_CREATE);
            
            // The copies run after all five tables are rebuilt, and each reads its *_1 table.
            // setup is created without a rename, so it starts empty and has no copy step.
            upgradeVehicle2(db);
            upgradeMarker2(db);
            upgradeMarkerSet2(db);
            upgradeSession2(db);
            upgradeLap2(db);
            
            Log.d(this.getClass().getName(), "Upgraded Database to Version 2.");
        }
        
        // Version 1 also enters this block because its own block left data untouched; for both
        // versions the old data table becomes data_2 here.
        if (oldVersion == 1 || oldVersion == 2)
        {
            // Rename the existing data table
            db.execSQL(DATA_RENAME_VERSION_2);
            // Create the updated data table
            db.execSQL(DATA_CREATE);
            
            upgradeData3(db);
            
            Log.d(this.getClass().getName(), "Upgrading Database to Version 3.");
        }
        
        // The rename needs an existing setup table built by version 2 or 3; version 1 would fail
        // here, because its setup table was just created without a copy.
        if (oldVersion == 2 || oldVersion == 3)
        {
            // Rename the existing setup table
            db.execSQL(SETUP_RENAME_VERSION_3);
            // Create the updated setup table
            db.execSQL(SETUP_CREATE);
            
            upgradeSetup4(db);
            
            Log.d(this.getClass().getName(), "Upgrading Database to Version 4.");
        }
        
        // The session table in versions 2 to 4 lacks the current column set, so it is rebuilt
        // through session_4 and the temp_c text is turned into the integer temp column.
        if (oldVersion == 2 || oldVersion == 3 || oldVersion == 4)
        {
            // Rename the existing session table
            db.execSQL(SESSION_RENAME_VERSION_4);
            // Create the updated session table
            db.execSQL(SESSION_CREATE);
            
            upgradeSession5(db);
            
            Log.d(this.getClass().getName(), "Upgrading Database to Version 5.");
        }
        
        // Every older version runs this block, including version 1, whose vehicle table was
        // already rebuilt above with a weight column, so upgradeVehicle6 can read weight from
        // vehicle_5 in every case.
        if (oldVersion == 1 || oldVersion == 2 || oldVersion == 3 || oldVersion == 4 || oldVersion == 5)
        {
            // Rename the existing vehicle table
            db.execSQL(VEHICLE_RENAME_VERSION_5);
            // Create the updated vehicle table
            db.execSQL(VEHICLE_CREATE);
            
            upgradeVehicle6(db);
            
            Log.d(this.getClass().getName(), "Upgrading Database to Version 6.");
        }
        
        Log.d(this.getClass().getName(), "Database Upgrade Complete.");
    }
    
    /**
     * Copies every vehicle_1 row into the rebuilt vehicle table and keeps _id, so vehicle_id
     * values stored in sessions still match. The old mods column becomes notes, weight starts at
     * 0.0, and icon_uri is left out.
     */
    private void upgradeVehicle2(SQLiteDatabase db)
    {
        Cursor cursor = db.query("vehicle_1", 
                new String[] {"_id", "vehicle", "mods", "selected", "vehicle_uri"}, 
                    null, null, null, null, null);
        
        // db.insert logs and returns -1 instead of throwing when a row breaks a constraint, so
        // such a row is dropped and the loop carries on.
        while (cursor.moveToNext())
        {
            ContentValues values = new ContentValues();
            values.put("_id", cursor.getLong(0));
            values.put("vehicle", cursor.getString(1));
            values.put("notes", cursor.getString(2));
            values.put("selected", cursor.getShort(3));
            values.put("vehicle_uri", cursor.getString(4));
            values.put("weight", 0.0f);
            
            db.insert("vehicle", null, values);
        }
        cursor.close();
    }
    
    /**
     * Keeps _id and the existing weight, and writes an empty string into icon_uri for every
     * migrated vehicle because vehicle_5 has no such column.
     */
    private void upgradeVehicle6(SQLiteDatabase db)
    {
        Cursor cursor = db.query("vehicle_5", 
                new String[] {"_id", "vehicle", "notes", "selected", "vehicle_uri", "weight"}, 
                    null, null, null, null, null);
        
        while (cursor.moveToNext())
        {
            ContentValues values = new ContentValues();
            values.put("_id", cursor.getLong(0));
            values.put("vehicle", cursor.getString(1));
            values.put("notes", cursor.getString(2));
            values.put("selected", cursor.getShort(3));
            values.put("vehicle_uri", cursor.getString(4));
            values.put("icon_uri", "");
            values.put("weight", cursor.getFloat(5));
            
            db.insert("vehicle", null, values);
        }
        cursor.close();
    }
    
    /**
     * Copies markers with their _id and set link unchanged; the old note column is written to
     * notes. A null note stays null, since notes allows it.
     */
    private void upgradeMarker2(SQLiteDatabase db)
    {
        Cursor cursor = db.query("marker_1", 
                new String[] {"_id", "marker_set_id", "marker_index", "latitude", "longitude", "note"}, 
                    null, null, null, null, null);
        
        while (cursor.moveToNext())
        {
            ContentValues values = new ContentValues();
            values.put("_id", cursor.getLong(0));
            values.put("marker_set_id", cursor.getLong(1));
            values.put("marker_index", cursor.getInt(2));
            values.put("latitude", cursor.getFloat(3));
            values.put("longitude", cursor.getFloat(4));
            values.put("notes", cursor.getString(5));
            
            db.insert("marker", null, values);
        }
        cursor.close();
    }
    
    /**
     * Copies marker sets with _id kept, so marker_set_id values in the rebuilt marker table still
     * point at the same sets; note becomes notes.
     */
    private void upgradeMarkerSet2(SQLiteDatabase db)
    {
        Cursor cursor = db.query("marker_set_1", 
                new String[] {"_id", "name", "note", "selected"}, 
                    null, null, null, null, null);
        
        while (cursor.moveToNext())
        {
            ContentValues values = new ContentValues();
            values.put("_id", cursor.getLong(0));
            values.put("name", cursor.getString(1));
            values.put("notes", cursor.getString(2));
            values.put("selected", cursor.getShort(3));
            
            db.insert("marker_set", null, values);
        }
        cursor.close();
    }
    
    /**
     * session_1 offers no setup column, yet setup_id is not null with no default, so every
     * migrated session gets -1. weather, humidity and wind are left null, and temp takes its
     * default of 25.
     */
    private void upgradeSession2(SQLiteDatabase db)
    {
        Cursor cursor = db.query("session_1", 
                new String[] {"_id", "vehicle_id", "name", "note", "time", "type"}, 
                    null, null, null, null, null);
        
        while (cursor.moveToNext())
        {
            ContentValues values = new ContentValues();
            values.put("_id", cursor.getLong(0));
            values.put("vehicle_id", cursor.getLong(1));
            values.put("setup_id", -1L);
            values.put("name", cursor.getString(2));
            values.put("notes", cursor.getString(3));
            values.put("time", cursor.getLong(4));
            values.put("type", cursor.getString(5));
            
            db.insert("session", null, values);
        }
        cursor.close();
    }
    
    /**
     * Reads session_4 by name, so its query lists the version 4 columns, including temp_c, which
     * does not exist in SESSION_CREATE. Unlike the other copy helpers, this one drops its source
     * table once the copy is done.
     */
    private void upgradeSession5(SQLiteDatabase db)
    {
        Cursor cursor = db.query("session_4", 
                new String[] {
                    "_id", "vehicle_id", "setup_id", "name", "time", "type", "notes",
                    "weather", "temp_c", "humidity", "wind"}, 
                null, null, null, null, null);
        
        while (cursor.moveToNext())
        {
            ContentValues values = new ContentValues();
            values.put("_id", cursor.getLong(0));
            values.put("vehicle_id", cursor.getLong(1));
            values.put("setup_id", cursor.getLong(2));
            values.put("name", cursor.getString(3));
            values.put("time", cursor.getLong(4));
            values.put("type", cursor.getString(5));
            values.put("notes", cursor.getString(6));
            values.put("weather", cursor.getString(7));
            
            // The fallback is 0, not the column default of 25, because temp is always put
            // explicitly. For example, "21" gives 21, while "21.5", an empty string or null makes
            // parseInt throw, and 0 is stored.
            int temp = 0;
            try
            {
                temp = Integer.parseInt(cursor.getString(8));
            }
            catch (Exception e) { }
            
            values.put("temp", temp);
            values.put("humidity", cursor.getString(9));
            values.put("wind", cursor.getString(10));
            
            db.insert("session", null, values);
        }
        cursor.close();
        
        // This runs inside the upgrade transaction, so if a later step throws, the drop is rolled
        // back together with the copied rows.
        db.execSQL("drop table if exists session_4");
    }
    
    /**
     * Keeps _id and session_id, so laps stay attached to the same sessions, which also kept their
     * ids; note becomes notes.
     */
    private void upgradeLap2(SQLiteDatabase db)
    {
        Cursor cursor = db.query("lap_1", 
                new String[] {"_id", "session_id", "lap_no", "note", "time"}, 
                    null, null, null, null, null);
        
        while (cursor.moveToNext())
        {
            ContentValues values = new ContentValues();
            values.put("_id", cursor.getLong(0));
            values.put("session_id", cursor.getLong(1));
            values.put("lap_no", cursor.getInt(2));
            values.put("notes", cursor.getString(3));
            values.put("time", cursor.getLong(4));
            
            db.insert("lap", null, values);
        }
        cursor.close();
    }
    
    /**
     * _id is neither read nor written, so each copied row gets a fresh autoincrement id. The query
     * does not ask for lateral_accel, so 0.0 is written for every migrated row. accel is divided
     * by SensorManager.GRAVITY_EARTH (9.80665); for example, a stored 19.6133 becomes 2.0.
     */
    private void upgradeData3(SQLiteDatabase db)
    {
        Cursor cursor = db.query("data_2", 
                new String[] {"lap_id", "altitude", "bearing", "latitude", "longitude", 
                "speed", "accel", "split_id", "time"}, 
                    null, null, null, null, null);
        
        while (cursor.moveToNext())
        {
            ContentValues values = new ContentValues();
            values.put("lap_id", cursor.getLong(0));
            values.put("altitude", cursor.getDouble(1));
            values.put("bearing", cursor.getFloat(2));
            values.put("latitude", cursor.getDouble(3));
            values.put("longitude", cursor.getDouble(4));
            // bearing and speed are read with getFloat, while altitude, latitude and longitude use
            // getDouble; the REAL columns accept either.
            values.put("speed", cursor.getFloat(5));
            
            // Convert acceleration to units of g
            values.put("accel", cursor.getFloat(6) / SensorManager.GRAVITY_EARTH);
            
            // Add default value for lateral_accel
            values.put("lateral_accel", 0.0f);
            // split_id and time take cursor indexes 7 and 8 because the query has no lateral_accel
            // column; the indexes follow the query array, not the order of the puts.
            values.put("split_id", cursor.getInt(7));
            values.put("time", cursor.getLong(8));
            
            db.insert("data", null, values);
        }
        cursor.close();
    }
    
    /**
     * Copies every setup row and keeps _id. The old damper_* values move to the compression_*
     * columns, and rebound_* values start at 0.0 because setup_3 has none.
     */
    private void upgradeSetup4(SQLiteDatabase db)
    {
        Cursor cursor = db.query("setup_3", 
                new String[] { "_id", "name", "race_engineer", "general_notes", "front_pads", "rear_pads", "front_rotors",
                "rear_rotors", "brake_bias", "brake_notes", "front_shocks", "rear_shocks", "front_springs",
                "rear_springs", "damper_lf", "damper_rf", "damper_lr", "damper_rr", "front_sway", "rear_sway",
                "caster_lf", "caster_rf", "caster_lr", "caster_rr", "camber_lf", "camber_rf", "camber_lr",
                "camber_rr", "toe_front", "toe_rear", "ride_height_lf", "ride_height_rf", "ride_height_lr",
                "ride_height_rr", "suspension_notes", "map", "air_fuel", "boost", "gear_ratio", "engine_notes",
                "tires", "pressure_lf", "pressure_rf", "pressure_lr", "pressure_rr", "tire_notes", "selected"}, 
                    null, null, null, null, null);
        
        while (cursor.moveToNext())
        {
            ContentValues values = new ContentValues();
            values.put("_id", cursor.getLong(0));
            values.put("name", cursor.getString(1));
            values.put("race_engineer", cursor.getString(2));
            values.put("general_notes", cursor.getString(3));
            values.put("front_pads", cursor.getString(4));
            values.put("rear_pads", cursor.getString(5));
            values.put("front_rotors", cursor.getString(6));
            values.put("rear_rotors", cursor.getString(7));
            values.put("brake_bias", cursor.getFloat(8));
            values.put("brake_notes", cursor.getString(9));
            values.put("front_shocks", cursor.getString(10));
            values.put("rear_shocks", cursor.getString(11));
            values.put("front_springs", cursor.getString(12));
            values.put("rear_springs", cursor.getString(13));
            values.put("compression_lf", cursor.getFloat(14));
            values.put("compression_rf", cursor.getFloat(15));
            values.put("compression_lr", cursor.getFloat(16));
            values.put("compression_rr", cursor.getFloat(17));
            values.put("rebound_lf", 0.0f);
            values.put("rebound_rf", 0.0f);
            values.put("rebound_lr", 0.0f);
            values.put("rebound_rr", 0.0f);
            // The four rebound constants use no cursor column, so front_sway continues at index
            // 18, right after damper_rr at 17. Inserting a name into the query array shifts every
            // later index and needs the matching getFloat or getString calls renumbered.
            values.put("front_sway", cursor.getFloat(18));
            values.put("rear_sway", cursor.getFloat(19));
            values.put("caster_lf", cursor.getFloat(20));
            values.put("caster_rf", cursor.getFloat(21));
            values.put("caster_lr", cursor.getFloat(22));
            values.put("caster_rr", cursor.getFloat(23));
            values.put("camber_lf", cursor.getFloat(24));
            values.put("camber_rf", cursor.getFloat(25));
            values.put("camber_lr", cursor.getFloat(26));
            values.put("camber_rr", cursor.getFloat(27));
            values.put("toe_front", cursor.getFloat(28));
            values.put("toe_rear", cursor.getFloat(29));
            values.put("ride_height_lf", cursor.getFloat(30));
            values.put("ride_height_rf", cursor.getFloat(31));
            values.put("ride_height_lr", cursor.getFloat(32));
            values.put("ride_height_rr", cursor.getFloat(33));
            values.put("suspension_notes", cursor.getString(34));
            values.put("map", cursor.getString(35));
            values.put("air_fuel", cursor.getFloat(36));
            values.put("boost", cursor.getFloat(37));
            values.put("gear_ratio", cursor.getFloat(38));
            values.put("engine_notes", cursor.getString(39));
            values.put("tires", cursor.getString(40));
            values.put("pressure_lf", cursor.getFloat(41));
            values.put("pressure_rf", cursor.getFloat(42));
            values.put("pressure_lr", cursor.getFloat(43));
            values.put("pressure_rr", cursor.getFloat(44));
            values.put("tire_notes", cursor.getString(45));
            // selected is read as a short, so a stored 0 or 1 is copied as the same number into
            // the new setup table.
            values.put("selected", cursor.getShort(46));
            
            db.insert("setup", null, values);
        }
        cursor.close();
    }
}
