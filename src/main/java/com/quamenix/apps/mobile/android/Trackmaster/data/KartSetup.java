/*
 * Holds one kart's setup sheet as a data object and copies it into an Android ContentValues map
 * for storage. Each constructor passes the type code 2 to the base Setup, along with whatever
 * shared name, engineer, notes and selection arguments it has. The full constructors then fill
 * every kart field, while the name-only ones leave them all at Java defaults. Between construction
 * and saving, the fields are read and changed only through plain getters and setters, with no
 * checks. populateContentValues copies the inherited base fields and every kart field into the map
 * under fixed snake_case keys, so what gets written is whatever the fields hold when it is called.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.ContentValues;

/**
 * Reads Setup's type, name, raceEngineer, generalNotes and selected fields directly, so those must
 * stay visible to this subclass; the kart fields below exist only here.
 */
public class KartSetup extends Setup {

    /**
     * Text fields stay null until a full constructor or a setter assigns them; the two name-only
     * constructors leave every one of them null.
     */
    private String frontPads, rearPads, frontRotors, rearRotors, brakeNotes;
    /**
     * Numeric fields default to 0.0f when not assigned, so a stored zero looks the same whether it
     * was measured or never set. Corner values come in fours with the suffixes LF, RF, LR and RR,
     * and each has its own key in populateContentValues.
     */
    private float brakeBias, casterLF, casterRF, casterLR, casterRR, camberLF, camberRF, camberLR, camberRR;
    private float toeFront, toeRear, rideHeightLF, rideHeightRF, rideHeightLR, rideHeightRR;
    private float cornerWeightLF, cornerWeightRF, cornerWeightLR, cornerWeightRR;
    private float trackWidthFront, trackWidthRear, seatPos, seatAngle, ackerman, hubWidthFront, hubWidthRear;
    private String suspensionNotes;
    /**
     * axleDia is numeric while the axleStiff field beside it is free text, so the two land in the
     * map as a Float and a String.
     */
    private float axleDia;
    private String axleStiff;
    private float jetSize, gearRatio;
    private String engineNotes, tires;
    private float pressureLF, pressureRF, pressureLR, pressureRR;
    private String tireNotes;

    /**
     * Full constructor for a setup that already has an id, with parameters in the same order as
     * the assignments below. Long runs of float parameters share one type, so swapping two of
     * them, say camberLF and camberRF, still compiles and stores each value in the other's field.
     * No selected flag is taken, so it stays at whatever this Setup constructor gives it.
     */
    public KartSetup(long id, String name, String raceEngineer, String generalNotes, String frontPads, String rearPads, String frontRotors, String rearRotors, float brakeBias, String brakeNotes, float casterLF, float casterRF, float casterLR, float casterRR, float camberLF, float camberRF, float camberLR, float camberRR, float toeFront, float toeRear, float rideHeightLF, float rideHeightRF, float rideHeightLR, float rideHeightRR, float cornerWeightLF, float cornerWeightRF, float cornerWeightLR, float cornerWeightRR, float trackWidthFront, float trackWidthRear, float seatPos, float seatAngle, float ackerman, float hubWidthFront, float hubWidthRear, String suspensionNotes, float axleDia, String axleStiff, float jetSize, float gearRatio, String engineNotes, String tires, float pressureLF, float pressureRF, float pressureLR, float pressureRR, String tireNotes) {
        // setup type 2 is a kart
        super(id, 2, name, raceEngineer, generalNotes);
        this.frontPads = frontPads;
        this.rearPads = rearPads;
        this.frontRotors = frontRotors;
        this.rearRotors = rearRotors;
        this.brakeBias = brakeBias;
        this.brakeNotes = brakeNotes;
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
        this.rideHeightLF = rideHeightLF;
        this.rideHeightRF = rideHeightRF;
        this.rideHeightLR = rideHeightLR;
        this.rideHeightRR = rideHeightRR;
        this.cornerWeightLF = cornerWeightLF;
        this.cornerWeightRF = cornerWeightRF;
        this.cornerWeightLR = cornerWeightLR;
        this.cornerWeightRR = cornerWeightRR;
        this.trackWidthFront = trackWidthFront;
        this.trackWidthRear = trackWidthRear;
        this.seatPos = seatPos;
        this.seatAngle = seatAngle;
        this.ackerman = ackerman;
        this.hubWidthFront = hubWidthFront;
        this.hubWidthRear = hubWidthRear;
        this.suspensionNotes = suspensionNotes;
        this.axleDia = axleDia;
        this.axleStiff = axleStiff;
        this.jetSize = jetSize;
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
     * Takes the same field list as the constructor above but has no id and adds a trailing
     * selected flag. That flag goes to the Setup constructor together with type 2, not into a
     * field of this class; isSelected later reads it from there.
     */
    public KartSetup(String name, String raceEngineer, String generalNotes, String frontPads, String rearPads, String frontRotors, String rearRotors, float brakeBias, String brakeNotes, float casterLF, float casterRF, float casterLR, float casterRR, float camberLF, float camberRF, float camberLR, float camberRR, float toeFront, float toeRear, float rideHeightLF, float rideHeightRF, float rideHeightLR, float rideHeightRR, float cornerWeightLF, float cornerWeightRF, float cornerWeightLR, float cornerWeightRR, float trackWidthFront, float trackWidthRear, float seatPos, float seatAngle, float ackerman, float hubWidthFront, float hubWidthRear, String suspensionNotes, float axleDia, String axleStiff, float jetSize, float gearRatio, String engineNotes, String tires, float pressureLF, float pressureRF, float pressureLR, float pressureRR, String tireNotes, boolean selected) {
        super(2, name, raceEngineer, generalNotes, selected);
        this.frontPads = frontPads;
        this.rearPads = rearPads;
        this.frontRotors = frontRotors;
        this.rearRotors = rearRotors;
        this.brakeBias = brakeBias;
        this.brakeNotes = brakeNotes;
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
        this.rideHeightLF = rideHeightLF;
        this.rideHeightRF = rideHeightRF;
        this.rideHeightLR = rideHeightLR;
        this.rideHeightRR = rideHeightRR;
        this.cornerWeightLF = cornerWeightLF;
        this.cornerWeightRF = cornerWeightRF;
        this.cornerWeightLR = cornerWeightLR;
        this.cornerWeightRR = cornerWeightRR;
        this.trackWidthFront = trackWidthFront;
        this.trackWidthRear = trackWidthRear;
        this.seatPos = seatPos;
        this.seatAngle = seatAngle;
        this.ackerman = ackerman;
        this.hubWidthFront = hubWidthFront;
        this.hubWidthRear = hubWidthRear;
        this.suspensionNotes = suspensionNotes;
        this.axleDia = axleDia;
        this.axleStiff = axleStiff;
        this.jetSize = jetSize;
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
     * Name-only constructor for a known id. Because every kart field keeps its default,
     * populateContentValues on such an object writes null for each text key and 0.0 for each
     * numeric key, for example brake_bias 0.0 and tire_notes null.
     */
    public KartSetup(long id, String name) {
        super(id, 2, name);
    }

    /**
     * Like the constructor above but without an id, so the Setup constructor receives only type 2
     * and the name.
     */
    public KartSetup(String name) {
        super(2, name);
    }

    /**
     * The accessors below neither validate nor copy. A setter accepts null text and any float,
     * including negative values or NaN, and the next populateContentValues call writes exactly
     * that value.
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

    /**
     * brakeBias is a raw float; nothing here limits it to a range or ties it to the pad and rotor
     * strings above.
     */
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

    /**
     * Each per-corner group (caster, camber, ride height, corner weight and pressure) is four
     * independent fields. Setting one corner never changes the other three, and no total is kept.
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

    /**
     * No sum or split of corner weight is stored. A caller that needs a total must add the four
     * getters itself, for example 60 + 62 + 80 + 78 = 280.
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

    public float getTrackWidthFront() {
        return trackWidthFront;
    }

    public void setTrackWidthFront(float trackWidthFront) {
        this.trackWidthFront = trackWidthFront;
    }

    public float getTrackWidthRear() {
        return trackWidthRear;
    }

    public void setTrackWidthRear(float trackWidthRear) {
        this.trackWidthRear = trackWidthRear;
    }

    public float getSeatPos() {
        return seatPos;
    }

    public void setSeatPos(float seatPos) {
        this.seatPos = seatPos;
    }

    public float getSeatAngle() {
        return seatAngle;
    }

    public void setSeatAngle(float seatAngle) {
        this.seatAngle = seatAngle;
    }

    public float getAckerman() {
        return ackerman;
    }

    public void setAckerman(float ackerman) {
        this.ackerman = ackerman;
    }

    public float getHubWidthFront() {
        return hubWidthFront;
    }

    public void setHubWidthFront(float hubWidthFront) {
        this.hubWidthFront = hubWidthFront;
    }

    public float getHubWidthRear() {
        return hubWidthRear;
    }

    public void setHubWidthRear(float hubWidthRear) {
        this.hubWidthRear = hubWidthRear;
    }

    public String getSuspensionNotes() {
        return suspensionNotes;
    }

    public void setSuspensionNotes(String suspensionNotes) {
        this.suspensionNotes = suspensionNotes;
    }

    public float getAxleDia() {
        return axleDia;
    }

    public void setAxleDia(float axleDia) {
        this.axleDia = axleDia;
    }

    public String getAxleStiff() {
        return axleStiff;
    }

    public void setAxleStiff(String axleStiff) {
        this.axleStiff = axleStiff;
    }

    public float getJetSize() {
        return jetSize;
    }

    public void setJetSize(float jetSize) {
        this.jetSize = jetSize;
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

    /**
     * tires is one text value for the whole kart, while the pressures below keep one float per
     * corner.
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

    public String getTireNotes() {
        return tireNotes;
    }

    public void setTireNotes(String tireNotes) {
        this.tireNotes = tireNotes;
    }

    /**
     * Reads the selected field inherited from Setup, the same field the second constructor passes
     * up and populateContentValues writes under the key selected.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Changes only the in-memory flag; the stored copy changes only when populateContentValues is
     * called again and its result is saved.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Fills the caller's values object in place. ContentValues is keyed, so a key already present
     * is replaced rather than duplicated, and the order of the puts does not matter. Float fields
     * go in as Float objects, the flag as a Boolean, and null text fields as null entries. For
     * example, brakeBias 0.6f with no brake notes yields brake_bias 0.6 and brake_notes null.
     */
    @Override
    protected void populateContentValues(ContentValues values) {
        // Base fields come first. Every constructor here passes 2 to Setup as the type, and no id
        // key is written by this method.
        values.put("type", this.type);
        values.put("name", this.name);
        values.put("race_engineer", this.raceEngineer);
        values.put("general_notes", this.generalNotes);

        // The keys are plain string literals with no shared constant. Renaming one here changes
        // the name its value is stored under without any compile error, so each must match what
        // the reading side expects.
        values.put("front_pads", this.frontPads);
        values.put("rear_pads", this.rearPads);
        values.put("front_rotors", this.frontRotors);
        values.put("rear_rotors", this.rearRotors);
        values.put("brake_bias", this.brakeBias);
        values.put("brake_notes", this.brakeNotes);

        // Each corner key ends in the field's lowercase suffix, so caster_lf comes from casterLF
        // and so on, keeping field names and keys easy to match by eye.
        values.put("caster_lf", this.casterLF);
        values.put("caster_rf", this.casterRF);
        values.put("caster_lr", this.casterLR);
        values.put("caster_rr", this.casterRR);

        values.put("camber_lf", this.camberLF);
        values.put("camber_rf", this.camberRF);
        values.put("camber_lr", this.camberLR);
        values.put("camber_rr", this.camberRR);

        values.put("toe_front", this.toeFront);
        values.put("toe_rear", this.toeRear);

        values.put("ride_height_lf", this.rideHeightLF);
        values.put("ride_height_rf", this.rideHeightRF);
        values.put("ride_height_lr", this.rideHeightLR);
        values.put("ride_height_rr", this.rideHeightRR);

        values.put("corner_weight_lf", this.cornerWeightLF);
        values.put("corner_weight_rf", this.cornerWeightRF);
        values.put("corner_weight_lr", this.cornerWeightLR);
        values.put("corner_weight_rr", this.cornerWeightRR);

        values.put("track_width_front", this.trackWidthFront);
        values.put("track_width_rear", this.trackWidthRear);
        values.put("seat_pos", this.seatPos);
        values.put("seat_angle", this.seatAngle);
        values.put("ackerman", this.ackerman);
        values.put("hub_width_front", this.hubWidthFront);
        values.put("hub_width_rear", this.hubWidthRear);
        values.put("suspension_notes", this.suspensionNotes);

        // axle_stiff is the only text value in this mechanical block, so it can be null while
        // axle_dia beside it is always a number.
        values.put("axle_dia", this.axleDia);
        values.put("axle_stiff", this.axleStiff);

        values.put("jet_size", this.jetSize);
        values.put("gear_ratio", this.gearRatio);
        values.put("engine_notes", this.engineNotes);

        // The tires text is stored once for the setup, whereas the four pressure keys that follow
        // store one float per corner.
        values.put("tires", this.tires);

        values.put("pressure_lf", this.pressureLF);
        values.put("pressure_rf", this.pressureRF);
        values.put("pressure_lr", this.pressureLR);
        values.put("pressure_rr", this.pressureRR);

        values.put("tire_notes", this.tireNotes);

        // selected is written last, as a Boolean, from the field shared with isSelected and
        // setSelected.
        values.put("selected", this.selected);
    }
}
