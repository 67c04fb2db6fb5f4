/*
 * Holds one motorcycle setup as brake, suspension, engine and tire values, on top of the name,
 * race engineer, general notes and selected state kept by Setup, and flattens all of them into
 * ContentValues for storage. Values come in through one of four constructors or the per-field
 * setters, and go out through the getters or populateContentValues. Every constructor passes the
 * same constant 1 to the Setup constructor. No constructor or setter checks ranges or nulls, so
 * whatever is stored is exactly what populateContentValues writes out.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.ContentValues;

/**
 * Instances are plain mutable holders: each front/rear pair is two independent values, and nothing
 * links one field to another.
 */
public class MotorcycleSetup extends Setup {
	/**
	 * Brake group: pads and rotors are free text and brakeBias is the only number. brakeNotes
	 * closes the group, and the same pattern of part names, numbers and a notes string repeats for
	 * the suspension, engine and tire groups below.
	 */
	private String frontPads;
	private String rearPads;
	private String frontRotors;
	private String rearRotors;
	private float brakeBias;
	private String brakeNotes;
	/**
	 * Suspension group: oil weights are kept as text, so they are stored unparsed. Sag, spring
	 * rates, damping, preload and heights are floats, and they stay 0f when a short constructor is
	 * used.
	 */
	private String forkOilWeight;
	private String rearShockOilWeight;
	private float forkHeight;
	private float riderSagFront;
	private float riderSagRear;
	private float staticSagFront;
	private float staticSagRear;
	private String frontShocks;
	private String rearShocks;
	private String frontSprings;
	private String rearSprings;
	private float springRateFront;
	private float springRateRear;
	private float compressionFront;
	private float compressionRear;
	private float reboundFront;
	private float reboundRear;
	private float preloadFront;
	private float preloadRear;
	private float rideHeightFront;
	private float rideHeightRear;
	private String suspensionNotes;
	/**
	 * Engine group: map is free text; airFuel, boost and gearRatio are floats with no unit or
	 * range enforced here.
	 */
	private String map;
	private float airFuel;
	private float boost;
	private float gearRatio;
	private String engineNotes;
	/**
	 * Tire group: makes and compounds are text, while diameters and pressures are floats. In both
	 * full constructors pressureRear is taken before pressureFront.
	 */
	private String tiresFront;
	private String tiresRear;
	private String compoundFront;
	private String compoundRear;
	private float diameterFront;
	private float diameterRear;
	private float pressureFront;
	private float pressureRear;
	private String tireNotes;
	
	/**
	 * Full constructor for a setup that already has an id. selected is not a parameter here, so it
	 * keeps whatever the Setup constructor gives it. Callers must follow the exact parameter
	 * order, and pressureRear comes before pressureFront, the reverse of every other front/rear
	 * pair. Because both are floats, a call written front-then-rear compiles and silently swaps
	 * the two pressures.
	 */
	public MotorcycleSetup(long id, String name, String raceEngineer, String generalNotes, String frontPads, String rearPads, String frontRotors, 
			String rearRotors, float brakeBias, String brakeNotes, String forkOilWeight, String rearShockOilWeight, float forkHeight, 
			float riderSagFront, float riderSagRear, float staticSagFront, float staticSagRear, String frontShocks, String rearShocks,
			String frontSprings, String rearSprings, float springRateFront, float springRateRear, float compressionFront, 
			float compressionRear, float reboundFront, float reboundRear, float preloadFront, float preloadRear, 
			float rideHeightFront, float rideHeightRear, String suspensionNotes, String map, float airFuel, float boost, 
			float gearRatio, String engineNotes, String tiresFront, String tiresRear, String compoundFront, String compoundRear,
			float diameterFront, float diameterRear, float pressureRear, float pressureFront, String tireNotes) {
		// Every constructor passes the same constant 1, so setups built by different constructors
		// agree on it; changing it in only one place would break that.
		super(id, 1, name, raceEngineer, generalNotes);
		this.frontPads = frontPads;
		this.rearPads = rearPads;
		this.frontRotors = frontRotors;
		this.rearRotors = rearRotors;
		this.brakeBias = brakeBias;
		this.brakeNotes = brakeNotes;
		this.forkOilWeight = forkOilWeight;
		this.rearShockOilWeight = rearShockOilWeight;
		this.forkHeight = forkHeight;
		this.riderSagFront = riderSagFront;
		this.riderSagRear = riderSagRear;
		this.staticSagFront = staticSagFront;
		this.staticSagRear = staticSagRear;
		this.frontShocks = frontShocks;
		this.rearShocks = rearShocks;
		this.frontSprings = frontSprings;
		this.rearSprings = rearSprings;
		this.springRateFront = springRateFront;
		this.springRateRear = springRateRear;
		this.compressionFront = compressionFront;
		this.compressionRear = compressionRear;
		this.reboundFront = reboundFront;
		this.reboundRear = reboundRear;
		this.preloadFront = preloadFront;
		this.preloadRear = preloadRear;
		this.rideHeightFront = rideHeightFront;
		this.rideHeightRear = rideHeightRear;
		this.suspensionNotes = suspensionNotes;
		this.map = map;
		this.airFuel = airFuel;
		this.boost = boost;
		this.gearRatio = gearRatio;
		this.engineNotes = engineNotes;
		this.tiresFront = tiresFront;
		this.tiresRear = tiresRear;
		this.compoundFront = compoundFront;
		this.compoundRear = compoundRear;
		this.diameterFront = diameterFront;
		this.diameterRear = diameterRear;
		this.pressureFront = pressureFront;
		this.pressureRear = pressureRear;
		this.tireNotes = tireNotes;
	}

	/**
	 * Same field list without an id but with selected, which is handed on to Setup. The same
	 * ordering rule applies, including pressureRear before pressureFront.
	 */
	public MotorcycleSetup(String name, String raceEngineer, String generalNotes, String frontPads, String rearPads, String frontRotors, 
			String rearRotors, float brakeBias, String brakeNotes, String forkOilWeight, String rearShockOilWeight, float forkHeight, 
			float riderSagFront, float riderSagRear, float staticSagFront, float staticSagRear, String frontShocks, String rearShocks,
			String frontSprings, String rearSprings, float springRateFront, float springRateRear, float compressionFront, 
			float compressionRear, float reboundFront, float reboundRear, float preloadFront, float preloadRear, 
			float rideHeightFront, float rideHeightRear, String suspensionNotes, String map, float airFuel, float boost, 
			float gearRatio, String engineNotes, String tiresFront, String tiresRear, String compoundFront, String compoundRear,
			float diameterFront, float diameterRear, float pressureRear, float pressureFront, String tireNotes, boolean selected) {
		super(1, name, raceEngineer, generalNotes, selected);
		this.frontPads = frontPads;
		this.rearPads = rearPads;
		this.frontRotors = frontRotors;
		this.rearRotors = rearRotors;
		this.brakeBias = brakeBias;
		this.brakeNotes = brakeNotes;
		this.forkOilWeight = forkOilWeight;
		this.rearShockOilWeight = rearShockOilWeight;
		this.forkHeight = forkHeight;
		this.riderSagFront = riderSagFront;
		this.riderSagRear = riderSagRear;
		this.staticSagFront = staticSagFront;
		this.staticSagRear = staticSagRear;
		this.frontShocks = frontShocks;
		this.rearShocks = rearShocks;
		this.frontSprings = frontSprings;
		this.rearSprings = rearSprings;
		this.springRateFront = springRateFront;
		this.springRateRear = springRateRear;
		this.compressionFront = compressionFront;
		this.compressionRear = compressionRear;
		this.reboundFront = reboundFront;
		this.reboundRear = reboundRear;
		this.preloadFront = preloadFront;
		this.preloadRear = preloadRear;
		this.rideHeightFront = rideHeightFront;
		this.rideHeightRear = rideHeightRear;
		this.suspensionNotes = suspensionNotes;
		this.map = map;
		this.airFuel = airFuel;
		this.boost = boost;
		this.gearRatio = gearRatio;
		this.engineNotes = engineNotes;
		this.tiresFront = tiresFront;
		this.tiresRear = tiresRear;
		this.compoundFront = compoundFront;
		this.compoundRear = compoundRear;
		this.diameterFront = diameterFront;
		this.diameterRear = diameterRear;
		this.pressureFront = pressureFront;
		this.pressureRear = pressureRear;
		this.tireNotes = tireNotes;
	}

	/**
	 * Minimal constructors set only the id and/or the name. Every String field stays null and
	 * every float stays 0f until the setters fill them, and populateContentValues puts those nulls
	 * and zeros as they are.
	 */
	public MotorcycleSetup(long id, String name) {
		super(id, 1, name);
	}

	/**
	 * Name-only form: neither an id nor selected is passed to Setup.
	 */
	public MotorcycleSetup(String name) {
		super(1, name);
	}

	/**
	 * Plain accessors follow for every field. None of them validates or converts, so for example
	 * setPressureFront(-5f) is stored and later written unchanged.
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

	public String getBrakeNotes() {
		return brakeNotes;
	}

	public void setBrakeNotes(String brakeNotes) {
		this.brakeNotes = brakeNotes;
	}

	public String getForkOilWeight() {
		return forkOilWeight;
	}

	public void setForkOilWeight(String forkOilWeight) {
		this.forkOilWeight = forkOilWeight;
	}

	public String getRearShockOilWeight() {
		return rearShockOilWeight;
	}

	public void setRearShockOilWeight(String rearShockOilWeight) {
		this.rearShockOilWeight = rearShockOilWeight;
	}

	public float getForkHeight() {
		return forkHeight;
	}

	public void setForkHeight(float forkHeight) {
		this.forkHeight = forkHeight;
	}

	public float getRiderSagFront() {
		return riderSagFront;
	}

	public void setRiderSagFront(float riderSagFront) {
		this.riderSagFront = riderSagFront;
	}

	public float getRiderSagRear() {
		return riderSagRear;
	}

	public void setRiderSagRear(float riderSagRear) {
		this.riderSagRear = riderSagRear;
	}

	public float getStaticSagFront() {
		return staticSagFront;
	}

	public void setStaticSagFront(float staticSagFront) {
		this.staticSagFront = staticSagFront;
	}

	public float getStaticSagRear() {
		return staticSagRear;
	}

	public void setStaticSagRear(float staticSagRear) {
		this.staticSagRear = staticSagRear;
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

	public float getSpringRateFront() {
		return springRateFront;
	}

	public void setSpringRateFront(float springRateFront) {
		this.springRateFront = springRateFront;
	}

	public float getSpringRateRear() {
		return springRateRear;
	}

	public void setSpringRateRear(float springRateRear) {
		this.springRateRear = springRateRear;
	}

	public float getCompressionFront() {
		return compressionFront;
	}

	public void setCompressionFront(float compressionFront) {
		this.compressionFront = compressionFront;
	}

	public float getCompressionRear() {
		return compressionRear;
	}

	public void setCompressionRear(float compressionRear) {
		this.compressionRear = compressionRear;
	}

	public float getReboundFront() {
		return reboundFront;
	}

	public void setReboundFront(float reboundFront) {
		this.reboundFront = reboundFront;
	}

	public float getReboundRear() {
		return reboundRear;
	}

	public void setReboundRear(float reboundRear) {
		this.reboundRear = reboundRear;
	}

	public float getPreloadFront() {
		return preloadFront;
	}

	public void setPreloadFront(float preloadFront) {
		this.preloadFront = preloadFront;
	}

	public float getPreloadRear() {
		return preloadRear;
	}

	public void setPreloadRear(float preloadRear) {
		this.preloadRear = preloadRear;
	}

	public float getRideHeightFront() {
		return rideHeightFront;
	}

	public void setRideHeightFront(float rideHeightFront) {
		this.rideHeightFront = rideHeightFront;
	}

	public float getRideHeightRear() {
		return rideHeightRear;
	}

	public void setRideHeightRear(float rideHeightRear) {
		this.rideHeightRear = rideHeightRear;
	}

	public String getSuspensionNotes() {
		return suspensionNotes;
	}

	public void setSuspensionNotes(String suspensionNotes) {
		this.suspensionNotes = suspensionNotes;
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

	public String getEngineNotes() {
		return engineNotes;
	}

	public void setEngineNotes(String engineNotes) {
		this.engineNotes = engineNotes;
	}

	public String getTiresFront() {
		return tiresFront;
	}

	public void setTiresFront(String tiresFront) {
		this.tiresFront = tiresFront;
	}

	public String getTiresRear() {
		return tiresRear;
	}

	public void setTiresRear(String tiresRear) {
		this.tiresRear = tiresRear;
	}

	public String getCompoundFront() {
		return compoundFront;
	}

	public void setCompoundFront(String compoundFront) {
		this.compoundFront = compoundFront;
	}

	public String getCompoundRear() {
		return compoundRear;
	}

	public void setCompoundRear(String compoundRear) {
		this.compoundRear = compoundRear;
	}

	public float getDiameterFront() {
		return diameterFront;
	}

	public void setDiameterFront(float diameterFront) {
		this.diameterFront = diameterFront;
	}

	public float getDiameterRear() {
		return diameterRear;
	}

	public void setDiameterRear(float diameterRear) {
		this.diameterRear = diameterRear;
	}

	public float getPressureFront() {
		return pressureFront;
	}

	public void setPressureFront(float pressureFront) {
		this.pressureFront = pressureFront;
	}

	public float getPressureRear() {
		return pressureRear;
	}

	public void setPressureRear(float pressureRear) {
		this.pressureRear = pressureRear;
	}

	public String getTireNotes() {
		return tireNotes;
	}

	public void setTireNotes(String tireNotes) {
		this.tireNotes = tireNotes;
	}

	/**
	 * Both overrides read and write the inherited selected field directly, and
	 * populateContentValues picks up any change on its next call.
	 */
	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Puts 47 keys in a fixed order: type, name, race_engineer and general_notes from Setup, then
	 * the 42 subclass fields, then selected. The id is not put. Floats go through the Float
	 * overload and selected through the Boolean overload of ContentValues.put, and a key already
	 * present in values is replaced.
	 */
	@Override
	protected void populateContentValues(ContentValues values) {
		values.put("type", this.type);
		values.put("name", this.name);
		values.put("race_engineer", this.raceEngineer);
		values.put("general_notes", this.generalNotes);
		// Keys are literal strings, independent of the field names. Renaming a field needs no
		// change here, but changing a key changes which column the value is stored under.
		values.put("front_pads", this.frontPads);
		values.put("rear_pads", this.rearPads);
		values.put("front_rotors", this.frontRotors);
		values.put("rear_rotors", this.rearRotors);
		values.put("brake_bias", this.brakeBias);
		values.put("brake_notes", this.brakeNotes);
		values.put("fork_oil_weight", this.forkOilWeight);
		values.put("rear_shock_oil_weight", this.rearShockOilWeight);
		values.put("fork_height", this.forkHeight);
		values.put("rider_sag_front", this.riderSagFront);
		values.put("rider_sag_rear", this.riderSagRear);
		values.put("static_sag_front", this.staticSagFront);
		values.put("static_sag_rear", this.staticSagRear);
		values.put("front_shocks", this.frontShocks);
		values.put("rear_shocks", this.rearShocks);
		values.put("front_springs", this.frontSprings);
		values.put("rear_springs", this.rearSprings);
		values.put("spring_rate_front", this.springRateFront);
		values.put("spring_rate_rear", this.springRateRear);
		values.put("compression_front", this.compressionFront);
		values.put("compression_rear", this.compressionRear);
		values.put("rebound_front", this.reboundFront);
		values.put("rebound_rear", this.reboundRear);
		values.put("preload_front", this.preloadFront);
		values.put("preload_rear", this.preloadRear);
		values.put("ride_height_front", this.rideHeightFront);
		values.put("ride_height_rear", this.rideHeightRear);
		values.put("suspension_notes", this.suspensionNotes);
		values.put("map", this.map);
		values.put("air_fuel", this.airFuel);
		values.put("boost", this.boost);
		values.put("gear_ratio", this.gearRatio);
		values.put("engine_notes", this.engineNotes);
		values.put("tires_front", this.tiresFront);
		values.put("tires_rear", this.tiresRear);
		values.put("compound_front", this.compoundFront);
		values.put("compound_rear", this.compoundRear);
		values.put("diameter_front", this.diameterFront);
		values.put("diameter_rear", this.diameterRear);
		values.put("pressure_front", this.pressureFront);
		values.put("pressure_rear", this.pressureRear);
		values.put("tire_notes", this.tireNotes);
		// selected comes from Setup and is set only through the selected-taking constructor or
		// setSelected.
		values.put("selected", this.selected);
	}
}
