/*
 * Lists the stored split marker sets and lets the user open one, toggle its selected flag, create
 * a named one, delete one or all of them, or import one from a KMZ file. Each change opens a
 * TrackmasterDatabase connection, writes, requeries splitMarkerSetAdapter with that connection and
 * closes it. Dialogs are managed by id through showDialog and onCreateDialog. The single-delete
 * dialog reads deletedSplitMarkerSetIndex, which the row delete listener sets and which is carried
 * across recreation in the saved instance state. Delete-all runs on DeleteAllThread behind a
 * progress dialog with orientation locked.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.quamenix.apps.mobile.android.Trackmaster.data.ImportFileAdapter;
import com.quamenix.apps.mobile.android.Trackmaster.data.ImportFileFilter;
import com.quamenix.apps.mobile.android.Trackmaster.data.ImportFileSearch;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSetAdapter;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ListDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelTextInputDialog;

import java.io.File;

public class SplitMarkerManagementActivity extends AbstractListActivity implements
		OnClickListener {

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog. DIALOG_DELETE_ALL_CONFIRM has no
	 * case of its own and is handled by the default branch.
	 */
	private static final int DIALOG_NEW = 0;
	private static final int DIALOG_DELETE_ALL_CONFIRM = 1;
	private static final int DIALOG_DELETE_PROGRESS = 2;
	private static final int DIALOG_DELETE_CONFIRM = 3;
	private static final int DIALOG_OPEN = 4;
	
	/**
	 * Row delete button handler. The view tag carries the row position, which is stored for the
	 * confirm dialog's OK handler before that dialog is shown.
	 */
	class OnDeleteListener implements OnClickListener {
		public void onClick(View view) {
			deletedSplitMarkerSetIndex = (Integer)view.getTag();
			showDialog(DIALOG_DELETE_CONFIRM);
		}
	}
	
	/**
	 * Row select handler. It flips the set's selected flag, writes it back and requeries so the
	 * row shows the new state.
	 */
	class OnSelectListener implements OnClickListener {
		public void onClick(View view) {
			SQLiteDatabase db = new TrackmasterDatabase(context).getReadableDatabase();
			SplitMarkerSet splitMarkerSet = (SplitMarkerSet)splitMarkerSetAdapter.getItem((Integer)view.getTag());
			if (splitMarkerSet.isSelected()) {
				splitMarkerSet.setSelected(false);
			}
			else {
				splitMarkerSet.setSelected(true);
			}
			splitMarkerSet.update(db);
			// The requery is given the connection, so it must run before close.
			splitMarkerSetAdapter.requery(db);	
			db.close();
		}
	}
	
	/**
	 * Holds the activity itself, for building database helpers inside the inner listeners and
	 * DeleteAllThread.
	 */
	private Context context;
	
	private SplitMarkerSetAdapter splitMarkerSetAdapter;
	
	/**
	 * Holds the KMZ-only file list shown by the open dialog. It is refreshed in checkForFiles on
	 * every start.
	 */
	private ImportFileAdapter fileAdapter;

	private Button newSplitMarkersButton;
	
	private Button deleteAllButton;
	
	private Button openButton;
	
	/**	When an existing split marker set is to be deleted this holds the index of that
	 * 	split marker set in the adapter.
	 * 
	 * The index is set just before the confirmation dialog is shown and, if the
	 * deletion is confirmed, this index is used to look up the single split marker
	 * set in the split marker set adapter and that split marker set is deleted. It is saved with
	 * the instance state, as the dialog is, so a rotation in between keeps it.
	 */
	private int deletedSplitMarkerSetIndex = -1;
	
	/**	If all the split marker sets are to be deleted a progress dialog is shown while
	 * 	the deletions are completed. This field holds the dialog and is instantiated
	 * 	when the dialog is created.
	 */
	private ProgressDialog deleteProgressDialog;
	
	/**
	 * Opens the split marker editor for the tapped row, passing the adapter row id as the marker
	 * set id extra.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Now switch to the split marker activity.
		Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.SPLIT_MARKER");
		intent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.marker_set_id", id);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
		// Restores the pending delete index after recreation. It stays -1 when nothing was saved.
		if (savedInstanceState != null) {
			deletedSplitMarkerSetIndex = savedInstanceState.getInt("deletedSplitMarkerSetIndex", -1);
		}
		
		setContentView(R.layout.split_marker_mgt);

		newSplitMarkersButton = (Button)findViewById(R.id.split_marker_mgt_new_button);
		newSplitMarkersButton.setOnClickListener(this);
		deleteAllButton = (Button)findViewById(R.id.split_marker_mgt_delete_all_button);
		deleteAllButton.setOnClickListener(this);
		openButton = (Button)findViewById(R.id.split_marker_mgt_open_button);
		openButton.setOnClickListener(this);

		// Attach the adapter now to the list
		SQLiteDatabase db = new TrackmasterDatabase(this).getReadableDatabase();
		// The adapter is built with a short-lived readable connection. onStart requeries it each
		// time with a fresh connection.
		splitMarkerSetAdapter = new SplitMarkerSetAdapter(this, db);
		splitMarkerSetAdapter.setOnDeleteListener(new OnDeleteListener());
		splitMarkerSetAdapter.setOnSelectListener(new OnSelectListener());
		db.close();
		setListAdapter(splitMarkerSetAdapter);

		// Created after the list is attached, and refreshed by checkForFiles in onStart before the
		// open dialog can be shown.
		fileAdapter = new ImportFileAdapter(this, ImportFileFilter.IMPORT_FILE_KMZ_ONLY);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key matches the one read in onCreate, so a pending single delete keeps its target
		// across recreation.
		outState.putInt("deletedSplitMarkerSetIndex", deletedSplitMarkerSetIndex);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Refresh the adapter
		SQLiteDatabase db = new TrackmasterDatabase(this).getReadableDatabase();
		// Requerying on every start makes the list reflect changes made while the activity was
		// stopped.
		splitMarkerSetAdapter.requery(db);	
		db.close();
		// Delete all is enabled only for a count above 0.
		if (splitMarkerSetAdapter.getCount() == 0) {
			deleteAllButton.setEnabled(false);
		}
		else {
			deleteAllButton.setEnabled(true);
		}
		
		checkForFiles();
	}
	
	private void checkForFiles() {
		// Enables openButton only when at least one KMZ import file is found, then refreshes
		// fileAdapter so the open dialog lists the current files.
		if (ImportFileSearch.listFiles(ImportFileFilter.IMPORT_FILE_KMZ_ONLY).size() == 0) {
			openButton.setEnabled(false);
		}
		else {
			openButton.setEnabled(true);
		}
		fileAdapter.refresh();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Builds the dialog for a managed id on its first show. The instance is then reused.
		switch (id) {
		case DIALOG_NEW:
			dialog = createNewDialog();
			break;
			
		case DIALOG_DELETE_PROGRESS:
			String message = getResources().getString(R.string.delete_all_progress_dialog_message);
			// The dialog is stored in deleteProgressDialog so that DeleteAllThread can dismiss it.
			deleteProgressDialog = ActivityUtil.createIndeterminateProgressDialog(this,
					R.string.delete_all_progress_dialog_title, message);
			deleteProgressDialog.incrementProgressBy(1);

			dialog = deleteProgressDialog;
			break;
			
		case DIALOG_DELETE_CONFIRM:
			dialog = createConfirmSplitMarkerSetDeleteDialog();
			break;
			
		case DIALOG_OPEN:
			dialog = createOpenFileDialog();
			break;
			
		default:
			// Reached for DIALOG_DELETE_ALL_CONFIRM as well as for any unknown id.
			dialog = createConfirmSplitMarkerSetsDeleteAllDialog();
		}

		return dialog;
	}
	
	private Dialog createNewDialog() {
		// Names that are null or only whitespace create nothing. For example, "  Lap A " is saved
		// as "Lap A", and the new set starts out selected.
		final OkCancelTextInputDialog okCancelTextInputDialog = new OkCancelTextInputDialog(
				this,
				R.string.split_marker_new_dialog_title,
				R.string.split_marker_new_dialog_text);
		
		okCancelTextInputDialog.setOkListener(new OnClickListener() {
			public void onClick(View view) {
				String name = okCancelTextInputDialog.getTextInput();
				if (name != null && name.trim().length() != 0) {
					// Create a new split marker set.
					SplitMarkerSet splitMarkerSet = new SplitMarkerSet(name.trim());
					splitMarkerSet.setSelected(true);
					
					SQLiteDatabase db = new TrackmasterDatabase(context).getWritableDatabase();
					splitMarkerSet.insert(db);
					splitMarkerSetAdapter.requery(db);	
					db.close();
					// An insert guarantees at least one set, so delete all is enabled without a
					// count.
					deleteAllButton.setEnabled(true);
				}
			}
		});

		return okCancelTextInputDialog;
	}

	private Dialog createOpenFileDialog() {
		// Picking a file starts the import activity with the file's URI, the KMZ MIME type and
		// IMPORT_SPLIT_MARKER as the "import" extra.
		ListDialog listDialog = new ListDialog(
				this,
				R.string.open_dialog_title,
				R.string.open_dialog_text,
				fileAdapter,
				ListView.CHOICE_MODE_SINGLE);

		listDialog.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				File selectedFile = (File)fileAdapter.getItem(position);
				Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.IMPORT");
				intent.putExtra("import", ImportActivity.IMPORT_SPLIT_MARKER);
				intent.setDataAndType(Uri.fromFile(selectedFile), "application/vnd.google-earth.kmz");
				startActivity(intent);
			}
		});
		
		return listDialog;
	}

	private Dialog createConfirmSplitMarkerSetDeleteDialog() {
		// The dialog is built once and reused. Its OK handler reads deletedSplitMarkerSetIndex
		// when clicked, so it uses the latest index, including one restored in onCreate.
		return new OkCancelAlertDialog(
				this,
				R.string.edit_split_marker_set_split_marker_delete_dialog_title,
				R.string.edit_split_marker_set_split_marker_delete_dialog_text,
				new OnClickListener() {
					public void onClick(View view) {
						SQLiteDatabase db = new TrackmasterDatabase(context).getWritableDatabase();
						SplitMarkerSet splitMarkerSet = (SplitMarkerSet)splitMarkerSetAdapter.getItem(deletedSplitMarkerSetIndex);
						splitMarkerSet.delete(db);
						splitMarkerSetAdapter.requery(db);	
						db.close();
					}
				},
				null);
	}
	
	private Dialog createConfirmSplitMarkerSetsDeleteAllDialog() {
		// On OK, orientation is locked, the progress dialog is shown and the delete thread is
		// started. The thread unlocks orientation when it finishes.
		return new OkCancelAlertDialog(
				this,
				R.string.split_marker_mgt_delete_all_dialog_title,
				R.string.split_marker_mgt_delete_all_dialog_text,
				new OnClickListener() {
					public void onClick(View view) {
						lockOrientation();
						showDialog(DIALOG_DELETE_PROGRESS);
						new DeleteAllThread().start();
					}
				},
				null);
	}

	/**
	 * Shared handler for the three buttons. Any view other than newSplitMarkersButton or
	 * openButton, which here can only be deleteAllButton, asks for delete-all confirmation.
	 */
	public void onClick(View view) {
		if (view == newSplitMarkersButton) {
			showDialog(DIALOG_NEW);
		}
		else if (view == openButton) {
			showDialog(DIALOG_OPEN);
		}
		else {
			showDialog(DIALOG_DELETE_ALL_CONFIRM);
		}
	}
	
	/** Thread that does the deletion of the split marker sets.
	 *
	 */
	class DeleteAllThread extends Thread {
		
		/**
		 * Deletes all sets on its own connection off the UI thread. The adapter requery and button
		 * change are posted back with runOnUiThread because they touch views.
		 */
		public void run() {
			SQLiteDatabase db = new TrackmasterDatabase(context).getWritableDatabase();
			SplitMarkerSet.deleteAllSplitMarkerSets(db);
			db.close();

			runOnUiThread(new Runnable() {
				public void run() {
					SQLiteDatabase db = new TrackmasterDatabase(context).getWritableDatabase();
					splitMarkerSetAdapter.requery(db);	
					db.close();
					// With every set deleted the count is 0, so delete all is disabled directly.
					deleteAllButton.setEnabled(false);
				}
			});
			
			deleteProgressDialog.dismiss();
			unlockOrientation();
		}
	}
}
