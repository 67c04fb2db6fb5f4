/*
 * Edits one stored session. onCreate reads the session id from the launching intent, fills the
 * text fields from a shallow load of that session, and finishes if no session is found. onStart
 * rebuilds the vehicle and setup spinners from the database each time the activity becomes
 * visible, so items added through the management screens opened by onClick appear on return.
 * onPause writes every field back to the session, turning each spinner position into an element of
 * the list that spinner was built from. Spinner position 0 is a placeholder and position i+1 is
 * list element i, so the lists and spinners must be rebuilt together.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.Setup;
import com.quamenix.apps.mobile.android.Trackmaster.data.Vehicle;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditSessionActivity extends AbstractActivity implements View.OnClickListener {
	private Context context;
	/**
	 * Stays -1 when the intent carries no session id extra.
	 */
	private long sessionId = -1;
	/**
	 * Filled by setVehicleSpinner in spinner order and read by onPause, which maps spinner
	 * position p to element p-1.
	 */
	private ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
	/**
	 * Filled by setSetupSpinner and read by onPause with the same one-entry offset as vehicles.
	 */
	private ArrayList<Setup> setups = new ArrayList<Setup>();
	private EditText nameTextEdit;
	private EditText noteTextEdit;
	private EditText weatherTextEdit;
	private EditText windTextEdit;
	private EditText tempTextEdit;
	private TextView tempViewTitle;
	private EditText humidityTextEdit;
	private ImageButton manageVehiclesButton;
	private ImageButton manageSetupButton;
	private Spinner vehicleSpinner;
	private Spinner setupSpinner;
	private String vehicleSpinnerCreate;
	private String vehicleSpinnerNoSelection;
	private String setupSpinnerCreate;
	private String setupSpinnerNoSelection;
	private String tempViewTitleText;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        
        // set content view
        setContentView(R.layout.edit_session);
    	
        // get references to the GUI elements
        nameTextEdit = (EditText)findViewById(R.id.edit_session_name_edit);
        noteTextEdit = (EditText)findViewById(R.id.edit_session_notes_edit);
        weatherTextEdit = (EditText)findViewById(R.id.edit_session_weather_edit);
        windTextEdit = (EditText)findViewById(R.id.edit_session_wind_edit);
        humidityTextEdit = (EditText)findViewById(R.id.edit_session_humidity_edit);
        tempTextEdit = (EditText)findViewById(R.id.edit_session_temp_edit);
		tempViewTitle = (TextView)findViewById(R.id.edit_session_temp_label);
		// Keeps the label text as laid out, so onStart appends the units to it once rather than on
		// each restart.
		tempViewTitleText = tempViewTitle.getText().toString();

		// fetch selected session
        SQLiteDatabase db = (new TrackmasterDatabase(this)).getReadableDatabase();
        Bundle extras = getIntent().getExtras();
        sessionId = extras.getLong("com.quamenix.apps.mobile.android.Trackmaster.session_id", -1);
    	vehicleSpinnerNoSelection = getResources().getString(R.string.edit_session_vehicle_spinner_no_selection);
    	vehicleSpinnerCreate = getResources().getString(R.string.edit_session_vehicle_spinner_create);
    	setupSpinnerNoSelection = getResources().getString(R.string.edit_session_setup_spinner_no_selection);
    	setupSpinnerCreate = getResources().getString(R.string.edit_session_setup_spinner_create);

        // The shallow load only feeds the text fields; the spinner builders and onPause load the
        // session again with getSessionById.
        Session session = Session.getSessionByIdShallow(sessionId, db);
        
        // close the database
        db.close();

        // ensure session is not null
        if(session == null) {
        	finish();
        }
        else {
            // set the data
            nameTextEdit.setText(session.getName());
            noteTextEdit.setText(session.getNotes());
            weatherTextEdit.setText(session.getWeather());
            windTextEdit.setText(session.getWind());
            humidityTextEdit.setText(session.getHumidity());
            // Shows the stored temperature converted to the display unit as a whole number;
            // onPause converts the edited value back.
            tempTextEdit.setText(Integer.toString(ConversionUtil.convertToTemp(session.getTemp())));
            
            // set the title of the activity
            String title = getResources().getString(R.string.edit_session_activity_title) + " " + session.getName();
            setTitle(title);
            
            // get the vehicle spinner
            vehicleSpinner = (Spinner) findViewById(R.id.edit_session_vehicle_spinner);
            
            // get the setup spinner 
            setupSpinner = (Spinner) findViewById(R.id.edit_session_setup_spinner);
            
            // set the on click listener for the manage vehicles button
            manageVehiclesButton = (ImageButton)findViewById(R.id.edit_session_vehicle_mgt_button);
            manageVehiclesButton.setOnClickListener(this);
            
            // set the on click listener for the manage setup button
            manageSetupButton = (ImageButton)findViewById(R.id.edit_session_setup_mgt_button);
            manageSetupButton.setOnClickListener(this);
        }        
    }
    
    @Override
	protected void onStart() {
		super.onStart();

		String tempUnits = ConversionUtil.getTemperatureUnits(this);
		// The units are appended to the saved label text, not to the current label, so repeated
		// starts do not stack units.
		tempViewTitle.setText(tempViewTitleText + " " + tempUnits);
		
    	// set the vehicle and setup spinners
		SQLiteDatabase db = (new TrackmasterDatabase(this)).getReadableDatabase();
		setVehicleSpinner(db);
        setSetupSpinner(db);

        // close the database
        db.close();
	}

    private void setSetupSpinner(SQLiteDatabase db) {
		Session session = Session.getSessionById(sessionId, db);
        List<String> listItems = new ArrayList<String>();
        int selectedPos = 0;

        // Clearing before the refill keeps repeated onStart calls from duplicating entries and
        // keeps positions aligned with the spinner.
        setups.clear();
        List<Setup> allSetups = Setup.getAllSetupsShallow(db);
        if(allSetups.size() > 0) {
        	listItems.add(setupSpinnerNoSelection);
        	setups.addAll(allSetups);
        }
        else {
        	// With no setups the list holds only the create entry and the loop below does not run,
        	// so selectedPos stays 0.
        	listItems.add(setupSpinnerCreate);
        }
        
        for(int i=0; i<setups.size(); i++) {
        	Setup setup = setups.get(i);
        	listItems.add(setup.getName());
        	
        	// Matching is by name. For example, if the session's setup is "Wet" and setups holds
        	// [Dry, Wet], the items are [no-selection, Dry, Wet] and selectedPos becomes 2. If
        	// several setups share a name, the last one wins.
        	if(session.getSetup() != null && setup.getName().equals(session.getSetup().getName())) {
        		// the setup spinner has an additional entry at the beginning: adjust for it
        		selectedPos = i + 1;
        	}
        }

        // The array is one shorter than listItems. List.toArray returns a new array when the given
        // one is too small, so items still holds every entry, including the first.
        String[] items = new String[setups.size()];
        items = listItems.toArray(items);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setupSpinner.setAdapter(adapter);
        setupSpinner.setSelection(selectedPos);
	}
	
	private void setVehicleSpinner(SQLiteDatabase db) {
		Session session = Session.getSessionById(sessionId, db);
        List<String> listItems = new ArrayList<String>();
        int selectedPos = 0;

        vehicles.clear();
        List<Vehicle> allVehicles = Vehicle.getAllVehicles(db);
        if(allVehicles.size() > 0) {
        	listItems.add(vehicleSpinnerNoSelection);
        	vehicles.addAll(allVehicles);
        }
        else {
        	// With no vehicles the create entry is the only item and the spinner stays at position
        	// 0.
        	listItems.add(vehicleSpinnerCreate);
        }
        
        for(int i=0; i<vehicles.size(); i++) {
        	Vehicle vehicle = vehicles.get(i);
        	listItems.add(vehicle.getVehicle());
        	
        	// Vehicles are matched by their name string, so the last vehicle with an equal name
        	// sets the selection.
        	if(session.getVehicle() != null && vehicle.getVehicle().equals(session.getVehicle().getVehicle())) {
        		// the vehicle spinner has an additional entry at the beginning: adjust for it
        		selectedPos = i + 1;
        	}
        }

        String[] items = new String[vehicles.size()];
        items = listItems.toArray(items);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleSpinner.setAdapter(adapter);
        vehicleSpinner.setSelection(selectedPos);
	}

	@Override
	public void onClick(View button) {
		// Compares view identity against the two management buttons; any other view is ignored.
		if(button == manageVehiclesButton) {
            Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.VEHICLE_MANAGEMENT");
    		// The management screen runs on top of this one; onStart on return rebuilds both
    		// spinners with any changes.
    		startActivity(intent);
		}
		else if(button == manageSetupButton) {
            Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.SETUP_MANAGEMENT");
    		startActivity(intent);
		}
	}

    /*
     * activity has lost focus
     */
    @Override
	protected void onPause() {
		super.onPause();
		
        // update the session
        SQLiteDatabase db = (new TrackmasterDatabase(context)).getWritableDatabase();
        Session session = Session.getSessionById(sessionId, db);

        // get the vehicle
        int selectedIndex = vehicleSpinner.getSelectedItemPosition();
        // Position 0 is either the no-selection entry or the lone create entry, and both clear the
        // vehicle.
        if(selectedIndex > 0) {
        	// the vehicle spinner has an additional entry at the beginning: adjust for it
        	session.setVehicle(vehicles.get(selectedIndex - 1));
        }
        else {
        	session.setVehicle(null);
        }
        
        // get the setup
        selectedIndex = setupSpinner.getSelectedItemPosition();
        if(selectedIndex > 0) {
        	// the setup spinner has an additional entry at the beginning: adjust for it
        	session.setSetup(setups.get(selectedIndex - 1));
        }
        else {
        	session.setSetup(null);
        }
        
        // the name cannot be null
        String name = nameTextEdit.getText().toString().trim();
        // A blank or all-space name keeps the stored name instead of saving an empty one.
        if(name != null && name.length() != 0) {
        	session.setName(name);
        }
		session.setNotes(noteTextEdit.getText().toString().trim());
        session.setWeather(weatherTextEdit.getText().toString().trim());
        session.setWind(windTextEdit.getText().toString().trim());
        session.setHumidity(humidityTextEdit.getText().toString().trim());

		// get the temperature; a field that holds no whole number keeps the stored one
        int temp = 0;
		try {
			temp = Integer.parseInt(tempTextEdit.getText().toString().trim());
			// Converts from the display unit back to the stored unit using the default locale. If
			// parsing fails, the catch below skips this call and the stored temperature is kept.
			session.setTemp(ConversionUtil.convertFromTemp(temp, Locale.getDefault()));
		}
		catch(Exception x) {}
        // Writes every change in one update on the writable connection before it is closed.
        session.update(db);

        // close the database
        db.close();
	}
}
