package com.quamenix.apps.mobile.android.Trackmaster;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;

/**
 * Edits one split marker set chosen by an id in the launching intent. Values are written back both
 * in onClick and in onPause.
 */
public class EditSplitMarkerSetActivity extends AbstractActivity implements View.OnClickListener {
	private Context context;
	private EditText nameTextEdit;
	private EditText noteTextEdit;
	private CheckBox selectCheck;
	private long markerSetId = -1;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        
        // set content view
        setContentView(R.layout.edit_split_marker_set);
    	
        // get references to the GUI elements
        nameTextEdit = (EditText)findViewById(R.id.edit_split_marker_set_name_edit);
        noteTextEdit = (EditText)findViewById(R.id.edit_split_marker_set_notes_edit);

        // fetch selected marker set
        SQLiteDatabase db = (new TrackmasterDatabase(this)).getReadableDatabase();
        Bundle extras = getIntent().getExtras();
        // Stays -1 when the intent carries no marker set id.
        markerSetId = extras.getLong("com.quamenix.apps.mobile.android.Trackmaster.marker_set_id", -1);
        SplitMarkerSet splitMarkerSet = SplitMarkerSet.getMarkerSetById(markerSetId, db);
        
        // close the database
        db.close();

        // ensure marker set is not null
        if(splitMarkerSet == null) {
        	// Nothing to edit, so the checkbox and title are left unset.
        	finish();
        }
        else {
            // set the data
            nameTextEdit.setText(splitMarkerSet.getName());
            noteTextEdit.setText(splitMarkerSet.getNotes());
            
            // set the select check 
            selectCheck = (CheckBox)findViewById(R.id.edit_split_marker_set_select_check);
            selectCheck.setText(R.string.edit_split_marker_set_select_split_marker_check);
            selectCheck.setVisibility(View.VISIBLE);
            selectCheck.setChecked(splitMarkerSet.isSelected());
            
            // set the title of the activity
            String title = getResources().getString(R.string.edit_split_marker_set_activity_title) + " " + splitMarkerSet.getName();
            setTitle(title);
        }
    }
    
	/**
	 * Writes the current field values at once, using the same steps as onPause.
	 */
	@Override
	public void onClick(View v) {
        SQLiteDatabase db = (new TrackmasterDatabase(context)).getWritableDatabase();
        // Re-read so the update applies to the current stored record.
        SplitMarkerSet splitMarkerSet = SplitMarkerSet.getMarkerSetById(markerSetId, db);
        
        // the name cannot be null
        String name = nameTextEdit.getText().toString().trim();
        // A blank name keeps the stored name.
        if(name != null && name.length() != 0) {
        	splitMarkerSet.setName(name);
        }
        splitMarkerSet.setNotes(noteTextEdit.getText().toString().trim());
        splitMarkerSet.setSelected(selectCheck.isChecked());
        
        // update the database
        splitMarkerSet.update(db);
        
        // close the database
        db.close();
	}

    /*
     * activity has lost focus
     */
    @Override
	protected void onPause() {
		super.onPause();
		
        // update the marker set
        SQLiteDatabase db = (new TrackmasterDatabase(context)).getWritableDatabase();
        // Re-read on every pause so the fields are written onto the current stored record.
        SplitMarkerSet splitMarkerSet = SplitMarkerSet.getMarkerSetById(markerSetId, db);
        
        // the name cannot be null
        String name = nameTextEdit.getText().toString().trim();
        // A blank name keeps the stored name.
        if(name != null && name.length() != 0) {
        	splitMarkerSet.setName(name);
        }
        splitMarkerSet.setNotes(noteTextEdit.getText().toString().trim());
        splitMarkerSet.setSelected(selectCheck.isChecked());

        // update the database
        splitMarkerSet.update(db);

        // close the database
        db.close();
	}
}
