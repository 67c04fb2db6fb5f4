/*
 * Shows one lap of a session for editing and saves its notes when the activity pauses. onCreate
 * reads the session id and lap index from the intent extras, loads the lap through a readable
 * database, and fills the form. The lap name is built from the lap number and cannot be edited.
 * onPause writes the trimmed notes back through a writable database.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.EditText;

import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;

public class EditLapActivity extends AbstractActivity {

	/**
	 * Kept so onPause can open the database with the same context.
	 */
	private Context context;

	private EditText nameTextEdit;
	private EditText noteTextEdit;

	private int lapIndex = -1;
	private long sessionId = -1;
	private Lap lap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
		setContentView(R.layout.edit_lap);
		
		nameTextEdit = (EditText)findViewById(R.id.edit_lap_name_edit);
		noteTextEdit = (EditText)findViewById(R.id.edit_lap_notes_edit);
		
		// Get the lap
		SQLiteDatabase db = new TrackmasterDatabase(this).getReadableDatabase();
		// Both extras default to -1 when absent.
		sessionId = getIntent().getExtras().getLong("com.quamenix.apps.mobile.android.Trackmaster.session_id",-1);
		lapIndex = getIntent().getExtras().getInt("com.quamenix.apps.mobile.android.Trackmaster.lap_index",-1);
		lap = Lap.getLapBySessionAndIndex(sessionId, lapIndex, db);
		db.close();
		
		if (lap==null) {
			// If no lap matches, the activity closes without filling the form.
			this.finish();
		}
		// Set UI accordingly
		else {
			// The name is the localized prefix followed by the lap number. It is only displayed
			// and never saved.
			String lapName = getResources().getString(R.string.edit_lap_name_prefix) + " " + lap.getLapNo();
			nameTextEdit.setText(lapName);
			noteTextEdit.setText(lap.getNotes());
			nameTextEdit.setEnabled(false);
			
			String title = getResources().getString(R.string.edit_lap_activity_title) + " " + lapName;
		    this.setTitle(title);			
		}


	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Store the editable attributes
		SQLiteDatabase db = new TrackmasterDatabase(context).getWritableDatabase();
		// The notes are trimmed and written back on every pause, whether or not they changed.
		lap.setNotes(noteTextEdit.getText().toString().trim());
		lap.update(db);
		db.close();
	}


}
