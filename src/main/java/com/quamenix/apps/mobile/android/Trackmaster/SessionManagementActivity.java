/*
 * Session list screen: onCreate wires the two buttons and a SessionAdapter, and onStart requeries
 * it, so sessions stored by other screens appear whenever this one returns. Row taps start the
 * analysis activity with the row id. A row's delete control goes through a confirm dialog to
 * Session.delete, while delete all runs DeleteAllThread behind a progress dialog. The open button
 * lists the KMZ files found and starts the import activity for the one picked. Every database
 * access opens a fresh TrackmasterDatabase and closes it right after.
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
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.SessionAdapter;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ListDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelAlertDialog;

import java.io.File;

/**
 * Lists the stored sessions. A row opens the session's analysis; sessions can be deleted one at a
 * time or all together, and a KMZ file can be opened for import.
 */
public class SessionManagementActivity extends AbstractListActivity implements
		OnClickListener {

	/**
	 * Dialog ids for showDialog; the platform calls onCreateDialog once per id and shows that same
	 * instance on every later request.
	 */
	private static final int DIALOG_DELETE_ALL_CONFIRM = 1;
	private static final int DIALOG_DELETE_PROGRESS = 2;
	private static final int DIALOG_DELETE_CONFIRM = 3;
	private static final int DIALOG_OPEN = 4;

	/**
	 * One instance serves every row's delete control; the clicked view's tag must be an Integer
	 * holding the row's adapter index, or the cast fails.
	 */
	class OnDeleteListener implements OnClickListener {
		public void onClick(View view) {
			deletedSessionIndex = (Integer)view.getTag();
			showDialog(DIALOG_DELETE_CONFIRM);
		}
	}

	/**
	 * The activity itself, kept so the anonymous listeners and DeleteAllThread can open the
	 * database.
	 */
	private Context context;

	private SessionAdapter sessionAdapter;

	/**
	 * Built once and refreshed in every onStart; the open dialog, created only once, holds this
	 * same adapter and so lists the files found at the last onStart.
	 */
	private ImportFileAdapter fileAdapter;

	private Button deleteAllButton;

	private Button openButton;

	/** The adapter index of the session whose deletion waits for confirmation. */
	private int deletedSessionIndex = -1;

	/**
	 * Assigned when the progress dialog is first created; DeleteAllThread dismisses the dialog
	 * through this field.
	 */
	private ProgressDialog deleteProgressDialog;

	/**
	 * The list id is passed on as the session id, so SessionAdapter's item ids must be session row
	 * ids.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.SESSION_ANALYSIS");
		intent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.session_id", id);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		setContentView(R.layout.session_mgt);

		deleteAllButton = (Button)findViewById(R.id.session_mgt_delete_all_button);
		deleteAllButton.setOnClickListener(this);
		openButton = (Button)findViewById(R.id.session_mgt_open_button);
		openButton.setOnClickListener(this);

		// The database is open only while the adapter is built and is closed before the adapter is
		// attached to the list.
		SQLiteDatabase db = new TrackmasterDatabase(this).getReadableDatabase();
		sessionAdapter = new SessionAdapter(this, db);
		sessionAdapter.setOnClickListener(new OnDeleteListener());
		db.close();
		setListAdapter(sessionAdapter);

		fileAdapter = new ImportFileAdapter(this, ImportFileFilter.IMPORT_FILE_KMZ_ONLY);
	}

	@Override
	protected void onStart() {
		super.onStart();

		SQLiteDatabase db = new TrackmasterDatabase(this).getReadableDatabase();
		sessionAdapter.requery(db);
		db.close();
		// Delete all is offered only while at least one session is listed.
		deleteAllButton.setEnabled(sessionAdapter.getCount() != 0);

		// The open button is enabled only when the file search finds at least one KMZ file.
		openButton.setEnabled(ImportFileSearch.listFiles(ImportFileFilter.IMPORT_FILE_KMZ_ONLY).size() != 0);
		fileAdapter.refresh();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DELETE_PROGRESS:
			String message = getResources().getString(R.string.delete_all_progress_dialog_message);
			deleteProgressDialog = ActivityUtil.createIndeterminateProgressDialog(this,
					R.string.delete_all_progress_dialog_title, message);
			return deleteProgressDialog;

		case DIALOG_DELETE_CONFIRM:
			return new OkCancelAlertDialog(
					this,
					R.string.edit_session_session_delete_dialog_title,
					R.string.edit_session_session_delete_dialog_text,
					new OnClickListener() {
						// The dialog is built once, so this listener reads deletedSessionIndex
						// when pressed instead of capturing it, which lets one dialog serve every
						// row. The requery reuses the writable handle before it is closed, and the
						// button check covers deleting the last session.
						public void onClick(View view) {
							SQLiteDatabase db = new TrackmasterDatabase(context).getWritableDatabase();
							Session session = (Session)sessionAdapter.getItem(deletedSessionIndex);
							session.delete(db);
							sessionAdapter.requery(db);
							db.close();
							deleteAllButton.setEnabled(sessionAdapter.getCount() != 0);
						}
					},
					null);

		case DIALOG_OPEN:
			ListDialog listDialog = new ListDialog(this, R.string.open_dialog_title,
					R.string.open_dialog_text, fileAdapter, ListView.CHOICE_MODE_SINGLE);
			listDialog.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					// The position indexes fileAdapter, the same adapter the dialog shows.
					File selectedFile = (File)fileAdapter.getItem(position);
					Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.IMPORT");
					intent.putExtra("import", ImportActivity.IMPORT_SESSION);
					// The import activity gets the file as a file URI with the KMZ MIME type, plus
					// IMPORT_SESSION in the "import" extra.
					intent.setDataAndType(Uri.fromFile(selectedFile), "application/vnd.google-earth.kmz");
					startActivity(intent);
				}
			});
			return listDialog;

		// Handles DIALOG_DELETE_ALL_CONFIRM and any other id.
		default:
			return new OkCancelAlertDialog(
					this,
					R.string.session_mgt_delete_all_dialog_title,
					R.string.session_mgt_delete_all_dialog_text,
					new OnClickListener() {
						public void onClick(View view) {
							// Orientation is locked before the progress dialog appears, and
							// DeleteAllThread unlocks it when it is done, so the two calls stay
							// paired.
							lockOrientation();
							showDialog(DIALOG_DELETE_PROGRESS);
							new DeleteAllThread().start();
						}
					},
					null);
		}
	}

	/**
	 * Only the two buttons register this listener, so any view that is not the open button is the
	 * delete-all button.
	 */
	public void onClick(View view) {
		if (view == openButton) {
			showDialog(DIALOG_OPEN);
		}
		else {
			showDialog(DIALOG_DELETE_ALL_CONFIRM);
		}
	}

	/** Deletes every session, with its laps and data, off the UI thread. */
	class DeleteAllThread extends Thread {

		public void run() {
			SQLiteDatabase db = new TrackmasterDatabase(context).getWritableDatabase();
			sessionAdapter.deleteAllSessions(db);
			db.close();

			// View changes must run on the UI thread, so the requery and the button change are
			// posted there; the button is disabled outright because every session has just been
			// deleted.
			runOnUiThread(new Runnable() {
				public void run() {
					SQLiteDatabase db = new TrackmasterDatabase(context).getWritableDatabase();
					sessionAdapter.requery(db);
					db.close();
					deleteAllButton.setEnabled(false);
				}
			});

			deleteProgressDialog.dismiss();
			unlockOrientation();
		}
	}
}
