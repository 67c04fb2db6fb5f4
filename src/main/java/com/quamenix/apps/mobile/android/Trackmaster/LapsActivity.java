/*
 * Shows the laps of one recorded session, loaded by the id in the launching intent, and lets the
 * user open a lap's analysis, delete a lap, or save or share the lap times as a spreadsheet or an
 * image. Dialogs are raised by id through showDialog and built in onCreateDialog. Each export or
 * recalculation follows the same order on the UI thread: lock orientation, recreate and show a
 * progress dialog, then start a worker thread. That thread reads the shared session and
 * progressDialog fields, polls the volatile cancel flag, and in its finally block dismisses the
 * dialog and unlocks orientation.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.LapsAdapter;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.ui.Multi3AlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelSpinnerDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ProgressListener;

import java.util.Date;
import java.util.Iterator;

/**
 * This class handles laps screen for Trackmaster Mobile. 
 */
public class LapsActivity extends AbstractListActivity implements View.OnClickListener, DialogInterface.OnCancelListener {
	
	// Constants
	private static final int DIALOG_SHARE_ERROR = 0;
	/**
	 * Dialog ids passed to showDialog and removeDialog and dispatched in onCreateDialog, so each
	 * value must stay distinct.
	 */
	private static final int DIALOG_SAVE_ERROR = 1;
	private static final int DIALOG_SAVE_SUCCESS = 2;
	private static final int DIALOG_SHARE_CONFIRM = 3;
	private static final int DIALOG_SAVE_CONFIRM = 4;
	private static final int DIALOG_DELETE_LAP_CONFIRM = 5;
	private static final int DIALOG_SHARE_PROGRESS = 6;
	private static final int DIALOG_SAVE_PROGRESS = 7;
	private static final int DIALOG_OUT_OF_MEMORY = 8;
	private static final int DIALOG_SAVE_IMAGE_PROGRESS = 9;
	private static final int DIALOG_SAVE_IMAGE_SUCCESS = 10;
	private static final int DIALOG_SHARE_IMAGE_PROGRESS = 11;
	private static final int DIALOG_CALCULATE_PROGRESS = 12;
	
	/**
	 * Loaded once in onCreate, changed in place by lap deletion, and read by every worker thread.
	 */
	private Session session;
	/**
	 * The most recently created progress dialog; worker threads set its maximum and progress and
	 * dismiss it through this field, so each new progress dialog replaces the previous reference.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The activity itself, kept so anonymous listeners and inner threads can pass it where a
	 * Context is needed.
	 */
	private Context context;
	private Button shareButton;
	private Button saveButton;
	private Button deleteLapButton;
	/**
	 * -1 marks a missing session id extra.
	 */
	private long sessionId;
	/**
	 * Backs the list rows and holds the best lap, best rolling lap and best theoretical lap
	 * markers set by calculateBestLaps.
	 */
	private LapsAdapter lapsAdaptor;
	/**
	 * Lap numbers shown in the delete dialog's spinner; rebuilt by setupLapList whenever the laps
	 * change.
	 */
	private ArrayAdapter<Integer> lapListAdapter;
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

    	// Opens the analysis screen for the tapped lap, passing the session id and the row id,
    	// narrowed to an int, as the lap index.
    	Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.SESSION_ANALYSIS");
    	intent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.session_id", sessionId);
    	intent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.lap_index", (int)id);
    	startActivity(intent);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only the spreadsheet save and share progress dialogs register this listener; their
		// threads read the flag through isCancelled and reset it when they finish.
		cancel = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.context = this;
		
		Bundle options = getIntent().getExtras();
		sessionId = options.getLong("com.quamenix.apps.mobile.android.Trackmaster.session_id", -1);
		
		if (sessionId == -1) {
			this.finish();
		}
		
        setContentView(R.layout.laps);
		
		shareButton = (Button)findViewById(R.id.laps_share_button);
		shareButton.setOnClickListener(this);
		
		saveButton = (Button)findViewById(R.id.laps_save_button);
		saveButton.setOnClickListener(this);
		
		deleteLapButton = (Button)findViewById(R.id.laps_delete_lap_button);
		deleteLapButton.setOnClickListener(this);
		
        TextView topSpeedUnits = (TextView)findViewById(R.id.top_speed_units);
        // Unit labels come from ConversionUtil for this context, so the column headers match the
        // units used in the rows.
        topSpeedUnits.setText("(" +ConversionUtil.getSpeedUnits(this) +")");
        TextView avgSpeedUnits = (TextView)findViewById(R.id.avg_speed_units);
        avgSpeedUnits.setText("(" +ConversionUtil.getSpeedUnits(this) +")");
        TextView distanceUnits = (TextView)findViewById(R.id.distance_units);
        distanceUnits.setText("(" +ConversionUtil.getDistanceLargeUnits(this) +")");
		
		// Retrieve session from database
		TrackmasterDatabase db = new TrackmasterDatabase(this);
		// The database is opened only to load the session and is closed straight away; later work
		// uses the in-memory session.
		SQLiteDatabase readableDb = db.getReadableDatabase();
		session = Session.getSessionById(sessionId, readableDb);
		readableDb.close();

		if (session == null) {
			this.finish();
		}
		else {
			lapsAdaptor = new LapsAdapter(this, session);
			setListAdapter(lapsAdaptor);
			lapListAdapter = new ArrayAdapter<Integer>(this,
					android.R.layout.simple_spinner_item);
			setupLapList();
			// Delete is disabled when only one lap is left, so the UI cannot remove the last lap.
			deleteLapButton.setEnabled(session.size() > 1);

			// Set activity title (title prefix followed by the session name)
			String titlePrefix = this.getResources().getString(R.string.session_analysis_activity_title);
			this.setTitle(titlePrefix + " " +session.getName());

			// On creation the best laps are computed synchronously on the UI thread, unlike after
			// a deletion, where a worker thread does it.
			calculateBestLaps();
		}
		
	}
	
	private void setupLapList() {
		// Clears, then adds lap numbers in the session's iteration order, so spinner position i
		// matches the lap index later passed to deleteLap.
		lapListAdapter.clear();
		Iterator<Lap> iter = session.iterator();
		while (iter.hasNext()) {
			lapListAdapter.add(iter.next().getLapNo());
		}
		
	}

	/**
	 * Volatile so that worker threads see a cancel written by the UI thread's dialog listener.
	 */
	private volatile boolean cancel = false;

	@Override
	public void onClick(View view) {

		// Each button only opens a confirmation dialog; the actual work starts from that dialog's
		// button listeners.
		if (view == shareButton){
			showDialog(DIALOG_SHARE_CONFIRM);	
		}
		
		if (view == saveButton){
			showDialog(DIALOG_SAVE_CONFIRM);	
		}
		else if (view == deleteLapButton) {
			showDialog(DIALOG_DELETE_LAP_CONFIRM);
		}

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Called by the Activity the first time showDialog runs for an id, after which the dialog
		// is reused. Callers remove progress dialogs before showing them, so a fresh one is built
		// each time and stored in progressDialog. Only the two spreadsheet progress dialogs are
		// cancelable through this listener. Unknown ids fall back to the share error dialog.
		Dialog dialog = null;
		String message = null;
		switch (id){
		case DIALOG_SHARE_ERROR:
			dialog = ActivityUtil.createShareErrorDialog(this);
			break;
		case DIALOG_SAVE_ERROR:			
			dialog = ActivityUtil.createSaveErrorDialog(this);
			break;	
		case DIALOG_SHARE_CONFIRM:
			dialog = createShareConfirmDialog();
			break;	
		case DIALOG_SAVE_CONFIRM:
			dialog = createSaveConfirmDialog();
			break;
		case DIALOG_DELETE_LAP_CONFIRM:
			dialog = createConfirmLapDeleteDialog();
			break;
		case DIALOG_SHARE_PROGRESS:
			message = this.getResources().getString(R.string.share_file_progress_dialog_message);
			progressDialog = ActivityUtil.createIndeterminateProgressDialog(this, R.string.share_file_progress_dialog_title, message);
			progressDialog.incrementProgressBy(1);
			progressDialog.setOnCancelListener(this);
			dialog = progressDialog;
			break;
		case DIALOG_SAVE_PROGRESS:
			message = this.getResources().getString(R.string.save_file_progress_dialog_message);
			progressDialog = ActivityUtil.createIndeterminateProgressDialog(this, R.string.save_file_progress_dialog_title, message);
			progressDialog.incrementProgressBy(1);
			progressDialog.setOnCancelListener(this);
			dialog = progressDialog;
			break;
		case DIALOG_OUT_OF_MEMORY:
			dialog = createOutOfMemoryDialog();
			break;
		case DIALOG_SAVE_SUCCESS:
			dialog = ActivityUtil.createSaveSuccessDialog(this);
			break;
		case DIALOG_SAVE_IMAGE_SUCCESS:
			dialog = ActivityUtil.createSaveImageSuccessDialog(this);
			break;
		case DIALOG_SAVE_IMAGE_PROGRESS:
			message = this.getResources().getString(R.string.save_image_progress_dialog_message);
			progressDialog = ActivityUtil.createIndeterminateProgressDialog(this, R.string.save_image_progress_dialog_title, message);
			progressDialog.incrementProgressBy(1);
			dialog = progressDialog;
			break;
		case DIALOG_SHARE_IMAGE_PROGRESS:
			message = this.getResources().getString(R.string.share_image_progress_dialog_message);
			progressDialog = ActivityUtil.createIndeterminateProgressDialog(this, R.string.share_image_progress_dialog_title, message);
			progressDialog.incrementProgressBy(1);
			dialog = progressDialog;
			break;
		case DIALOG_CALCULATE_PROGRESS:
			message = this.getResources().getString(R.string.calculate_progress_dialog_message);
			progressDialog = ActivityUtil.createIndeterminateProgressDialog(this, R.string.calculate_progress_dialog_title, message);
			progressDialog.incrementProgressBy(1);
			dialog = progressDialog;
			break;
		default:
			dialog = ActivityUtil.createShareErrorDialog(this);
		}
		
		return dialog;
	}
	
	private Dialog createConfirmLapDeleteDialog() {
		// The spinner lists lapListAdapter, starting at position 0.
		final OkCancelSpinnerDialog okCancelSpinnerDialog = new OkCancelSpinnerDialog(this
				, R.string.laps_delete_lap_dialog_title
				, R.string.laps_delete_lap_dialog_text
				, lapListAdapter
				, 0
				);
		okCancelSpinnerDialog.setOkListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The spinner position is used directly as the lap index, which holds because
				// setupLapList fills the spinner in session order.
				final int selected = okCancelSpinnerDialog.getSelectedItemPosition();
				TrackmasterDatabase db = new TrackmasterDatabase(context);
				SQLiteDatabase writeableDb = db.getReadableDatabase();
				session.deleteLap(selected, writeableDb);
				writeableDb.close();
				
				// Lap spinner needs to be set up again after removing a lap
				setupLapList();
				// Hands the changed session back to the list adapter so the rows reflect the
				// removed lap.
				lapsAdaptor.setSession(session);
				
				// calculate the new fastest lap, etc.
				calculateBestLapsThread();
				
				// Check to see if disabling the delete lap button is
				// necessary.
				if (session.size() == 1) {
					deleteLapButton.setEnabled(false);
				}
				else {
					deleteLapButton.setEnabled(true);
				}
			}
		});
		return okCancelSpinnerDialog;
	}

	private Dialog createOutOfMemoryDialog() {
		// OK closes the whole activity, since an out-of-memory failure leaves nothing useful to
		// retry here.
		return new OkAlertDialog(this, R.string.out_of_memory_dialog_title, R.string.out_of_memory_dialog_text, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private Dialog createSaveConfirmDialog() {
		// Offers spreadsheet, image and cancel choices; the third button gets no listener here.
		Multi3AlertDialog multiAlertDialog = new Multi3AlertDialog(this, R.string.laps_save_dialog_title, R.string.laps_save_dialog_text);
		multiAlertDialog.setButton1Icon(R.drawable.spreadsheet_24);
		multiAlertDialog.setButton1Text(R.string.save_file_dialog_xls);
		multiAlertDialog.setButton1Listener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveLapTimesXls();			
			}
		});
		
		multiAlertDialog.setButton2Icon(R.drawable.image_24);
		multiAlertDialog.setButton2Text(R.string.save_file_dialog_image);
		multiAlertDialog.setButton2Listener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveLapTimesImage();
			}
		});

		multiAlertDialog.setButton3Icon(R.drawable.dialog_cancel_24);
		multiAlertDialog.setButton3Text(R.string.dialog_cancel);
		
		return multiAlertDialog;
	}
	
	private Dialog createShareConfirmDialog() {
		// Same three-choice layout as the save dialog, but the first two buttons start share
		// threads instead of save threads.
		Multi3AlertDialog multiAlertDialog = new Multi3AlertDialog(this, R.string.laps_share_dialog_title, R.string.laps_share_dialog_text);
		multiAlertDialog.setButton1Icon(R.drawable.spreadsheet_24);
		multiAlertDialog.setButton1Text(R.string.share_file_dialog_xls);
		multiAlertDialog.setButton1Listener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareLapTimesXls();			
			}
		});
		
		multiAlertDialog.setButton2Icon(R.drawable.image_24);
		multiAlertDialog.setButton2Text(R.string.share_file_dialog_image);
		multiAlertDialog.setButton2Listener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareLapTimesImage();
			}
		});

		multiAlertDialog.setButton3Icon(R.drawable.dialog_cancel_24);
		multiAlertDialog.setButton3Text(R.string.dialog_cancel);
		
		return multiAlertDialog;
	}
	
	private void shareLapTimesXls() {
		// Orientation is locked first, so a rotation cannot recreate the activity while the thread
		// uses its fields. The dialog is removed before it is shown, so onCreateDialog builds a
		// new one and progressDialog points at it before the thread starts.
		lockOrientation();
		removeDialog(DIALOG_SHARE_PROGRESS);
		showDialog(DIALOG_SHARE_PROGRESS);
		new ShareLapTimesXlsThread().start();
	}

	private void saveLapTimesXls() {
		lockOrientation();
		removeDialog(DIALOG_SAVE_PROGRESS);
		showDialog(DIALOG_SAVE_PROGRESS);
		(new SaveLapTimesXlsThread()).start();	
	}
	
	private void shareLapTimesImage() {
		lockOrientation();
		removeDialog(DIALOG_SHARE_IMAGE_PROGRESS);
		showDialog(DIALOG_SHARE_IMAGE_PROGRESS);
		(new ShareLapTimesImageThread()).start();	
	}

	private void saveLapTimesImage() {
		lockOrientation();
		removeDialog(DIALOG_SAVE_IMAGE_PROGRESS);
		showDialog(DIALOG_SAVE_IMAGE_PROGRESS);
		(new SaveLapTimesImageThread()).start();	
	}

	private void calculateBestLapsThread() {
		lockOrientation();
		removeDialog(DIALOG_CALCULATE_PROGRESS);
		showDialog(DIALOG_CALCULATE_PROGRESS);
		(new CalculateBestLapsThread()).start();		
	}
	
	/**
	 * Picks the markers by lap count and splits. With 1 lap all markers are cleared and the best
	 * index is -1. With 3 laps whose first lap has splits, the rolling, theoretical and best lap
	 * are all set. With 3 laps without splits, only the best index is set. With no laps nothing
	 * changes. Only the single-lap branch notifies the adapter itself. Any Throwable is printed
	 * and swallowed.
	 */
	private void calculateBestLaps() {
		try {
			if (session.size() == 1) { //single lap: no best laps to mark
				lapsAdaptor.setBestRollingLap(null);
				lapsAdaptor.setBestTheoreticalLap(null);
				lapsAdaptor.setBestLap(-1);
				lapsAdaptor.fireDataSetChanged();
			}
			else if ((session.size() > 1) && session.getFirstLap().getSplits().size() > 0) { //more than 1 lap + has splits
				lapsAdaptor.setBestRollingLap(session.getBestRollingLap());
				lapsAdaptor.setBestTheoreticalLap(session.getBestTheoreticalLap());
				lapsAdaptor.setBestLap(session.getBestLapIndex());
			}
			else if (session.size() > 1) { //more than 1 lap, no splits
				lapsAdaptor.setBestRollingLap(null);
				lapsAdaptor.setBestTheoreticalLap(null);
				lapsAdaptor.setBestLap(session.getBestLapIndex());
			}
		} catch (Throwable t) {
			t.printStackTrace();	
		}
	}
	
	/**
	 * Reports progress to ActivityUtil.saveXlsLapTimes through ProgressListener and stops early
	 * when the shared cancel flag is set.
	 */
	public class SaveLapTimesXlsThread extends Thread implements ProgressListener {
		private int progress = 0;
		
		@Override
		public void incrementProgress() {
			// Post-increment, so the first call sets progress 0, the next sets 1, and so on.
			progressDialog.setProgress(progress++);
		}

		@Override
		public boolean isCancelled() {
			return cancel;
		}

		@Override
		public void setMaxValue(int value) {
			progressDialog.setMax(value);
		}

		public void run() {
			// The maximum is the lap count plus 5, for example 15 for a 10-lap session.
			setMaxValue(session.size() + 5);
			progress = 0;
			
			try {
				// Only ASCII letters and digits of the session name are kept: "Race #2" becomes
				// "Race2_lap_times" followed by the formatted date and ".xls".
				String filename = session.getName().replaceAll("[^a-zA-Z0-9]", "") + "_lap_times" + FormatUtil.getSimpleShortDateFormat().format(new Date()) + ".xls";
				ActivityUtil.saveXlsLapTimes(context, session, filename, this);
				// A cancelled save shows no success dialog.
				if (!cancel) {
					showDialogOnUiThread(DIALOG_SAVE_SUCCESS);		
				}
			} catch (Exception e) {
				e.printStackTrace();
				showDialogOnUiThread(DIALOG_SAVE_ERROR);
			} catch (OutOfMemoryError me) {
				me.printStackTrace();
				showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
			} finally {
				// Resetting cancel here means the next export starts uncancelled, whether this one
				// succeeded, failed or was cancelled.
				cancel = false;
				progressDialog.dismiss();
				unlockOrientation();
			}		
		}
	}

	public class ShareLapTimesXlsThread extends Thread implements ProgressListener {
		private int progress = 0;
		
		@Override
		public void incrementProgress() {
			progressDialog.setProgress(progress++);
		}

		@Override
		public boolean isCancelled() {
			return cancel;
		}

		@Override
		public void setMaxValue(int value) {
			progressDialog.setMax(value);
		}

		public void run() {
			setMaxValue(session.size() + 5);
			progress = 0;
			
			try {
				final String filename = session.getName().replaceAll("[^a-zA-Z0-9]", "") + "_lap_times" + FormatUtil.getSimpleShortDateFormat().format(new Date()) + ".xls";
				// The subject is the laps screen title followed by the session name; the body text
				// is the spreadsheet variant.
				final String subject = context.getResources().getString(R.string.laps_activity_title) + " " + session.getName();
				final String body = context.getResources().getString(R.string.laps_share_file_body_text_xls);
				
				// No success dialog is shown; the sharing step is left entirely to
				// ActivityUtil.shareXlsLapTimes.
				ActivityUtil.shareXlsLapTimes(context, session, filename, subject, body, this);
			} catch (Exception e) {
				e.printStackTrace();
				showDialogOnUiThread(DIALOG_SHARE_ERROR);
			} catch (OutOfMemoryError me) {
				me.printStackTrace();
				showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
			} finally {
				cancel = false;
				progressDialog.dismiss();
				unlockOrientation();
			}		
		}
	}
	
	/**
	 * Unlike the spreadsheet threads, this one has no ProgressListener and never checks cancel.
	 * The file name drops the "_lap_times" part and ends in ".png".
	 */
	class SaveLapTimesImageThread extends Thread {
		public void run() {
			try {
				final String filename = session.getName().replaceAll("[^a-zA-Z0-9]", "") + FormatUtil.getSimpleShortDateFormat().format(new Date()) + ".png";
				ActivityUtil.saveLapTimesToFile(context, filename, session);
				showDialogOnUiThread(DIALOG_SAVE_IMAGE_SUCCESS);
			} catch (Exception e) {
				e.printStackTrace();
				showDialogOnUiThread(DIALOG_SAVE_ERROR);
			} catch (OutOfMemoryError me) {
				me.printStackTrace();
				showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
			} finally {
				progressDialog.dismiss();
				unlockOrientation();
			}
		}
	}	

	class ShareLapTimesImageThread extends Thread {
		public void run() {
			try {
				// Uses the image variant of the share body text and a ".png" file name built the
				// same way as in the save thread.
				final String subject = getResources().getString(R.string.laps_activity_title) + " " + session.getName();
				final String body = getResources().getString(R.string.laps_share_file_body_text);
				final String filename = session.getName().replaceAll("[^a-zA-Z0-9]", "") + FormatUtil.getSimpleShortDateFormat().format(new Date()) + ".png";
				ActivityUtil.shareLapTimesImage(context, session, subject, body, filename);
			} catch (Exception e) {
				e.printStackTrace();
				showDialogOnUiThread(DIALOG_SHARE_ERROR);
			} catch (OutOfMemoryError me) {
				me.printStackTrace();
				showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
			} finally {
				progressDialog.dismiss();
				unlockOrientation();
			}
		}
	}	

	/**
	 * Runs the best-lap calculation off the UI thread after a lap deletion. It then posts the
	 * adapter refresh to the UI thread, because list views must be updated there. The finally
	 * block dismisses the progress dialog and unlocks orientation even if the calculation throws.
	 */
	class CalculateBestLapsThread extends Thread {
		public void run() {
			try {
				calculateBestLaps();
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						lapsAdaptor.fireDataSetChanged();
					}});
			} catch (Throwable t) {
				t.printStackTrace();	
			} finally {
				progressDialog.dismiss();
				unlockOrientation();
			}
		}
	}
}
