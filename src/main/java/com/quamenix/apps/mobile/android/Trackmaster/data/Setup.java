/*
 * Maps one "setup" row onto fields. populateContentValues turns the fields into ContentValues for
 * insert and update, and load reads them back from a cursor laid out as COLUMNS, which refresh and
 * the static queries share. getSelectedSetup finds the chosen setup again through selected=1, and
 * delete unlinks sessions before removing the row. Adding a setting means changing the field list,
 * both long constructors, populateContentValues, COLUMNS and load together, keeping each COLUMNS
 * index equal to its load index.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quamenix.apps.mobile.android.Trackmaster.database.DatabaseObject;

import java.util.ArrayList;

/**
 * Car setup record, a row of the "setup" table: name, race engineer and general notes plus brake,
 * suspension, engine and tire settings. Strings hold text and floats hold numeric settings. None
 * are validated here. The corner weights have no column, so they are kept in memory only. Insert
 * and update clear selected on every row before writing a selected setup.
 */
public class Setup implements DatabaseObject, Cloneable {
	/**
	 * 0 until insert succeeds or load reads a row; update, delete and refresh all select by it.
	 */
	private long id;
	private String name;
	private String raceEngineer;
	private String generalNotes;
	/**
	 * Written with every save, and read back as true only when the column holds 1.
	 */
	private boolean selected = false;

	private String frontPads;
	private String rearPads;
	private String frontRotors;
	private String rearRotors;
	private float brakeBias;
	private String brakeNotes;

	private String frontShocks;
	private String rearShocks;
	private String frontSprings;
	private String rearSprings;
	/**
	 * Per-wheel values use the suffixes LF, RF, LR and RR. These map to the lowercase column
	 * suffixes _lf, _rf, _lr and _rr, e.g. compressionLF is stored as compression_lf.
	 */
	private float compressionLF;
	private float compressionRF;
	private float compressionLR;
	private float compressionRR;
	private float reboundLF;
	private float reboundRF;
	private float reboundLR;
	private float reboundRR;
	private float frontSway;
	private float rearSway;
	private float casterLF;
	private float casterRF;
	private float casterLR;
	private float casterRR;
	private float camberLF;
	private float camberRF;
	private float camberLR;
	private float camberRR;
	private float toeFront;
	private float toeRear;
	private float rideHeightLF;
	private float rideHeightRF;
	private float rideHeightLR;
	private float rideHeightRR;
	/**
	 * Only the constructors and setters fill these; load leaves them untouched, so a refreshed
	 * setup keeps its in-memory weights, and one from the static queries has 0.
	 */
	private float cornerWeightLF;
	private float cornerWeightRF;
	private float cornerWeightLR;
	private float cornerWeightRR;
	private String suspensionNotes;

	private String map;
	private float airFuel;
	private float boost;
	private float gearRatio;
	private String engineNotes;

	private String tires;
	private float pressureLF;
	private float pressureRF;
	private float pressureLR;
	private float pressureRR;
	private String tireNotes;

	/**
	 * Builds a setup for an existing id. Arguments are positional and many adjacent ones are
	 * floats, so swapping two of them still compiles. Keep the order in step with the field
	 * assignments below. No selected flag is taken, so selected starts false.
	 */
	public Setup(long id, String name, String engineer, String notes,
			String frontPads, String rearPads, String frontRotors,
			String rearRotors, float brakeBias, String brakeNotes,
			String frontShocks, String rearShocks, String frontSprings,
			String rearSprings, float cLF, float cRF, float cLR, float cRR,
			float rLF, float rRF, float rLR, float rRR, float frontSway,
			float rearSway, float casterLF, float casterRF, float casterLR,
			float casterRR, float camberLF, float camberRF, float camberLR,
			float camberRR, float toeFront, float toeRear, float rideLF,
			float rideRF, float rideLR, float rideRR, float cornerLF,
			float cornerRF, float cornerLR, float cornerRR,
			String suspensionNotes, String map, float airFuel, float boost,
			float gearRatio, String engineNotes, String tires,
			float pressureLF, float pressureRF, float pressureLR,
			float pressureRR, String tireNotes) {
		// The shared fields come first; everything after notes is car-specific.
		this.id = id;
		this.name = name;
		this.raceEngineer = engineer;
		this.generalNotes = notes;
		this.frontPads = frontPads;
		this.rearPads = rearPads;
		this.frontRotors = frontRotors;
		this.rearRotors = rearRotors;
		this.brakeBias = brakeBias;
		this.brakeNotes = brakeNotes;
		this.frontShocks = frontShocks;
		this.rearShocks = rearShocks;
		this.frontSprings = frontSprings;
		this.rearSprings = rearSprings;
		// Short parameter names map onto longer fields: cLF to compressionLF and rLF to reboundLF.
		// Further down, rideLF maps to rideHeightLF and cornerLF to cornerWeightLF.
		this.compressionLF = cLF;
		this.compressionRF = cRF;
		this.compressionLR = cLR;
		this.compressionRR = cRR;
		this.reboundLF = rLF;
		this.reboundRF = rRF;
		this.reboundLR = rLR;
		this.reboundRR = rRR;
		this.frontSway = frontSway;
		this.rearSway = rearSway;
		this.casterLF = casterLF;
		this.casterRF = casterRF;
		this.casterLR = casterLR;
		this.casterRR = casterRR;
		this.camberLF = camberLF;
		this.camberRF = camberRF;
		this.camberLR = camberLR;
		this.camberRR = camberRR;
		this.toeFront = toeFront;
		this.toeRear = toeRear;
		this.rideHeightLF = rideLF;
		this.rideHeightRF = rideRF;
		this.rideHeightLR = rideLR;
		this.rideHeightRR = rideRR;
		this.cornerWeightLF = cornerLF;
		this.cornerWeightRF = cornerRF;
		this.cornerWeightLR = cornerLR;
		this.cornerWeightRR = cornerRR;
		this.suspensionNotes = suspensionNotes;
		this.map = map;
		this.airFuel = airFuel;
		this.boost = boost;
		this.gearRatio = gearRatio;
		this.engineNotes = engineNotes;
		this.tires = tires;
		this.pressureLF = pressureLF;
		this.pressureRF = pressureRF;
		this.pressureLR = pressureLR;
		this.pressureRR = pressureRR;
		this.tireNotes = tireNotes;
	}

	/**
	 * Same field list as the id constructor, but with no id and a trailing selected flag. Any change to the field list must be made in both constructors and in
	 * populateContentValues, or the value will not be written out.
	 */
	public Setup(String name, String engineer, String notes,
			String frontPads, String rearPads, String frontRotors,
			String rearRotors, float brakeBias, String brakeNotes,
			String frontShocks, String rearShocks, String frontSprings,
			String rearSprings, float cLF, float cRF, float cLR, float cRR,
			float rLF, float rRF, float rLR, float rRR, float frontSway,
			float rearSway, float casterLF, float casterRF, float casterLR,
			float casterRR, float camberLF, float camberRF, float camberLR,
			float camberRR, float toeFront, float toeRear, float rideLF,
			float rideRF, float rideLR, float rideRR, float cornerLF,
			float cornerRF, float cornerLR, float cornerRR,
			String suspensionNotes, String map, float airFuel, float boost,
			float gearRatio, String engineNotes, String tires,
			float pressureLF, float pressureRF, float pressureLR,
			float pressureRR, String tireNotes, boolean selected) {
		// Unlike the id constructor, no id is set here (it stays 0 until insert), but selected is.
		this.name = name;
		this.raceEngineer = engineer;
		this.generalNotes = notes;
		// A true flag changes only this object; the stored rows change when it is inserted or
		// updated.
		this.selected = selected;
		this.frontPads = frontPads;
		this.rearPads = rearPads;
		this.frontRotors = frontRotors;
		this.rearRotors = rearRotors;
		this.brakeBias = brakeBias;
		this.brakeNotes = brakeNotes;
		this.frontShocks = frontShocks;
		this.rearShocks = rearShocks;
		this.frontSprings = frontSprings;
		this.rearSprings = rearSprings;
		this.compressionLF = cLF;
		this.compressionRF = cRF;
		this.compressionLR = cLR;
		this.compressionRR = cRR;
		this.reboundLF = rLF;
		this.reboundRF = rRF;
		this.reboundLR = rLR;
		this.reboundRR = rRR;
		this.frontSway = frontSway;
		this.rearSway = rearSway;
		this.casterLF = casterLF;
		this.casterRF = casterRF;
		this.casterLR = casterLR;
		this.casterRR = casterRR;
		this.camberLF = camberLF;
		this.camberRF = camberRF;
		this.camberLR = camberLR;
		this.camberRR = camberRR;
		this.toeFront = toeFront;
		this.toeRear = toeRear;
		this.rideHeightLF = rideLF;
		this.rideHeightRF = rideRF;
		this.rideHeightLR = rideLR;
		this.rideHeightRR = rideRR;
		this.cornerWeightLF = cornerLF;
		this.cornerWeightRF = cornerRF;
		this.cornerWeightLR = cornerLR;
		this.cornerWeightRR = cornerRR;
		this.suspensionNotes = suspensionNotes;
		this.map = map;
		this.airFuel = airFuel;
		this.boost = boost;
		this.gearRatio = gearRatio;
		this.engineNotes = engineNotes;
		this.tires = tires;
		this.pressureLF = pressureLF;
		this.pressureRF = pressureRF;
		this.pressureLR = pressureLR;
		this.pressureRR = pressureRR;
		this.tireNotes = tireNotes;
	}

	/**
	 * Only id and name are set. Every other field keeps its Java default, null for strings and
	 * 0.0f for floats, and populateContentValues writes those defaults as they are.
	 */
	public Setup(long id, String name) {
		// Updating with this object overwrites every stored column of row id with nulls and zeros;
		// call refresh first to keep the stored values.
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Name-only variant of the constructor above, with the same defaults and no id.
	 */
	public Setup(String name) {
		// The static query builds setups this way, and load then overwrites the name along with
		// every other column.
		this.name = name;
	}

	/**
	 * The getters and setters below return and store values unchanged, with no range or null
	 * checks. A setter's change shows up in the next populateContentValues call.
	 */
	public String getFrontPads() {
		return frontPads;
	}

	/**
	 * Like every setter here, this changes only the field; the row keeps its old value until
	 * update runs.
	 */
	public void setFrontPads(String frontPads) {
		this.frontPads = frontPads;
	}

	public String getRearPads() {
		return rearPads;
	}

	public void setRearPads(String rearPads) {
		this.rearPads = rearPads;
	}

	public String getFrontRotors() {
		return frontRotors;
	}

	public void setFrontRotors(String frontRotors) {
		this.frontRotors = frontRotors;
	}

	public String getRearRotors() {
		return rearRotors;
	}

	public void setRearRotors(String rearRotors) {
		this.rearRotors = rearRotors;
	}

	/**
	 * Read back from brake_bias, at index 8 of COLUMNS, with Cursor.getFloat.
	 */
	public float getBrakeBias() {
		return brakeBias;
	}

	public void setBrakeBias(float brakeBias) {
		this.brakeBias = brakeBias;
	}

	public String getFrontShocks() {
		return frontShocks;
	}

	public void setFrontShocks(String frontShocks) {
		this.frontShocks = frontShocks;
	}

	public String getRearShocks() {
		return rearShocks;
	}

	public void setRearShocks(String rearShocks) {
		this.rearShocks = rearShocks;
	}

	public String getFrontSprings() {
		return frontSprings;
	}

	public void setFrontSprings(String frontSprings) {
		this.frontSprings = frontSprings;
	}

	public String getRearSprings() {
		return rearSprings;
	}

	public void setRearSprings(String rearSprings) {
		this.rearSprings = rearSprings;
	}

	/**
	 * The four compression values occupy COLUMNS indexes 14 to 17, in the order LF, RF, LR, RR.
	 */
	public float getCompressionLF() {
		return compressionLF;
	}

	public void setCompressionLF(float compressionLF) {
		this.compressionLF = compressionLF;
	}

	public float getCompressionRF() {
		return compressionRF;
	}

	public void setCompressionRF(float compressionRF) {
		this.compressionRF = compressionRF;
	}

	public float getCompressionLR() {
		return compressionLR;
	}

	public void setCompressionLR(float compressionLR) {
		this.compressionLR = compressionLR;
	}

	public float getCompressionRR() {
		return compressionRR;
	}

	public void setCompressionRR(float compressionRR) {
		this.compressionRR = compressionRR;
	}

	/**
	 * The rebound values follow at indexes 18 to 21, in the same wheel order.
	 */
	public float getReboundLF() {
		return reboundLF;
	}

	public void setReboundLF(float reboundLF) {
		this.reboundLF = reboundLF;
	}

	public float getReboundRF() {
		return reboundRF;
	}

	public void setReboundRF(float reboundRF) {
		this.reboundRF = reboundRF;
	}

	public float getReboundLR() {
		return reboundLR;
	}

	public void setReboundLR(float reboundLR) {
		this.reboundLR = reboundLR;
	}

	public float getReboundRR() {
		return reboundRR;
	}

	public void setReboundRR(float reboundRR) {
		this.reboundRR = reboundRR;
	}

	public float getFrontSway() {
		return frontSway;
	}

	public void setFrontSway(float frontSway) {
		this.frontSway = frontSway;
	}

	public float getRearSway() {
		return rearSway;
	}

	public void setRearSway(float rearSway) {
		this.rearSway = rearSway;
	}

	/**
	 * Caster values sit at indexes 24 to 27 and camber values at 28 to 31.
	 */
	public float getCasterLF() {
		return casterLF;
	}

	public void setCasterLF(float casterLF) {
		this.casterLF = casterLF;
	}

	public float getCasterRF() {
		return casterRF;
	}

	public void setCasterRF(float casterRF) {
		this.casterRF = casterRF;
	}

	public float getCasterLR() {
		return casterLR;
	}

	public void setCasterLR(float casterLR) {
		this.casterLR = casterLR;
	}

	public float getCasterRR() {
		return casterRR;
	}

	public void setCasterRR(float casterRR) {
		this.casterRR = casterRR;
	}

	public float getCamberLF() {
		return camberLF;
	}

	public void setCamberLF(float camberLF) {
		this.camberLF = camberLF;
	}

	public float getCamberRF() {
		return camberRF;
	}

	public void setCamberRF(float camberRF) {
		this.camberRF = camberRF;
	}

	public float getCamberLR() {
		return camberLR;
	}

	public void setCamberLR(float camberLR) {
		this.camberLR = camberLR;
	}

	public float getCamberRR() {
		return camberRR;
	}

	public void setCamberRR(float camberRR) {
		this.camberRR = camberRR;
	}

	/**
	 * Toe has one value per axle: front at index 32 and rear at 33.
	 */
	public float getToeFront() {
		return toeFront;
	}

	public void setToeFront(float toeFront) {
		this.toeFront = toeFront;
	}

	public float getToeRear() {
		return toeRear;
	}

	public void setToeRear(float toeRear) {
		this.toeRear = toeRear;
	}

	/**
	 * Ride heights are stored in ride_height_* at indexes 34 to 37; the constructor's parameter
	 * names such as rideLF do not carry over to the columns.
	 */
	public float getRideHeightLF() {
		return rideHeightLF;
	}

	public void setRideHeightLF(float rideHeightLF) {
		this.rideHeightLF = rideHeightLF;
	}

	public float getRideHeightRF() {
		return rideHeightRF;
	}

	public void setRideHeightRF(float rideHeightRF) {
		this.rideHeightRF = rideHeightRF;
	}

	public float getRideHeightLR() {
		return rideHeightLR;
	}

	public void setRideHeightLR(float rideHeightLR) {
		this.rideHeightLR = rideHeightLR;
	}

	public float getRideHeightRR() {
		return rideHeightRR;
	}

	public void setRideHeightRR(float rideHeightRR) {
		this.rideHeightRR = rideHeightRR;
	}

	/**
	 * No column backs this value, so load never changes it and populateContentValues never writes
	 * it; the same holds for the other three corner weights.
	 */
	public float getCornerWeightLF() {
		return cornerWeightLF;
	}

	public void setCornerWeightLF(float cornerWeightLF) {
		this.cornerWeightLF = cornerWeightLF;
	}

	public float getCornerWeightRF() {
		return cornerWeightRF;
	}

	public void setCornerWeightRF(float cornerWeightRF) {
		this.cornerWeightRF = cornerWeightRF;
	}

	public float getCornerWeightLR() {
		return cornerWeightLR;
	}

	public void setCornerWeightLR(float cornerWeightLR) {
		this.cornerWeightLR = cornerWeightLR;
	}

	public float getCornerWeightRR() {
		return cornerWeightRR;
	}

	public void setCornerWeightRR(float cornerWeightRR) {
		this.cornerWeightRR = cornerWeightRR;
	}

	/**
	 * map is text, stored in column "map" at index 39.
	 */
	public String getMap() {
		return map;
	}

	public void setMap(String map) {
		this.map = map;
	}

	/**
	 * Stored in air_fuel at index 40, followed by boost and gear_ratio at 41 and 42.
	 */
	public float getAirFuel() {
		return airFuel;
	}

	public void setAirFuel(float airFuel) {
		this.airFuel = airFuel;
	}

	public float getBoost() {
		return boost;
	}

	public void setBoost(float boost) {
		this.boost = boost;
	}

	public float getGearRatio() {
		return gearRatio;
	}

	public void setGearRatio(float gearRatio) {
		this.gearRatio = gearRatio;
	}

	/**
	 * tires is text at index 44, and the four pressures follow at 45 to 48.
	 */
	public String getTires() {
		return tires;
	}

	public void setTires(String tires) {
		this.tires = tires;
	}

	public float getPressureLF() {
		return pressureLF;
	}

	public void setPressureLF(float pressureLF) {
		this.pressureLF = pressureLF;
	}

	public float getPressureRF() {
		return pressureRF;
	}

	public void setPressureRF(float pressureRF) {
		this.pressureRF = pressureRF;
	}

	public float getPressureLR() {
		return pressureLR;
	}

	public void setPressureLR(float pressureLR) {
		this.pressureLR = pressureLR;
	}

	public float getPressureRR() {
		return pressureRR;
	}

	public void setPressureRR(float pressureRR) {
		this.pressureRR = pressureRR;
	}

	/**
	 * The four section notes are text columns: brake_notes at 9, suspension_notes at 38,
	 * engine_notes at 43 and tire_notes at 49.
	 */
	public String getBrakeNotes() {
		return brakeNotes;
	}

	public void setBrakeNotes(String brakeNotes) {
		this.brakeNotes = brakeNotes;
	}

	public String getSuspensionNotes() {
		return suspensionNotes;
	}

	public void setSuspensionNotes(String suspensionNotes) {
		this.suspensionNotes = suspensionNotes;
	}

	public String getEngineNotes() {
		return engineNotes;
	}

	public void setEngineNotes(String engineNotes) {
		this.engineNotes = engineNotes;
	}

	public String getTireNotes() {
		return tireNotes;
	}

	public void setTireNotes(String tireNotes) {
		this.tireNotes = tireNotes;
	}

	/**
	 * Fills values with one entry per column for this setup, including the shared fields name,
	 * raceEngineer and generalNotes. The key strings must match the table's column names exactly;
	 * a misspelt key is not caught here. No id is put, so the id is never among the written
	 * columns, and the corner weights, which have no column, are left out.
	 */
	protected void populateContentValues(ContentValues values) {
		// ContentValues is keyed by column name, so the order of the puts here does not have to
		// follow COLUMNS.
		values.put("name", name);
		// raceEngineer goes to race_engineer and generalNotes to general_notes; these field and
		// column names differ in form.
		values.put("race_engineer", raceEngineer);
		values.put("general_notes", generalNotes);
		
		// Null strings are put as null entries, not skipped, so an unset field clears its column.
		values.put("front_pads", frontPads);
		values.put("rear_pads", rearPads);
		values.put("front_rotors", frontRotors);
		values.put("rear_rotors", rearRotors);
		// Floats are put as Float objects, so 0.0f from an unset field is written as a real zero
		// rather than a missing value.
		values.put("brake_bias", brakeBias);
		values.put("brake_notes", brakeNotes);

		values.put("front_shocks", frontShocks);
		values.put("rear_shocks", rearShocks);
		values.put("front_springs", frontSprings);
		values.put("rear_springs", rearSprings);
		values.put("compression_lf", compressionLF);
		values.put("compression_rf", compressionRF);
		values.put("compression_lr", compressionLR);
		values.put("compression_rr", compressionRR);
		values.put("rebound_lf", reboundLF);
		values.put("rebound_rf", reboundRF);
		values.put("rebound_lr", reboundLR);
		values.put("rebound_rr", reboundRR);
		values.put("front_sway", frontSway);
		values.put("rear_sway", rearSway);
		values.put("caster_lf", casterLF);
		values.put("caster_rf", casterRF);
		values.put("caster_lr", casterLR);
		values.put("caster_rr", casterRR);
		values.put("camber_lf", camberLF);
		values.put("camber_rf", camberRF);
		values.put("camber_lr", camberLR);
		values.put("camber_rr", camberRR);
		values.put("toe_front", toeFront);
		values.put("toe_rear", toeRear);
		// The ride height keys carry the word "height", unlike the constructor parameters.
		values.put("ride_height_lf", rideHeightLF);
		values.put("ride_height_rf", rideHeightRF);
		values.put("ride_height_lr", rideHeightLR);
		values.put("ride_height_rr", rideHeightRR);
		values.put("suspension_notes", suspensionNotes);

		values.put("map", map);
		values.put("air_fuel", airFuel);
		values.put("boost", boost);
		values.put("gear_ratio", gearRatio);
		values.put("engine_notes", engineNotes);

		values.put("tires", tires);
		values.put("pressure_lf", pressureLF);
		values.put("pressure_rf", pressureRF);
		values.put("pressure_lr", pressureLR);
		values.put("pressure_rr", pressureRR);
		values.put("tire_notes", tireNotes);

		// selected is written with the rest, so saving a setup also saves its selection state.
		values.put("selected", selected);
	}

	/**
	 * Columns read by load, in the order of its indexes. The selected flag comes last.
	 */
	private static final String[] COLUMNS = {"_id", "name", "race_engineer", "general_notes",
		"front_pads", "rear_pads", "front_rotors", "rear_rotors", "brake_bias", "brake_notes",
		"front_shocks", "rear_shocks", "front_springs", "rear_springs",
		"compression_lf", "compression_rf", "compression_lr", "compression_rr",
		"rebound_lf", "rebound_rf", "rebound_lr", "rebound_rr", "front_sway", "rear_sway",
		"caster_lf", "caster_rf", "caster_lr", "caster_rr",
		"camber_lf", "camber_rf", "camber_lr", "camber_rr", "toe_front", "toe_rear",
		"ride_height_lf", "ride_height_rf", "ride_height_lr", "ride_height_rr", "suspension_notes",
		"map", "air_fuel", "boost", "gear_ratio", "engine_notes",
		"tires", "pressure_lf", "pressure_rf", "pressure_lr", "pressure_rr", "tire_notes", "selected"};

	/**
	 * The same value every where clause in this class selects by.
	 */
	@Override
	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The new name reaches the row only when update runs.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getRaceEngineer() {
		return raceEngineer;
	}

	public void setRaceEngineer(String raceEngineer) {
		this.raceEngineer = raceEngineer;
	}

	public String getGeneralNotes() {
		return generalNotes;
	}

	public void setGeneralNotes(String generalNotes) {
		this.generalNotes = generalNotes;
	}

	/**
	 * Reflects memory only: saving another setup as selected clears this row, but not this object
	 * until refresh.
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Saving with false clears only this row; the other rows keep their flags.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * A field-by-field copy, id included; inserting the copy gives it an id of its own.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Every field is a primitive or a String, so the shallow copy from Object.clone shares
		// nothing that can change; the copy also keeps selected, so inserting a selected copy
		// clears the original's stored flag.
		return super.clone();
	}

	@Override
	public boolean insert(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		populateContentValues(values);
		// deselectAll runs before the insert, so the new row ends up the only one with selected
		// set.
		if (selected) {
			deselectAll(db);
		}
		// insert returns -1 on failure, e.g. on a constraint violation; id then keeps its old
		// value.
		long rowId = db.insert("setup", null, values);
		if (rowId == -1) {
			return false;
		}
		id = rowId;
		return true;
	}

	@Override
	public boolean update(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		populateContentValues(values);
		// deselectAll clears this row as well, and the update that follows writes selected back as
		// true, so the clear must come before the write.
		if (selected) {
			deselectAll(db);
		}
		// True only when exactly one row had this id; a missing row gives false.
		return db.update("setup", values, "_id=?", new String[] {Long.toString(id)}) == 1;
	}

	/**
	 * Sessions that point at this setup get setup_id -1 before the setup row is removed.
	 */
	@Override
	public boolean delete(SQLiteDatabase db) {
		String[] args = {Long.toString(id)};
		ContentValues values = new ContentValues();
		values.put("setup_id", -1);
		// Sessions are unlinked first, even when no setup row has this id, and the return value
		// reflects only the setup delete; Session.load treats the -1 as no setup.
		db.update("session", values, "setup_id=?", args);
		return db.delete("setup", "_id=?", args) > 0;
	}

	/**
	 * Rereads every stored column; when no row has this id, the fields keep their values.
	 */
	@Override
	public void refresh(SQLiteDatabase db) {
		// load also rewrites id, with the same value.
		Cursor cursor = db.query("setup", COLUMNS, "_id=?", new String[] {Long.toString(id)}, null, null, null);
		if (cursor.moveToFirst()) {
			load(cursor);
		}
		cursor.close();
	}

	private void deselectAll(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("selected", false);
		// A null where clause matches every row, this setup's row included.
		db.update("setup", values, null, null);
	}

	/**
	 * Reads the row under the cursor, whose columns are COLUMNS.
	 */
	private void load(Cursor c) {
		id = c.getLong(0);
		name = c.getString(1);
		raceEngineer = c.getString(2);
		generalNotes = c.getString(3);
		frontPads = c.getString(4);
		rearPads = c.getString(5);
		frontRotors = c.getString(6);
		rearRotors = c.getString(7);
		brakeBias = c.getFloat(8);
		brakeNotes = c.getString(9);
		frontShocks = c.getString(10);
		rearShocks = c.getString(11);
		frontSprings = c.getString(12);
		rearSprings = c.getString(13);
		compressionLF = c.getFloat(14);
		compressionRF = c.getFloat(15);
		compressionLR = c.getFloat(16);
		compressionRR = c.getFloat(17);
		reboundLF = c.getFloat(18);
		reboundRF = c.getFloat(19);
		reboundLR = c.getFloat(20);
		reboundRR = c.getFloat(21);
		frontSway = c.getFloat(22);
		rearSway = c.getFloat(23);
		casterLF = c.getFloat(24);
		casterRF = c.getFloat(25);
		casterLR = c.getFloat(26);
		casterRR = c.getFloat(27);
		camberLF = c.getFloat(28);
		camberRF = c.getFloat(29);
		camberLR = c.getFloat(30);
		camberRR = c.getFloat(31);
		toeFront = c.getFloat(32);
		toeRear = c.getFloat(33);
		rideHeightLF = c.getFloat(34);
		rideHeightRF = c.getFloat(35);
		rideHeightLR = c.getFloat(36);
		rideHeightRR = c.getFloat(37);
		suspensionNotes = c.getString(38);
		map = c.getString(39);
		airFuel = c.getFloat(40);
		boost = c.getFloat(41);
		gearRatio = c.getFloat(42);
		engineNotes = c.getString(43);
		tires = c.getString(44);
		pressureLF = c.getFloat(45);
		pressureRF = c.getFloat(46);
		pressureLR = c.getFloat(47);
		pressureRR = c.getFloat(48);
		tireNotes = c.getString(49);
		// Any stored value other than 1 reads as false; a boolean put through ContentValues is
		// stored as 1 or 0.
		selected = c.getInt(50) == 1;
	}

	private static ArrayList<Setup> query(SQLiteDatabase db, String selection, String[] args) {
		// Rows come in ascending _id order, which is what lets getSelectedSetup pick the lowest
		// id.
		Cursor cursor = db.query("setup", COLUMNS, selection, args, null, null, "_id");
		ArrayList<Setup> setups = new ArrayList<Setup>();
		while (cursor.moveToNext()) {
			// load overwrites the name given here along with every column, including id.
			Setup setup = new Setup(cursor.getString(1));
			setup.load(cursor);
			setups.add(setup);
		}
		cursor.close();
		return setups;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public static Setup getSetupById(long id, SQLiteDatabase db) {
		ArrayList<Setup> setups = query(db, "_id=?", new String[] {Long.toString(id)});
		return setups.isEmpty() ? null : setups.get(0);
	}

	/**
	 * Returns null when none is selected; if several are, the lowest id wins.
	 */
	public static Setup getSelectedSetup(SQLiteDatabase db) {
		// selected=1 matches the value a true flag is stored as.
		ArrayList<Setup> setups = query(db, "selected=1", null);
		return setups.isEmpty() ? null : setups.get(0);
	}

	/**
	 * A setup row has no child rows, so the list holds complete setups: updating one of them
	 * keeps all its stored values.
	 */
	public static ArrayList<Setup> getAllSetupsShallow(SQLiteDatabase db) {
		return query(db, null, null);
	}

	/**
	 * Each delete also unlinks that setup's sessions.
	 */
	public static void deleteAllSetups(SQLiteDatabase db) {
		// The full list is loaded and each setup is deleted in turn, so n setups cost n session
		// updates plus n setup deletes.
		for (Setup setup : getAllSetupsShallow(db)) {
			setup.delete(db);
		}
	}
}
