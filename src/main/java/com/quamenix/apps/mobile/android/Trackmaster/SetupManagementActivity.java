/*
 * Lists the stored setups and lets the user open one for editing, toggle its selected flag, create
 * a named one, delete one or all of them, or start an import from an XLS file. Every change
 * follows the same pattern: open a TrackmasterDatabase connection, write, requery setupAdapter
 * with that connection, then close it, so the list is reloaded from the table. Dialogs are managed
 * by id through showDialog and onCreateDialog. The single-delete dialog depends on
 * deletedSetupIndex, which the row delete listener must set first. Delete-all runs on
 * DeleteAllThread while a progress dialog is shown and orientation is locked.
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
import com.quamenix.apps.mobile.android.Trackmaster.data.Setup;
import com.quamenix.apps.mobile.android.Trackmaster.data.SetupAdapter;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ListDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelTextInputDialog;

import java.io.File;

/**	Setup management.
 *
 */
public class SetupManagementActivity extends AbstractListActivity implements
		OnClickListener {

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog, so each value must be distinct.
	 */
	private static final int DIALOG_NEW = 0;
	private static final int DIALOG_DELETE_ALL_CONFIRM = 1;
	private static final int DIALOG_DELETE_PROGRESS = 2;
	private static final int DIALOG_DELETE_CONFIRM = 3;
	private static final int DIALOG_OPEN = 4;
	
	/**
	 * Row delete button handler. The view tag holds the row position, which is stored before the
	 * confirm dialog opens so that the dialog's OK handler can find the setup.
	 */
	class OnDeleteListener implements OnClickListener {
		public void onClick(View view) {
			deletedSetupIndex = (Integer)view.getTag();
			showDialog(DIALOG_DELETE_CONFIRM);
		}
	}
	
	/**
	 * Row select handler. It flips the setup's selected flag, writes it back and requeries the
	 * adapter so the row redraws in its new state.
	 */
	class OnSelectListener implements OnClickListener {
		public void onClick(View view) {
			SQLiteDatabase db = new TrackmasterDatabase(context).getReadableDatabase();
			Setup setup = (Setup)setupAdapter.getItem((Integer)view.getTag());
			if (setup.isSelected()) {
				setup.setSelected(false);
			}
			else {
				setup.setSelected(true);
			}
			setup.update(db);
			// The requery is given the open connection, so it must run before close.
			setupAdapter.requery(db);	
			db.close();
		}
	}
	
	/**
	 * Holds the activity itself, so the inner listeners and DeleteAllThread can build
	 * TrackmasterDatabase instances.
	 */
	private Context context;
	
	private SetupAdapter setupAdapter;
	
	/**
	 * Holds the XLS-only file list shown by the open dialog. It is refreshed in checkForFiles on
	 * every start.
	 */
	private ImportFileAdapter fileAdapter;

	private Button deleteAllButton;
	
	private Button newSetupButton;
	
	private Button openButton;
	
	/**	When an existing setup is to be deleted this holds the index of that setup in
	 * 	the adapter. The index is set just before the confirmation dialog is shown
	 * 	and, if the deletion is confirmed, is used to look up the setup in the setup
	 * 	adapter and that setup is deleted.
	 */
	private int deletedSetupIndex = -1;
	
	/**	If all the setups are to be deleted a progress dialog is shown while the
	 * 	deletions are completed. This field holds the dialog and is instantiated when
	 * 	the dialog is created.
	 */
	private ProgressDialog deleteProgressDialog;
	
	/**
	 * Opens the setup editor for the tapped row, passing the row id from the list adapter as the
	 * setup id extra.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Now switch to the edit setup activity.
		Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.EDIT_SETUP");
		intent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.setup_id", id);
		startActivity(intent);
	}

	/**
	 * Shared handler for the three buttons. Any view other than newSetupButton or openButton,
	 * which here can only be deleteAllButton, opens the delete-all confirmation.
	 */
	public void onClick(View view) {
		if (view == newSetupButton) {
			showDialog(DIALOG_NEW);
		}
		else if (view == openButton) {
			showDialog(DIALOG_OPEN);
		}
		else {
			showDialog(DIALOG_DELETE_ALL_CONFIRM);
		}
	}
	
	/**	Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.setup_mgt);

		openButton = (Button)findViewById(R.id.setup_mgt_open_button);
		openButton.setOnClickListener(this);
		newSetupButton = (Button)findViewById(R.id.setup_mgt_new_button);
		newSetupButton.setOnClickListener(this);
		deleteAllButton = (Button)findViewById(R.id.setup_mgt_delete_all_button);
		deleteAllButton.setOnClickListener(this);

		// Attach the adapter now to the list
		SQLiteDatabase db = new TrackmasterDatabase(this).getReadableDatabase();
		// The adapter is built from a short-lived readable connection that is closed right after.
		// onStart requeries with a fresh connection.
		setupAdapter = new SetupAdapter(this, db);
		setupAdapter.setOnDeleteListener(new OnDeleteListener());
		setupAdapter.setOnSelectListener(new OnSelectListener());
		fileAdapter = new ImportFileAdapter(this, ImportFileFilter.IMPORT_FILE_XLS_ONLY);
		db.close();
		setListAdapter(setupAdapter);
	}
		
	@Override
	protected void onStart() {
		super.onStart();

		// Refresh the adapter
		SQLiteDatabase db = new TrackmasterDatabase(this).getReadableDatabase();
		// Requerying on every start makes the list reflect changes made while this activity was
		// stopped.
		setupAdapter.requery(db);	
		db.close();
		// Delete all is enabled only when at least one setup exists, so a count of 0 disables it.
		if (setupAdapter.getCount() == 0) {
			deleteAllButton.setEnabled(false);
		}
		else {
			deleteAllButton.setEnabled(true);
		}
		
		checkForFiles();
	}
	
	private void checkForFiles() {
		// Enables openButton only when at least one XLS import file is found, then refreshes
		// fileAdapter so the open dialog lists the current files.
		if (ImportFileSearch.listFiles(ImportFileFilter.IMPORT_FILE_XLS_ONLY).size() == 0) {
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
		// Builds the dialog for a managed id the first time that id is shown. Later showDialog
		// calls reuse the same instance.
		switch (id) {
		case DIALOG_NEW:
			dialog = createNewDialog();
			break;
		
		case DIALOG_DELETE_ALL_CONFIRM:
			dialog = createConfirmSetupsDeleteAllDialog();
			break;
			
		case DIALOG_DELETE_PROGRESS:
			String message = getResources().getString(R.string.delete_all_progress_dialog_message);
			// The dialog is also kept in deleteProgressDialog so that DeleteAllThread can dismiss
			// it when it finishes.
			deleteProgressDialog = ActivityUtil.createIndeterminateProgressDialog(this,
					R.string.delete_all_progress_dialog_title, message);
			deleteProgressDialog.incrementProgressBy(1);

			dialog = deleteProgressDialog;
			break;
			
		case DIALOG_DELETE_CONFIRM:
			dialog = createConfirmSetupDeleteDialog();
			break;
			
		case DIALOG_OPEN:
			dialog = createOpenFileDialog();
			break;
		
		default:
			// Unknown ids fall back to the delete-all confirmation.
			dialog = createConfirmSetupsDeleteAllDialog();
		}

		return dialog;
	}

	/**
	 * Because this dialog is created once and reused, the OK handler reads deletedSetupIndex when
	 * it is clicked, not when the dialog is built. Each row's delete therefore targets the index
	 * set most recently.
	 */
	private Dialog createConfirmSetupDeleteDialog() {
		return new OkCancelAlertDialog(
				this,
				R.string.edit_setup_delete_dialog_title,
				R.string.edit_setup_delete_dialog_text,
				new OnClickListener() {
					public void onClick(View view) {
						SQLiteDatabase db = new TrackmasterDatabase(context).getWritableDatabase();
						Setup setup = (Setup)setupAdapter.getItem(deletedSetupIndex);
						setup.delete(db);
						setupAdapter.requery(db);	
						db.close();
						// Removing the last setup leaves a count of 0, which disables delete all.
						deleteAllButton.setEnabled(setupAdapter.getCount() > 0);
					}
				},
				null);
	}
	
	private Dialog createConfirmSetupsDeleteAllDialog() {
		return new OkCancelAlertDialog(
				this,
				R.string.setup_mgt_delete_all_dialog_title,
				R.string.setup_mgt_delete_all_dialog_text,
				new OnClickListener() {
					public void onClick(View view) {
						// Orientation stays locked for the whole delete. DeleteAllThread unlocks
						// it at the end.
						lockOrientation();
						showDialog(DIALOG_DELETE_PROGRESS);
						new DeleteAllThread().start();
					}
				},
				null);
	}

	private Dialog createNewDialog() {
		// Blank or whitespace-only names are ignored. A name such as "  Dry  " is stored trimmed
		// as "Dry", and the new setup starts out selected.
		final OkCancelTextInputDialog okCancelTextInputDialog = new OkCancelTextInputDialog(
				this,
				R.string.setup_new_dialog_title,
				R.string.setup_new_dialog_text);
		
		okCancelTextInputDialog.setOkListener(new OnClickListener() {
			public void onClick(View view) {
				String name = okCancelTextInputDialog.getTextInput();
				if (name != null && name.trim().length() != 0) {
					// Create a new setup.
					Setup setup = new Setup(name.trim());
					setup.setSelected(true);
					
					SQLiteDatabase db = new TrackmasterDatabase(context).getWritableDatabase();
					setup.insert(db);
					setupAdapter.requery(db);	
					db.close();
					// After an insert at least one setup exists, so the button is enabled without
					// a count.
					deleteAllButton.setEnabled(true);
				}
			}
		});

		return okCancelTextInputDialog;
	}
	
	private Dialog createOpenFileDialog() {
		// Picking a file starts the import activity with the file's URI, the Excel MIME type and
		// IMPORT_SETUP as the "import" extra.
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
				intent.putExtra("import", ImportActivity.IMPORT_SETUP);
				intent.setDataAndType(Uri.fromFile(selectedFile), "application/vnd.ms-excel");
				startActivity(intent);
			}
		});
		
		return listDialog;
	}

	/** Thread that deletes all the setups.
	 *
	 */
	class DeleteAllThread extends Thread {
		
		/**
		 * The bulk delete runs off the UI thread on its own connection. The adapter requery and
		 * the button change touch views, so they are posted back with runOnUiThread.
		 */
		public void run() {
			SQLiteDatabase db = new TrackmasterDatabase(context).getWritableDatabase();
			Setup.deleteAllSetups(db);
			db.close();

			runOnUiThread(new Runnable() {
				public void run() {
					SQLiteDatabase db = new TrackmasterDatabase(context).getWritableDatabase();
					setupAdapter.requery(db);	
					db.close();
					// All setups are gone, so delete all is disabled without checking the count.
					deleteAllButton.setEnabled(false);
				}
			});
			
			deleteProgressDialog.dismiss();
			unlockOrientation();
		}
	}
	
}
