package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.ContentValues;

/**
 * Car setup record: brake, suspension, engine and tire settings added to the shared Setup fields.
 * Strings hold text and floats hold numeric settings. None are validated here, and all of them are
 * written out by populateContentValues.
 */
public class CarSetup extends Setup {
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
	 * assignments below. Setup gets 0 as its second argument and no selected flag is taken, so
	 * selection is left to Setup.
	 */
	public CarSetup(long id, String name, String engineer, String notes,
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
		// Setup receives the shared fields; everything after notes belongs to CarSetup itself.
		super(id, 0, name, engineer, notes);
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
	 * Same field list as the id constructor, but with no id and a trailing selected flag passed to
	 * Setup. Any change to the field list must be made in both constructors and in
	 * populateContentValues, or the value will not be written out.
	 */
	public CarSetup(String name, String engineer, String notes,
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
		// Unlike the id constructor, Setup receives no id here, only 0 and the selected flag.
		super(0, name, engineer, notes, selected);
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
	public CarSetup(long id, String name) {
		super(id, 0, name);
	}
	
	/**
	 * Name-only variant of the constructor above, with the same defaults and no id.
	 */
	public CarSetup(String name) {
		super(0, name);
	}

	/**
	 * The getters and setters below return and store values unchanged, with no range or null
	 * checks. A setter's change shows up in the next populateContentValues call.
	 */
	public String getFrontPads() {
		return frontPads;
	}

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

	public String getMap() {
		return map;
	}

	public void setMap(String map) {
		this.map = map;
	}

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
	 * Fills values with one entry per column for this setup, including the shared Setup fields
	 * type, name, raceEngineer and generalNotes. The key strings must match the table's column
	 * names exactly; a misspelt key is not caught here. No id is put, so the id is never among the
	 * written columns.
	 */
	@Override
	protected void populateContentValues(ContentValues values) {
		values.put("type", type);
		values.put("name", name);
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
		values.put("ride_height_lf", rideHeightLF);
		values.put("ride_height_rf", rideHeightRF);
		values.put("ride_height_lr", rideHeightLR);
		values.put("ride_height_rr", rideHeightRR);
		values.put("corner_weight_lf", cornerWeightLF);
		values.put("corner_weight_rf", cornerWeightRF);
		values.put("corner_weight_lr", cornerWeightLR);
		values.put("corner_weight_rr", cornerWeightRR);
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
}
