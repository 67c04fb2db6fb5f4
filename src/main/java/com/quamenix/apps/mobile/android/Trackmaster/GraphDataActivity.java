package com.quamenix.apps.mobile.android.Trackmaster;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ZoomControls;

import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.views.GraphData;
import com.quamenix.apps.mobile.android.Trackmaster.views.GraphDataView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Present a graph of the speed and lap time data
 * collected during a session.
 */
public class GraphDataActivity extends AbstractActivity
implements View.OnClickListener {
	/** Dialog identifiers */
	private static final int DIALOG_SHARE_CONFIRM = 0;
	private static final int DIALOG_SAVE_CONFIRM = 1;
	private static final int DIALOG_SHARE_ERROR = 2;
	private static final int DIALOG_SAVE_ERROR = 3;
	private static final int DIALOG_SAVE_IMAGE_SUCCESS = 4;
	private static final int DIALOG_SAVE_IMAGE_PROGRESS = 5;
	private static final int DIALOG_SHARE_IMAGE_PROGRESS = 6;
    private static final int DIALOG_OUT_OF_MEMORY = 7;
	
	/** Progress dialog associated with image share or save */
	private ProgressDialog progressDialog;

	/** Length of time before zoom buttons time out and disappear */
	private static final long ZOOM_CONTROLS_TIMEOUT = 
		ViewConfiguration.getZoomControlsTimeout();
	
	/** Session being graphed */
	private Session session;
	
	/** Other useful references */
	private Button shareButton;
	private Button saveButton;
	private GraphDataView graphDataView;
	private ZoomControls zoomControls;
	private Context context;
	
	/** Keep track of user panning on graph */
	private float touchX = -1;
	private float touchY = -1;
	
	/** To handle timing out the zoom controls */
	private Handler handler = new Handler();
	private Runnable zoomControlRunnable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The worker threads and the conversion helpers use this reference to reach the activity.
		context = this;
		/* Layout for the graph */
		setContentView(R.layout.graph_data);
		
		/* Set up share button */
		shareButton = (Button)findViewById(R.id.graph_data_share_button);
		shareButton.setOnClickListener(this);
		
		/* Set up save button */
		saveButton = (Button)findViewById(R.id.graph_data_save_button);
		saveButton.setOnClickListener(this);
		
		/* Configure graph view */
		graphDataView = (GraphDataView)findViewById(R.id.graph_data);
		graphDataView.setXTitle(getResources().getString(R.string.graph_data_x_axis_title));
		
		/* Configure zoom control buttons */
		zoomControls = (ZoomControls)findViewById(R.id.graph_data_zoom);
		zoomControls.setFocusable(true);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				graphDataView.zoomIn();
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				graphDataView.zoomOut();
				
			}
		});
		
		/* Runnable to handle the timeout of zoom controls */
		zoomControlRunnable = new Runnable() {
			@Override
			public void run() {
				/* Only hide zoom controls if they are not in focus */
				if (!zoomControls.hasFocus()) {
					zoomControls.hide();
				} else {
					/* Zoom controls are in focus, wait till next timeout */
					handler.removeCallbacks(zoomControlRunnable);
					handler.postDelayed(zoomControlRunnable, ZOOM_CONTROLS_TIMEOUT);
				}
			}
		};
		
		/* Request session object */
		TrackmasterDatabase trackmasterDatabase = new TrackmasterDatabase(this);
		SQLiteDatabase db = trackmasterDatabase.getReadableDatabase();
		final Bundle extras = getIntent().getExtras();
		// A missing key yields 0 from getLong. Missing extras throw before any lookup.
		final long sessionId = extras.getLong("com.quamenix.apps.mobile.android.Trackmaster.session_id");
		session = Session.getSessionById(sessionId, db);
		db.close();
		
		/* Can't do anything if we don't have a session to work with */
		if (session == null) {
			// Calling finish() in onCreate skips onStart, so onStart can assume session is
			// non-null.
			finish();
		} else {
			setTitle(getResources().getString(R.string.graph_data_activity_title) 
					+ " " + session.getName());
		}
	}
	
	/**
	 * Refresh the session and fill in the graph plots and notes
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		/* For our label assignment we need the list of lap times,
		 * top speeds across each lap and average speed across each
		 * lap.  These are provided by the session.  Before we do
		 * this, need to be sure we are using the latest data
		 * from the database.
		 */
		zoomControls.show();
		handler.postDelayed(zoomControlRunnable, ZOOM_CONTROLS_TIMEOUT);
		final TrackmasterDatabase trackmasterDatabase = 
			new TrackmasterDatabase(this);
		final SQLiteDatabase db = trackmasterDatabase.getReadableDatabase();
		// Refreshing here, not just in onCreate, shows laps changed elsewhere when the user
		// returns to this screen.
		session.refresh(db);
		db.close();
		
		/* Fill in the plot data */
		graphDataView.clearPlotData();
		
		/* Add top speed plot - find the maximum value as well */
		ArrayList<Number> topSpeeds = session.getTopSpeeds();
		ArrayList<String> topSpeedLabels = new ArrayList<String>();
		// Starts at the smallest positive float, not the most negative one. With no laps it stays
		// there, and minSpeed below stays at Float.MAX_VALUE.
		float maxSpeed = Float.MIN_VALUE;
		Iterator<Number> iter = topSpeeds.iterator();
		while (iter.hasNext()) {
			// Plot values and the min/max bounds stay in the stored units. Only the label text is
			// converted to the user's speed units.
			float speedMs = iter.next().floatValue();
			if (speedMs > maxSpeed) {
				maxSpeed = speedMs;
			}
			final String speedLabel = FormatUtil.getDigitalSpeedFormat().
			format(ConversionUtil.convertToSpeed(context, speedMs));
			topSpeedLabels.add(speedLabel);
		}
		
		/* Add average speed plot - find the minimum value as well */
		ArrayList<Number> avgSpeeds = session.getAverageSpeeds();
		ArrayList<String> avgSpeedLabels = new ArrayList<String>();
		float minSpeed = Float.MAX_VALUE;
		iter = avgSpeeds.iterator();
		while (iter.hasNext()) {
			float speedMs = iter.next().floatValue();
			if (speedMs < minSpeed) {
				minSpeed = speedMs;
			}
			final String speedLabel = FormatUtil.getDigitalSpeedFormat().
			format(ConversionUtil.convertToSpeed(context, speedMs));
			avgSpeedLabels.add(speedLabel);
		}
		
		// Both speed plots get the same bounds, the lowest average speed and the highest top
		// speed, so they share one vertical scale. With laps of 20, 30 and 25 averages and 40, 45
		// and 50 tops, both plots span 20 to 50.
		final GraphData topSpeedData = new GraphData
		(getResources().getString(R.string.top_speed_label) + 
				" (" + ConversionUtil.getSpeedUnits(context) + ")", 
				topSpeeds, 
				topSpeedLabels, 
				Color.GREEN,
				minSpeed,
				maxSpeed);
		final GraphData avgSpeedData = new GraphData
		(getResources().getString(R.string.average_speed_label) + 
				" (" + ConversionUtil.getSpeedUnits(context) + ")", 
				avgSpeeds, 
				avgSpeedLabels, 
				Color.CYAN,
				minSpeed,
				maxSpeed);
		graphDataView.addPlotData(topSpeedData);
		graphDataView.addPlotData(avgSpeedData);
		
		/* Add the lap time plot data */
		final ArrayList<Number> lapTimes = session.getLapTimes();
		final ArrayList<String> lapTimesLabels = new ArrayList<String>();
		
		iter = lapTimes.iterator();
		while (iter.hasNext()) {
			lapTimesLabels.add(FormatUtil.getTimerFormat().
					format(new Date(iter.next().longValue())));
		}
		// No bounds are passed here, so lap times are scaled apart from the speed plots.
		final GraphData timeData = new GraphData
		(getResources().getString(R.string.lap_time_label), 
				lapTimes, lapTimesLabels, Color.YELLOW);
		graphDataView.addPlotData(timeData);
		
		/* Set the notes for the data */
		StringBuffer graphNotes = 
			new StringBuffer(getResources().getString(R.string.best_lap_time_label));
		graphNotes.append(" = ");
		graphNotes.append(FormatUtil.getTimerFormat().
				format(new Date(session.getBestLapTime())));
		graphNotes.append("\n");
		graphNotes.append(
				getResources().getString(R.string.slowest_lap_time_label));
		graphNotes.append(" = ");
		graphNotes.append(FormatUtil.getTimerFormat().
				format(new Date(session.getSlowestLapTime())));
		graphNotes.append(" ");
		graphNotes.append("\n");
		graphNotes.append(
				getResources().getString(R.string.overall_top_speed_label));
		graphNotes.append(" = ");
		graphNotes.append(FormatUtil.getDigitalSpeedFormat().
				format(ConversionUtil.convertToSpeed(context, session.getOverallTopSpeed())));
		graphNotes.append(" ");
		graphNotes.append(ConversionUtil.getSpeedUnits(context));
		graphNotes.append("\n");
		
		graphDataView.setNotes(graphNotes.toString());
	}
	
	/**
	 * Performs a share of the graph from a separate thread
	 */
	class ShareImageThread extends Thread {
		@Override
		public void run() {
			/* In a non-UI thread, perform the work of sharing
			 * the graph image.
			 */
			try {
				final String subjectText = 
					context.getResources().
					getString(R.string.graph_data_share_email_subject_text) + 
					session.getName();
				final String bodyText = 
					context.getResources().
					getString(R.string.graph_data_share_file_body_text);
				final SimpleDateFormat dateFormat = 
					FormatUtil.getSimpleShortDateFormat();
				final String filename ="Trackmaster_graph" + 
					dateFormat.format(new Date()) + ".png";
				
				ActivityUtil.shareView(context, 
						graphDataView, 
						subjectText, 
						bodyText, 
						filename);
			} catch (Exception ex) {
				ex.printStackTrace();
				showDialogOnUiThread(DIALOG_SHARE_ERROR);
			} catch (OutOfMemoryError me) {
				me.printStackTrace();
				showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
			} finally {
				/* Stop the progress indicator and restore the original
				 * orientation of the screen so that user can rotate.
				 */
				progressDialog.dismiss();
				// The finally block runs on both success and failure, so the lock taken in
				// shareView is always released.
				unlockOrientation();
			}
		}
	}
	
	/**
	 * Performs a save of the graph from a separate thread
	 */
	class SaveImageThread extends Thread {
		@Override
		public void run() {
			/* In a non-UI thread, perform the work of saving the
			 * graph image to a file.
			 */
			try {
				final SimpleDateFormat dateFormat = 
					FormatUtil.getSimpleShortDateFormat();
				final String filename ="Trackmaster_graph" + 
					dateFormat.format(new Date()) + ".png";
				ActivityUtil.saveViewToFile(context, 
						graphDataView, 
						filename);
				
				/* Show success dialog to let user know the save was OK. */
				showDialogOnUiThread(DIALOG_SAVE_IMAGE_SUCCESS);
				
			} catch (Exception ex) {
				ex.printStackTrace();
				showDialogOnUiThread(DIALOG_SAVE_ERROR);
			} catch (OutOfMemoryError me) {
				me.printStackTrace();
				showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
			} finally {
				/* Stop the progress indicator and restore the original
				 * orientation of the screen so that user can rotate.
				 */
				progressDialog.dismiss();
				// Releases the lock taken in saveView on every path.
				unlockOrientation();
			}
		}
	}
	
	/**
	 * Starts the image share on a separate thread
	 */
	private void shareView() {
		/* Lock the orientation of screen so that a re-orientation 
		 * does not leave dialog dangling.
		 */
		lockOrientation();
		// After removeDialog, showDialog builds a fresh dialog through onCreateDialog and assigns
		// progressDialog. It must come before start(), or the thread's finally block could dismiss
		// a field that is not yet set.
		removeDialog(DIALOG_SHARE_IMAGE_PROGRESS);
		showDialog(DIALOG_SHARE_IMAGE_PROGRESS);
		
		new ShareImageThread().start();
	}
	
	/**
	 * Starts the image save on a separate thread
	 */
	private void saveView() {
		/* Lock the orientation of screen so that a re-orientation 
		 * does not leave dialog dangling.
		 */
		lockOrientation();
		// Same order as in shareView: the dialog must exist before the thread can dismiss it.
		removeDialog(DIALOG_SAVE_IMAGE_PROGRESS);
		showDialog(DIALOG_SAVE_IMAGE_PROGRESS);
		
		new SaveImageThread().start();
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_SHARE_CONFIRM:
			dialog = createShareConfirmDialog();
			break;
		case DIALOG_SAVE_CONFIRM:
			dialog = createSaveConfirmDialog();
			break;
		case DIALOG_SHARE_ERROR:
			dialog = ActivityUtil.createShareErrorDialog(this);
			break;
		case DIALOG_SAVE_ERROR:
			dialog = ActivityUtil.createSaveErrorDialog(this);
			break;
		case DIALOG_SAVE_IMAGE_SUCCESS:
			dialog = ActivityUtil.createSaveImageSuccessDialog(this);
			break;
		case DIALOG_SHARE_IMAGE_PROGRESS:
			String progressMessage = getResources().
			getString(R.string.share_image_progress_dialog_message);
			progressDialog = ActivityUtil.
			createIndeterminateProgressDialog(this, 
					R.string.share_image_progress_dialog_title, 
					progressMessage);
			progressDialog.incrementProgressBy(1);
			dialog = progressDialog;
			break;
		case DIALOG_SAVE_IMAGE_PROGRESS:
			progressMessage = getResources().
			getString(R.string.save_image_progress_dialog_message);
			progressDialog = ActivityUtil.
			createIndeterminateProgressDialog(this, 
					R.string.save_image_progress_dialog_title, 
					progressMessage);
			progressDialog.incrementProgressBy(1);
			dialog = progressDialog;
			break;
		case DIALOG_OUT_OF_MEMORY:
			dialog = createOutOfMemoryDialog();
			break;
		// Unknown ids fall back to the share error dialog, so this never returns null.
		default:
			dialog = ActivityUtil.createShareErrorDialog(this);
			break;
		}

		return dialog;
	}
	
	@Override
	public void onClick(View view) {
		// The two checks are independent. A view matches at most one button.
		if (view == shareButton) {
			showDialog(DIALOG_SHARE_CONFIRM);
		} 
		if (view == saveButton) {
			showDialog(DIALOG_SAVE_CONFIRM);
		}
	}
	
	/**
	 * Handle touch events to pan the graph
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			/* Remember where we started from */
			touchX = event.getX();
			touchY = event.getY();
			// Cancels the running timeout so the controls get a full interval from this touch, not
			// from an older one.
			handler.removeCallbacks(zoomControlRunnable);
			zoomControls.show();
			handler.postDelayed(zoomControlRunnable, ZOOM_CONTROLS_TIMEOUT);
			break;
		case MotionEvent.ACTION_MOVE:
			/* See how far we moved and translate the graph to
			 * reflect this new position.
			 */
			float dx = event.getX() - touchX;
			// The delta is taken from the previous move event, not from ACTION_DOWN, so each
			// translate applies only the new step.
			float dy = event.getY() - touchY;
			graphDataView.translate(dx,dy);
			
			/* Update start coordinates for next round */
			touchX = event.getX();
			touchY = event.getY();
			break;
		}
		// Every touch is consumed. Actions other than down and move, such as ACTION_UP, are
		// ignored, and touchX/touchY keep their last values.
		return true;
	}
	
	/**
	 * Create share confirm dialog
	 */
	private Dialog createShareConfirmDialog() {
		// The null cancel listener means cancelling only dismisses the dialog.
		return new OkCancelAlertDialog(this, 
				R.string.graph_data_share_file_dialog_title,
				R.string.graph_data_share_file_dialog_text, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareView();
					}
				},
				null);
	}
	
    /**
     * Create out of memory dialog
     */
    private Dialog createOutOfMemoryDialog() {
    	// Pressing OK closes the activity, since the graph could not be rendered.
    	return new OkAlertDialog(this,
    			R.string.out_of_memory_dialog_title,
    			R.string.out_of_memory_dialog_text,
    			new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						/* Go back to prior screen */
						finish();
					}
    	});
    }
	
	/**
	 * Create save confirm dialog
	 */
	private Dialog createSaveConfirmDialog() {
		return new OkCancelAlertDialog(this, 
				R.string.graph_data_save_file_dialog_title,
				R.string.graph_data_save_file_dialog_text, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveView();
					}
				},
				null);
	}
}
