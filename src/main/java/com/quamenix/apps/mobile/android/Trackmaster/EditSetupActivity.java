/*
 * Loads one car setup from the database by the id passed in the launching intent, shows its text
 * and numeric values across five tabs of edit fields, and writes the fields back to the database
 * whenever the activity pauses. The four buttons only open dialogs, which onCreateDialog builds on
 * first use: copy the setup under a new name, share or save it as an XLS file, or pick an existing
 * XLS file to hand to the import screen. Sharing and saving run on worker threads. These report to
 * a shared progress dialog and poll a volatile cancel flag that the dialog's cancel listener sets.
 * Both workers reset the flag, dismiss the dialog and unlock orientation in a finally block.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.ImportFileAdapter;
import com.quamenix.apps.mobile.android.Trackmaster.data.ImportFileFilter;
import com.quamenix.apps.mobile.android.Trackmaster.data.ImportFileSearch;
import com.quamenix.apps.mobile.android.Trackmaster.data.Setup;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ListDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelTextInputDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ProgressListener;

import java.io.File;
import java.util.Date;

/**
 * Activity to allow the user to enter and save details for a car setup. Also
 * contains various actions to open, share or save the setup as an XLS file.
 * 
 */
public class EditSetupActivity extends AbstractActivity implements
        View.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * Ids passed to showDialog and mapped to a builder in onCreateDialog. Each value must stay
     * distinct, because the activity keeps built dialogs keyed by id.
     */
    private static final int DIALOG_SETUP_COPY = 0;
    private static final int DIALOG_SHARE_ERROR = 1;
    private static final int DIALOG_SHARE_PROGRESS = 2;
    private static final int DIALOG_SHARE_CONFIRM = 3;
    private static final int DIALOG_SAVE_PROGRESS = 4;
    private static final int DIALOG_SAVE_CONFIRM = 5;
    private static final int DIALOG_SAVE_SUCCESS = 6;
    private static final int DIALOG_SAVE_ERROR = 7;
    private static final int DIALOG_OPEN = 8;
    private static final int DIALOG_OUT_OF_MEMORY = 9;

    /**
     * Holds this activity so the anonymous listeners and worker threads can hand it to the
     * database helper and ActivityUtil.
     */
    private Context context;
    /**
     * Whichever progress dialog was built last, share or save. The worker threads set its maximum
     * and progress through it and dismiss it when they end.
     */
    private ProgressDialog progressDialog;
    /**
     * Model loaded in onCreate. saveSetup copies every field into it before each database update,
     * so it holds the latest edits whenever it is cloned or exported.
     */
    private Setup setup;
    /**
     * Set on the UI thread by onCancel and read by the worker threads through isCancelled, hence
     * volatile. It is cleared in onStart and at the end of each worker, so one cancel does not
     * carry into the next export.
     */
    private volatile boolean cancel = false;

    /**
     * Views bound in onCreate only when the setup loaded. The check box mirrors the selected flag,
     * and each field below maps to one Setup property. Float properties are shown with
     * Float.toString and parsed back in saveSetup; text properties are copied back trimmed.
     */
    private CheckBox selectCheck;
    private EditText name;
    private EditText raceEngineer;
    private EditText generalNotes;

    private EditText frontPads;
    private EditText rearPads;
    private EditText frontRotors;
    private EditText rearRotors;
    private EditText brakeBias;
    private EditText brakeNotes;

    private EditText frontShocks;
    private EditText rearShocks;
    private EditText frontSprings;
    private EditText rearSprings;
    private EditText compressionLF;
    private EditText compressionRF;
    private EditText compressionLR;
    private EditText compressionRR;
    private EditText reboundLF;
    private EditText reboundRF;
    private EditText reboundLR;
    private EditText reboundRR;
    private EditText frontSway;
    private EditText rearSway;
    private EditText casterLF;
    private EditText casterRF;
    private EditText casterLR;
    private EditText casterRR;
    private EditText camberLF;
    private EditText camberRF;
    private EditText camberLR;
    private EditText camberRR;
    private EditText toeFront;
    private EditText toeRear;
    private EditText rideHeightLF;
    private EditText rideHeightRF;
    private EditText rideHeightLR;
    private EditText rideHeightRR;
    private EditText suspensionNotes;

    private EditText map;
    private EditText airFuel;
    private EditText boost;
    private EditText gearRatio;
    private EditText engineNotes;

    private EditText tires;
    private EditText pressureLF;
    private EditText pressureRF;
    private EditText pressureLR;
    private EditText pressureRR;
    private EditText tireNotes;

    private Button copyButton;
    private Button saveButton;
    private Button openButton;
    private Button shareButton;

    private TabHost tabHost;
    /**
     * Lists the XLS files offered by the open dialog. It is refreshed in checkForFiles, so the
     * reused dialog sees files written after it was built.
     */
    private ImportFileAdapter fileAdapter;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_setup);
        context = this;

        this.copyButton = (Button) this.findViewById(R.id.edit_setup_copy_button);
        this.copyButton.setOnClickListener(this);

        this.saveButton = (Button) this.findViewById(R.id.edit_setup_save_button);
        this.saveButton.setOnClickListener(this);

        this.openButton = (Button) this.findViewById(R.id.edit_setup_open_button);
        this.openButton.setOnClickListener(this);

        this.shareButton = (Button) this.findViewById(R.id.edit_setup_share_button);
        this.shareButton.setOnClickListener(this);

        // The id defaults to -1 when the extra is absent. getSetupById decides what that id
        // yields, and a null result finishes the activity at the end of this method.
        Bundle extras = getIntent().getExtras();
        long id = extras.getLong("com.quamenix.apps.mobile.android.Trackmaster.setup_id", -1);

        // A readable connection suffices for the lookup. It is closed straight after, so no
        // connection stays open while the user edits.
        TrackmasterDatabase database = new TrackmasterDatabase(this);
        SQLiteDatabase db = database.getReadableDatabase();
        this.setup = Setup.getSetupById(id, db);
        db.close();

        // Views, tabs and the file adapter are wired only for a loaded setup; with none, the
        // activity just finishes.
        if (this.setup != null) {
            // checkForFiles passes the same XLS-only mode to ImportFileSearch.listFiles. Keep the
            // two in step.
            this.fileAdapter = new ImportFileAdapter(this, ImportFileFilter.IMPORT_FILE_XLS_ONLY);

            this.selectCheck = (CheckBox) this.findViewById(R.id.edit_setup_select_check);
            this.selectCheck.setChecked(this.setup.isSelected());

            this.name = (EditText) this.findViewById(R.id.edit_setup_name_edit);
            this.name.setText(this.setup.getName());

            this.raceEngineer = (EditText) this.findViewById(R.id.edit_setup_race_engineer_edit);
            this.raceEngineer.setText(this.setup.getRaceEngineer());

            this.generalNotes = (EditText) this.findViewById(R.id.edit_setup_general_notes_edit);
            this.generalNotes.setText(this.setup.getGeneralNotes());

            this.frontPads = (EditText) this.findViewById(R.id.edit_setup_front_pads_edit);
            this.frontPads.setText(this.setup.getFrontPads());

            this.rearPads = (EditText) this.findViewById(R.id.edit_setup_rear_pads_edit);
            this.rearPads.setText(this.setup.getRearPads());

            this.frontRotors = (EditText) this.findViewById(R.id.edit_setup_front_rotors_edit);
            this.frontRotors.setText(this.setup.getFrontRotors());

            this.rearRotors = (EditText) this.findViewById(R.id.edit_setup_rear_rotors_edit);
            this.rearRotors.setText(this.setup.getRearRotors());

            this.brakeBias = (EditText) this.findViewById(R.id.edit_setup_brake_bias_edit);
            // Numeric values are shown through Float.toString, so a stored 2 appears as "2.0" and
            // saveSetup parses it back to the same value.
            this.brakeBias.setText(Float.toString(this.setup.getBrakeBias()));

            this.brakeNotes = (EditText) this.findViewById(R.id.edit_setup_brake_notes_edit);
            this.brakeNotes.setText(this.setup.getBrakeNotes());

            this.frontShocks = (EditText) this.findViewById(R.id.edit_setup_front_shocks_edit);
            this.frontShocks.setText(this.setup.getFrontShocks());

            this.rearShocks = (EditText) this.findViewById(R.id.edit_setup_rear_shocks_edit);
            this.rearShocks.setText(this.setup.getRearShocks());

            this.frontSprings = (EditText) this.findViewById(R.id.edit_setup_front_springs_edit);
            this.frontSprings.setText(this.setup.getFrontSprings());

            this.rearSprings = (EditText) this.findViewById(R.id.edit_setup_rear_springs_edit);
            this.rearSprings.setText(this.setup.getRearSprings());

            this.compressionLF = (EditText) this.findViewById(R.id.edit_setup_compressionLF_edit);
            this.compressionLF.setText(Float.toString(this.setup.getCompressionLF()));

            this.compressionRF = (EditText) this.findViewById(R.id.edit_setup_compressionRF_edit);
            this.compressionRF.setText(Float.toString(this.setup.getCompressionRF()));

            this.compressionLR = (EditText) this.findViewById(R.id.edit_setup_compressionLR_edit);
            this.compressionLR.setText(Float.toString(this.setup.getCompressionLR()));

            this.compressionRR = (EditText) this.findViewById(R.id.edit_setup_compressionRR_edit);
            this.compressionRR.setText(Float.toString(this.setup.getCompressionRR()));

            this.reboundLF = (EditText) this.findViewById(R.id.edit_setup_reboundLF_edit);
            this.reboundLF.setText(Float.toString(this.setup.getReboundLF()));

            this.reboundRF = (EditText) this.findViewById(R.id.edit_setup_reboundRF_edit);
            this.reboundRF.setText(Float.toString(this.setup.getReboundRF()));

            this.reboundLR = (EditText) this.findViewById(R.id.edit_setup_reboundLR_edit);
            this.reboundLR.setText(Float.toString(this.setup.getReboundLR()));

            this.reboundRR = (EditText) this.findViewById(R.id.edit_setup_reboundRR_edit);
            this.reboundRR.setText(Float.toString(this.setup.getReboundRR()));

            this.frontSway = (EditText) this.findViewById(R.id.edit_setup_front_sway_edit);
            this.frontSway.setText(Float.toString(this.setup.getFrontSway()));

            this.rearSway = (EditText) this.findViewById(R.id.edit_setup_rear_sway_edit);
            this.rearSway.setText(Float.toString(this.setup.getRearSway()));

            this.casterLF = (EditText) this.findViewById(R.id.edit_setup_casterLF_edit);
            this.casterLF.setText(Float.toString(this.setup.getCasterLF()));

            this.casterRF = (EditText) this.findViewById(R.id.edit_setup_casterRF_edit);
            this.casterRF.setText(Float.toString(this.setup.getCasterRF()));

            this.casterLR = (EditText) this.findViewById(R.id.edit_setup_casterLR_edit);
            this.casterLR.setText(Float.toString(this.setup.getCasterLR()));

            this.casterRR = (EditText) this.findViewById(R.id.edit_setup_casterRR_edit);
            this.casterRR.setText(Float.toString(this.setup.getCasterRR()));

            this.camberLF = (EditText) this.findViewById(R.id.edit_setup_camberLF_edit);
            this.camberLF.setText(Float.toString(this.setup.getCamberLF()));

            this.camberRF = (EditText) this.findViewById(R.id.edit_setup_camberRF_edit);
            this.camberRF.setText(Float.toString(this.setup.getCamberRF()));

            this.camberLR = (EditText) this.findViewById(R.id.edit_setup_camberLR_edit);
            this.camberLR.setText(Float.toString(this.setup.getCamberLR()));

            this.camberRR = (EditText) this.findViewById(R.id.edit_setup_camberRR_edit);
            this.camberRR.setText(Float.toString(this.setup.getCamberRR()));

            this.toeFront = (EditText) this.findViewById(R.id.edit_setup_front_toe_edit);
            this.toeFront.setText(Float.toString(this.setup.getToeFront()));

            this.toeRear = (EditText) this.findViewById(R.id.edit_setup_rear_toe_edit);
            this.toeRear.setText(Float.toString(this.setup.getToeRear()));

            this.rideHeightLF = (EditText) this.findViewById(R.id.edit_setup_ride_heightLF_edit);
            this.rideHeightLF.setText(Float.toString(this.setup.getRideHeightLF()));

            this.rideHeightRF = (EditText) this.findViewById(R.id.edit_setup_ride_heightRF_edit);
            this.rideHeightRF.setText(Float.toString(this.setup.getRideHeightRF()));

            this.rideHeightLR = (EditText) this.findViewById(R.id.edit_setup_ride_heightLR_edit);
            this.rideHeightLR.setText(Float.toString(this.setup.getRideHeightLR()));

            this.rideHeightRR = (EditText) this.findViewById(R.id.edit_setup_ride_heightRR_edit);
            this.rideHeightRR.setText(Float.toString(this.setup.getRideHeightRR()));

            this.suspensionNotes = (EditText) this.findViewById(R.id.edit_setup_suspension_notes_edit);
            this.suspensionNotes.setText(this.setup.getSuspensionNotes());

            this.map = (EditText) this.findViewById(R.id.edit_setup_map_edit);
            this.map.setText(this.setup.getMap());

            this.airFuel = (EditText) this.findViewById(R.id.edit_setup_air_fuel_edit);
            this.airFuel.setText(Float.toString(this.setup.getAirFuel()));

            this.boost = (EditText) this.findViewById(R.id.edit_setup_boost_edit);
            this.boost.setText(Float.toString(this.setup.getBoost()));

            this.gearRatio = (EditText) this.findViewById(R.id.edit_setup_gear_ratio_edit);
            this.gearRatio.setText(Float.toString(this.setup.getGearRatio()));

            this.engineNotes = (EditText) this.findViewById(R.id.edit_setup_engine_notes_edit);
            this.engineNotes.setText(this.setup.getEngineNotes());

            this.tires = (EditText) this.findViewById(R.id.edit_setup_tires_edit);
            this.tires.setText(this.setup.getTires());

            this.pressureLF = (EditText) this.findViewById(R.id.edit_setup_pressureLF_edit);
            this.pressureLF.setText(Float.toString(this.setup.getPressureLF()));

            this.pressureRF = (EditText) this.findViewById(R.id.edit_setup_pressureRF_edit);
            this.pressureRF.setText(Float.toString(this.setup.getPressureRF()));

            this.pressureLR = (EditText) this.findViewById(R.id.edit_setup_pressureLR_edit);
            this.pressureLR.setText(Float.toString(this.setup.getPressureLR()));

            this.pressureRR = (EditText) this.findViewById(R.id.edit_setup_pressureRR_edit);
            this.pressureRR.setText(Float.toString(this.setup.getPressureRR()));

            this.tireNotes = (EditText) this.findViewById(R.id.edit_setup_tire_notes_edit);
            this.tireNotes.setText(this.setup.getTireNotes());

            this.tabHost = (TabHost) this.findViewById(android.R.id.tabhost);
            // setup() must run before addTab when the TabHost is found with findViewById rather
            // than through a TabActivity; without it, adding tabs fails.
            tabHost.setup();

            TabHost.TabSpec spec;

            // Each tab pairs a tag, a label and icon from resources, and the layout container
            // holding that group's fields. Tabs appear in the order they are added, General first.
            spec = tabHost.newTabSpec("General").setIndicator(this.getResources().getString(R.string.edit_setup_general_tab_label), this.getResources().getDrawable(R.drawable.setup_general_32)).setContent(R.id.edit_setup_general);
            tabHost.addTab(spec);

            spec = tabHost.newTabSpec("Brakes").setIndicator(this.getResources().getString(R.string.edit_setup_brakes_tab_label), this.getResources().getDrawable(R.drawable.setup_brakes_32)).setContent(R.id.edit_setup_brakes);
            tabHost.addTab(spec);

            spec = tabHost.newTabSpec("Suspension").setIndicator(this.getResources().getString(R.string.edit_setup_suspension_tab_label), this.getResources().getDrawable(R.drawable.setup_suspension_32)).setContent(R.id.edit_setup_suspension);
            tabHost.addTab(spec);

            spec = tabHost.newTabSpec("Engine").setIndicator(this.getResources().getString(R.string.edit_setup_engine_tab_label), this.getResources().getDrawable(R.drawable.setup_engine_32)).setContent(R.id.edit_setup_engine);
            tabHost.addTab(spec);

            spec = tabHost.newTabSpec("Tires").setIndicator(this.getResources().getString(R.string.edit_setup_tires_tab_label), this.getResources().getDrawable(R.drawable.setup_tires_32)).setContent(R.id.edit_setup_tires);
            tabHost.addTab(spec);

            // The title uses the name as loaded, so renaming in the name field does not change it
            // while this screen stays open.
            String title = this.getResources().getString(R.string.edit_setup_activity_title);
            title += " " + this.setup.getName();
            this.setTitle(title);
        }
        else {
            this.finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears any cancel left over from an earlier showing before new exports can start.
        this.cancel = false;
        // Rechecked on every start, so files added or removed while another screen was in front
        // are reflected in the open button.
        this.checkForFiles();
    }

    /**
     * Checks to see whether any XLS files to import have been found, and
     * updates the UI accordingly.
     */
    private void checkForFiles() {
        // Open is enabled only when the XLS search finds at least one file, so the button stays
        // disabled when there is nothing to open.
        if (ImportFileSearch.listFiles(ImportFileFilter.IMPORT_FILE_XLS_ONLY).size() == 0) {
            this.openButton.setEnabled(false);
        }
        else {
            this.openButton.setEnabled(true);
        }

        // Refreshing the adapter updates the open dialog's list, even though that dialog is built
        // once and then reused.
        this.fileAdapter.refresh();
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by identity. Each one only shows a dialog, and the dialog's
        // listeners do the work.
        if (view == this.copyButton) {
            this.showDialog(DIALOG_SETUP_COPY);
        }
        else if (view == this.shareButton) {
            this.showDialog(DIALOG_SHARE_CONFIRM);
        }
        else if (view == this.saveButton) {
            this.showDialog(DIALOG_SAVE_CONFIRM);
        }
        else if (view == this.openButton) {
            this.showDialog(DIALOG_OPEN);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only the two progress dialogs register this listener. A back press during an export sets
        // the flag that the running worker polls through isCancelled.
        this.cancel = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause writes the fields to the database, so leaving the screen by any route keeps
        // the edits without a separate save step.
        this.saveSetup();
    }

    /**
     * Copies every field into the setup, then writes it to the database. Called from onPause,
     * before a copy is made and before each export.
     */
    private void saveSetup() {
        // Text fields are copied back trimmed, so "  Spa  " is stored as "Spa", and a cleared text
        // field stores an empty string.
        this.setup.setSelected(this.selectCheck.isChecked());
        this.setup.setName(this.name.getText().toString().trim());
        this.setup.setRaceEngineer(this.raceEngineer.getText().toString().trim());
        this.setup.setGeneralNotes(this.generalNotes.getText().toString().trim());
        this.setup.setFrontPads(this.frontPads.getText().toString().trim());
        this.setup.setRearPads(this.rearPads.getText().toString().trim());
        this.setup.setFrontRotors(this.frontRotors.getText().toString().trim());
        this.setup.setRearRotors(this.rearRotors.getText().toString().trim());

        // Each numeric field is parsed on its own. When the text is empty or not a number,
        // parseFloat throws and the setter is skipped, so the setup keeps its previous value. For
        // example, clearing a brake bias that held 55.0 leaves 55.0 stored, and it reappears the
        // next time the screen loads.
        try {
            this.setup.setBrakeBias(Float.parseFloat(this.brakeBias.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        this.setup.setBrakeNotes(this.brakeNotes.getText().toString().trim());
        this.setup.setFrontShocks(this.frontShocks.getText().toString().trim());
        this.setup.setRearShocks(this.rearShocks.getText().toString().trim());
        this.setup.setFrontSprings(this.frontSprings.getText().toString().trim());
        this.setup.setRearSprings(this.rearSprings.getText().toString().trim());

        // The same rule holds for every numeric field below: a failed parse leaves only that one
        // value unchanged, and the remaining fields still save.
        try {
            this.setup.setCompressionLF(Float.parseFloat(this.compressionLF.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setCompressionRF(Float.parseFloat(this.compressionRF.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setCompressionLR(Float.parseFloat(this.compressionLR.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setCompressionRR(Float.parseFloat(this.compressionRR.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setReboundLF(Float.parseFloat(this.reboundLF.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setReboundRF(Float.parseFloat(this.reboundRF.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setReboundLR(Float.parseFloat(this.reboundLR.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setReboundRR(Float.parseFloat(this.reboundRR.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setFrontSway(Float.parseFloat(this.frontSway.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setRearSway(Float.parseFloat(this.rearSway.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setCasterLF(Float.parseFloat(this.casterLF.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setCasterRF(Float.parseFloat(this.casterRF.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setCasterLR(Float.parseFloat(this.casterLR.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setCasterRR(Float.parseFloat(this.casterRR.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setCamberLF(Float.parseFloat(this.camberLF.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setCamberRF(Float.parseFloat(this.camberRF.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setCamberLR(Float.parseFloat(this.camberLR.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setCamberRR(Float.parseFloat(this.camberRR.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setToeFront(Float.parseFloat(this.toeFront.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setToeRear(Float.parseFloat(this.toeRear.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setRideHeightLF(Float.parseFloat(this.rideHeightLF.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setRideHeightRF(Float.parseFloat(this.rideHeightRF.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setRideHeightLR(Float.parseFloat(this.rideHeightLR.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setRideHeightRR(Float.parseFloat(this.rideHeightRR.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        this.setup.setSuspensionNotes(this.suspensionNotes.getText().toString().trim());
        this.setup.setMap(this.map.getText().toString().trim());

        try {
            this.setup.setAirFuel(Float.parseFloat(this.airFuel.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setBoost(Float.parseFloat(this.boost.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setGearRatio(Float.parseFloat(this.gearRatio.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        this.setup.setEngineNotes(this.engineNotes.getText().toString().trim());
        this.setup.setTires(this.tires.getText().toString().trim());

        try {
            this.setup.setPressureLF(Float.parseFloat(this.pressureLF.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setPressureRF(Float.parseFloat(this.pressureRF.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setPressureLR(Float.parseFloat(this.pressureLR.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        try {
            this.setup.setPressureRR(Float.parseFloat(this.pressureRR.getText().toString().trim()));
        }
        catch (Exception e) {

        }

        this.setup.setTireNotes(this.tireNotes.getText().toString().trim());

        // The update runs only after all fields are copied, on a fresh writable connection that is
        // closed right after. The copy and export paths call this method first so the model they
        // use matches the screen.
        TrackmasterDatabase database = new TrackmasterDatabase(this);
        SQLiteDatabase db = database.getWritableDatabase();
        this.setup.update(db);
        db.close();
    }

    private Dialog createCopyDialog() {
        // Asks for a name. The OK listener saves the current edits, clones the setup and opens the
        // clone in a new instance of this screen.
        final OkCancelTextInputDialog okCancelTextInputDialog = new OkCancelTextInputDialog(this, R.string.setup_new_dialog_title, R.string.setup_new_dialog_text);

        okCancelTextInputDialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String setupName = okCancelTextInputDialog.getTextInput();

                // A null, empty or all-space name does nothing, so no copy is made.
                if (setupName != null && setupName.trim().length() != 0) {
                    try {
                        // Saving first makes the clone carry edits that onPause has not yet
                        // written.
                        EditSetupActivity.this.saveSetup();
                        Setup newSetup = (Setup) EditSetupActivity.this.setup.clone();

                        newSetup.setName(setupName.trim());
                        // The copy is stored as the selected setup under the trimmed name; every
                        // other value comes from the clone.
                        newSetup.setSelected(true);

                        TrackmasterDatabase database = new TrackmasterDatabase(context);
                        SQLiteDatabase db = database.getWritableDatabase();
                        // insert writes the copy, and the copy's id is read afterwards for the
                        // intent below, so the insert must come before getId.
                        newSetup.insert(db);
                        db.close();

                        // This screen is finished before the copy opens, so Back does not return
                        // to the original setup. The original is still saved once more by onPause,
                        // unticked so that the copy stays the selected setup.
                        EditSetupActivity.this.selectCheck.setChecked(false);
                        EditSetupActivity.this.finish();
                        final Intent detailsIntent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.EDIT_SETUP");
                        // The new screen loads the copy by this id in its own onCreate.
                        detailsIntent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.setup_id", newSetup.getId());
                        EditSetupActivity.this.startActivity(detailsIntent);
                    }
                    catch (Exception e) {

                    }
                }
            }
        });

        return okCancelTextInputDialog;
    }

    private Dialog createOpenFileDialog() {
        // Single-choice list over the shared file adapter. Picking an entry hands that file to the
        // import screen.
        final ListDialog listDialog = new ListDialog(this, R.string.open_dialog_title, R.string.open_dialog_text, this.fileAdapter, ListView.CHOICE_MODE_SINGLE);
        listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int which, long id) {
                // The clicked position indexes the adapter, whose items are the File objects found
                // by the XLS search.
                File file = (File) EditSetupActivity.this.fileAdapter.getItem(which);

                final Intent importIntent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.IMPORT");
                // The extra tells the import screen to import a setup. The data carries the file
                // as a file URI with the Excel MIME type.
                importIntent.putExtra("import", ImportActivity.IMPORT_SETUP);
                importIntent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel");

                EditSetupActivity.this.startActivity(importIntent);
            }
        });

        return listDialog;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // The activity keeps each dialog built here by id and reuses it on later showDialog calls,
        // so each case normally runs once per id. The progress dialogs are removed before each
        // showing, so their cases run every time and progressDialog is the one on screen.
        switch (id) {
            case DIALOG_SETUP_COPY:
                dialog = this.createCopyDialog();
                break;

            case DIALOG_SHARE_ERROR:
                dialog = ActivityUtil.createShareErrorDialog(this);
                break;

            case DIALOG_SHARE_PROGRESS:
                String shareFileMessage = this.getResources().getString(R.string.share_file_progress_dialog_message);
                this.progressDialog = ActivityUtil.createIndeterminateProgressDialog(this, R.string.share_file_progress_dialog_title, shareFileMessage);
                this.progressDialog.incrementProgressBy(1);
                // This listener is what lets a back press on the progress dialog reach the worker,
                // through the cancel flag.
                this.progressDialog.setOnCancelListener(this);
                dialog = this.progressDialog;
                break;

            case DIALOG_SHARE_CONFIRM:
                dialog = this.createShareConfirmDialog();
                break;

            case DIALOG_SAVE_PROGRESS:
                String saveFileMessage = this.getResources().getString(R.string.save_file_progress_dialog_message);
                this.progressDialog = ActivityUtil.createIndeterminateProgressDialog(this, R.string.save_file_progress_dialog_title, saveFileMessage);
                this.progressDialog.incrementProgressBy(1);
                this.progressDialog.setOnCancelListener(this);
                dialog = this.progressDialog;
                break;

            case DIALOG_SAVE_CONFIRM:
                dialog = this.createSaveConfirmDialog();
                break;

            case DIALOG_SAVE_SUCCESS:
                dialog = ActivityUtil.createSaveSuccessDialog(this);
                break;

            case DIALOG_SAVE_ERROR:
                dialog = ActivityUtil.createSaveErrorDialog(this);
                break;

            case DIALOG_OPEN:
                dialog = this.createOpenFileDialog();
                break;

            // Shown by either worker after an OutOfMemoryError. Its OK button finishes the
            // activity.
            case DIALOG_OUT_OF_MEMORY:
                dialog = this.createOutOfMemoryDialog();
                break;

            // Unknown ids fall back to the copy dialog instead of returning null.
            default:
                dialog = this.createCopyDialog();
                break;
        }

        return dialog;
    }

    private Dialog createOutOfMemoryDialog() {
        return new OkAlertDialog(this, R.string.out_of_memory_dialog_title, R.string.out_of_memory_dialog_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditSetupActivity.this.finish();

            }

        });
    }

    private Dialog createShareConfirmDialog() {
        // Cancel has no listener and just closes the dialog; OK starts the share export.
        return new OkCancelAlertDialog(this, R.string.edit_setup_share_file_dialog_title, R.string.edit_setup_share_file_dialog_text, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditSetupActivity.this.shareSetupXls();
            }
        }, null);
    }

    private Dialog createSaveConfirmDialog() {
        return new OkCancelAlertDialog(this, R.string.edit_setup_save_file_dialog_title, R.string.edit_setup_save_file_dialog_text, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditSetupActivity.this.saveSetup();
                EditSetupActivity.this.saveSetupXls();
            }
        }, null);
    }

    private void shareSetupXls() {
        // Orientation is locked before the worker starts and unlocked only in the worker's finally
        // block, so the screen does not rotate while the thread is using this activity's progress
        // dialog.
        this.lockOrientation();
        // Removing before showing makes onCreateDialog build a new progress dialog for this run,
        // with its progress back at the start.
        this.removeDialog(DIALOG_SHARE_PROGRESS);
        this.showDialog(DIALOG_SHARE_PROGRESS);

        // The setup is saved on the UI thread before the worker reads it, so the export sees the
        // current field values.
        this.saveSetup();
        new ShareSetupXlsThread().start();
    }

    private void saveSetupXls() {
        this.lockOrientation();
        this.removeDialog(DIALOG_SAVE_PROGRESS);
        this.showDialog(DIALOG_SAVE_PROGRESS);

        this.saveSetup();
        new SaveSetupXlsThread().start();
    }

    /**
     * Share worker: builds the file name, mail subject and body, then lets ActivityUtil write and
     * share the XLS, reporting progress and checking for cancel through the ProgressListener
     * methods.
     */
    public class ShareSetupXlsThread extends Thread implements ProgressListener {
        private int progress = 0;

        public void incrementProgress() {
            // Post-increment passes the old count, so the first call sets progress 0, the second
            // sets 1, and after n calls the bar shows n-1.
            EditSetupActivity.this.progressDialog.setProgress(this.progress++);
        }

        public boolean isCancelled() {
            // Lets the export stop when the user cancels the progress dialog.
            return EditSetupActivity.this.cancel;
        }

        public void setMaxValue(int maxValue) {
            EditSetupActivity.this.progressDialog.setMax(maxValue);
        }

        @Override
        public void run() {
            // The maximum is a fixed value set here, not computed from the setup;
            // incrementProgress counts against it.
            int maxValue = 40;
            this.setMaxValue(maxValue);
            this.progress = 0;

            try {
                // Non-alphanumeric characters are stripped from the name, then a suffix, the
                // formatted current date and the extension are appended. A setup named "Spa Wet
                // #2" gives a file starting "SpaWet2_setup" and ending ".xls". A name made only of
                // symbols gives a file name that starts with "_setup".
                String filename = EditSetupActivity.this.setup.getName().replaceAll("[^a-zA-Z0-9]", "") + "_setup";
                filename += FormatUtil.getSimpleShortDateFormat().format(new Date());
                filename += ".xls";

                // The subject is the name label followed by the setup name held in the model.
                String subject = EditSetupActivity.this.context.getResources().getString(R.string.edit_setup_name_label);
                subject += " " + EditSetupActivity.this.setup.getName();

                String text = EditSetupActivity.this.context.getResources().getString(R.string.edit_setup_share_file_body_text);

                ActivityUtil.shareXlsSetup(EditSetupActivity.this.context, EditSetupActivity.this.setup, filename, subject, text, this);
            }
            catch (Exception e) {
                // Any exception from the export shows the share error dialog. showDialogOnUiThread
                // is used because this code runs off the UI thread.
                e.printStackTrace();
                EditSetupActivity.this.showDialogOnUiThread(DIALOG_SHARE_ERROR);
            }
            catch (OutOfMemoryError me) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. It
                // leads to the dialog that finishes the activity.
                me.printStackTrace();
                EditSetupActivity.this.showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
            }
            finally {
                // Runs on every exit (success, failure or cancel), so the flag is cleared, the
                // progress dialog closed and rotation allowed again.
                EditSetupActivity.this.cancel = false;
                EditSetupActivity.this.progressDialog.dismiss();
                EditSetupActivity.this.unlockOrientation();
            }
        }
    }

    /**
     * Save worker: same progress and cancel handling as the share worker, but it writes the XLS to
     * storage, then reports success and refreshes the file list.
     */
    public class SaveSetupXlsThread extends Thread implements ProgressListener {
        private int progress = 0;

        public void incrementProgress() {
            EditSetupActivity.this.progressDialog.setProgress(this.progress++);
        }

        public boolean isCancelled() {
            return EditSetupActivity.this.cancel;
        }

        public void setMaxValue(int maxValue) {
            EditSetupActivity.this.progressDialog.setMax(maxValue);
        }

        @Override
        public void run() {
            int maxValue = 37;
            this.setMaxValue(maxValue);
            this.progress = 0;

            try {
                // File names follow the same rule as in the share worker.
                String filename = EditSetupActivity.this.setup.getName().replaceAll("[^a-zA-Z0-9]", "") + "_setup";
                filename += FormatUtil.getSimpleShortDateFormat().format(new Date());
                filename += ".xls";

                ActivityUtil.saveXlsSetup(EditSetupActivity.this.context, EditSetupActivity.this.setup, filename, this);

                // After a cancel, the success dialog is skipped, but the file list below is still
                // refreshed.
                if (!EditSetupActivity.this.cancel) {
                    EditSetupActivity.this.showDialogOnUiThread(DIALOG_SAVE_SUCCESS);
                }

                // checkForFiles touches the open button and adapter, so it is posted to the UI
                // thread. A newly saved file can then enable the open button.
                EditSetupActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        EditSetupActivity.this.checkForFiles();
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
                // Failures show the save error dialog and skip the file-list refresh.
                EditSetupActivity.this.showDialogOnUiThread(DIALOG_SAVE_ERROR);
            }
            catch (OutOfMemoryError me) {
                me.printStackTrace();
                EditSetupActivity.this.showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
            }
            finally {
                // As in the share worker, this cleanup runs on every exit path.
                EditSetupActivity.this.cancel = false;
                EditSetupActivity.this.progressDialog.dismiss();
                EditSetupActivity.this.unlockOrientation();
            }
        }
    }
}
