/*
 * Displays one lap of a stored session on a map, replays its recorded points one step at a time,
 * and exports the session as KMZ, spreadsheet or screenshot files to save or share. onCreate loads
 * the session shallowly, using the ids passed in the launching intent. onStart then reloads the
 * current lap, the overlay, the buttons and the readouts each time the screen becomes visible.
 * Playback is driven by PlayControlHandler: play, back, reset and pause set playMode and queue
 * delayed messages whose what value (+1 or -1) moves dataIndex, and the handler queues the next
 * step while the mode stays PLAY or BACK. Exports run on worker threads that share the
 * progressDialog field and the volatile cancel flag with the UI thread; each worker dismisses the
 * dialog and unlocks orientation in its finally block.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ZoomButton;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.quamenix.apps.mobile.android.Trackmaster.bitmap.BitmapUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Data;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.ImportFileAdapter;
import com.quamenix.apps.mobile.android.Trackmaster.data.ImportFileFilter;
import com.quamenix.apps.mobile.android.Trackmaster.data.ImportFileSearch;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.Split;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.overlay.LapDataOverlay;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ListDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.Multi3AlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.Multi4AlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ProgressListener;

import java.io.File;
import java.util.Date;
import java.util.List;

public class SessionAnalysisActivity extends AbstractMapActivity implements View.OnClickListener, View.OnTouchListener, DialogInterface.OnCancelListener {

	/**
	 * Ids passed to showDialog and mapped to builders in onCreateDialog; any id not handled there
	 * falls back to the no-session dialog.
	 */
	private static final int DIALOG_NO_DATA = 0;
	private static final int DIALOG_SHARE_ERROR = 1;
	private static final int DIALOG_SHARE_PROGRESS = 2;
	private static final int DIALOG_SHARE_CONFIRM = 3;
	private static final int DIALOG_NO_SESSION = 4;
	private static final int DIALOG_EDIT_CONFIRM = 5;
	private static final int DIALOG_SAVE_PROGRESS = 6;
	private static final int DIALOG_SAVE_CONFIRM = 7;
	private static final int DIALOG_SAVE_SUCCESS = 8;
	private static final int DIALOG_SAVE_IMAGE_SUCCESS = 9;
	private static final int DIALOG_SAVE_ERROR = 10;
	private static final int DIALOG_OPEN = 11;
	private static final int DIALOG_OUT_OF_MEMORY = 12;
	private static final int DIALOG_SAVE_IMAGE_PROGRESS = 13;
	private static final int DIALOG_SHARE_IMAGE_PROGRESS = 14;
	private static final int DIALOG_DATA_ERROR = 15;
	
	private Context context;
	private MapView mapView;
	private MapController mapController;
	private LapDataOverlay lapDataOverlay;
	private ZoomControls zoomControls;
	private ZoomButton zoomIn;
	private ZoomButton zoomOut;
	private ToggleButton satelliteButton;
	private ImageButton resetButton;
	private ImageButton backButton;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private Button shareButton;
	private Button openButton;
	private Button editButton;
	private Button saveButton;
	private Button lapsButton;
	private Button splitsButton;
	private Button graphButton;
	private Button gmeterButton;
	private ImageButton nextLapButton;
	private ImageButton prevLapButton;

	private TextView lapNoView;
	private TextView elapsedTimeView;
	private TextView speedViewTitle;
	private TextView speedView;
	private TextView altitudeViewTitle;
	private TextView altitudeView;
	private TextView bubbleView;

	private LinearLayout zoomView;
	
	private String altitudeViewTitleText;
	private String speedViewTitleText;
	private Typeface digiTypeface;
	private View sessionLayout;

	/**
	 * Readout state shown by updateUI; setDataValues or a map touch fills it from a data point.
	 */
	private int lapNo = 1;
	private double altitude;
    private long elapsedTime;
    private float speed;
	
	private Session currentSession;
	
	private String titlePrefix = null;
	
	/**
	 * Milliseconds between playback steps; the default 1000 stays in effect when
	 * calculatePlayDelay cannot sample the lap.
	 */
	private int playDelay = 1000;
	private PlayMode playMode = PlayMode.PAUSE;
	/**
	 * Index of the replayed point within the current lap's data; PlayControlHandler moves it only
	 * to values from 0 to size minus one.
	 */
	private int dataIndex = 0;
	private PlayControlHandler playControlHandler = new PlayControlHandler();
	/**
	 * Created only when the session has data, so it stays null when onCreate takes the no-session,
	 * no-data or error path.
	 */
	private PowerManager.WakeLock wakelock;
	
	/**
	 * Radius handed to closestData when a map touch is matched to a recorded point.
	 */
	private double distance = 15.0;
	/**
	 * Hides the zoom controls a few seconds after the last touch on the map.
	 */
	private ControlsHandler controlsHandler = new ControlsHandler();
	
	/**
	 * Lists the KMZ files offered by the open dialog; checkForFiles refreshes it.
	 */
	private ImportFileAdapter fileAdapter;

	/**
	 * Holds whichever progress dialog onCreateDialog built last; the export threads set its
	 * maximum and progress and dismiss it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Volatile because onCancel sets it on the UI thread while the export threads read it through
	 * isCancelled; each worker clears it in its finally block, and onStart also clears it.
	 */
	private volatile boolean cancel = false;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept so the worker threads can reach resources and open the database.
		context = this;
		setContentView(R.layout.session_analysis);
	    
		editButton = (Button) this.findViewById(R.id.session_edit_button);
		editButton.setOnClickListener(this);

		shareButton = (Button) this.findViewById(R.id.session_share_button);
		shareButton.setOnClickListener(this);
		
		lapsButton = (Button) this.findViewById(R.id.session_laps_button);
		lapsButton.setOnClickListener(this);
		
		splitsButton = (Button) this.findViewById(R.id.session_splits_button);
		splitsButton.setOnClickListener(this);
		
		graphButton = (Button) this.findViewById(R.id.session_graph_button);
		graphButton.setOnClickListener(this);

		gmeterButton = (Button) this.findViewById(R.id.session_gmeter_button);
		gmeterButton.setOnClickListener(this);
		
		saveButton = (Button) this.findViewById(R.id.session_save_button);
		saveButton.setOnClickListener(this);
		
		openButton = (Button) this.findViewById(R.id.session_open_button);
		openButton.setOnClickListener(this);

		satelliteButton = (ToggleButton) this.findViewById(R.id.session_satellite_button);
		satelliteButton.setOnClickListener(this);
		// Starts checked to match setSatellite(true) on the map below; onStart re-applies the
		// toggle's state.
		satelliteButton.setChecked(true);
		
		sessionLayout = this.findViewById(R.id.session_layout);
		
		// The launching intent must carry extras, since getExtras() returns null without them. A
		// split index of -1 means no split is selected, and the lap index defaults to the first
		// lap.
		long sessionId = getIntent().getExtras().getLong("com.quamenix.apps.mobile.android.Trackmaster.session_id", -1);
		int lapIndex = getIntent().getExtras().getInt("com.quamenix.apps.mobile.android.Trackmaster.lap_index", 0);
		int splitIndex = getIntent().getExtras().getInt("com.quamenix.apps.mobile.android.Trackmaster.split_index", -1);
		
		bubbleView = (TextView) findViewById(R.id.split_data_toast);		
		// Hidden at first and handed to the overlay below.
		bubbleView.setVisibility(View.GONE);
		
		mapView = (MapView) findViewById(R.id.session_map);
		mapView.setSatellite(true);
		
		digiTypeface = Typeface.createFromAsset(getAssets(),"fonts/DigifaceRegular.ttf");
		
		elapsedTimeView = (TextView) findViewById(R.id.session_elapsed_time_value);
		elapsedTimeView.setTypeface(digiTypeface);
		
		speedViewTitle = (TextView) findViewById(R.id.session_speed_title);
		// The plain titles are captured once so that onStart can append the unit names without
		// them piling up on each restart.
		speedViewTitleText = speedViewTitle.getText().toString();
		speedView = (TextView) findViewById(R.id.session_speed_value);
		speedView.setTypeface(digiTypeface);
		
		lapNoView = (TextView) findViewById(R.id.session_lap_no_value);
		lapNoView.setTypeface(digiTypeface);
		
		altitudeViewTitle = (TextView) findViewById(R.id.session_altitude_title);
		altitudeViewTitleText = altitudeViewTitle.getText().toString();
		altitudeView = (TextView) findViewById(R.id.session_altitude_value);
		altitudeView.setTypeface(digiTypeface);
		
		Drawable marker = this.getResources().getDrawable(R.drawable.split_marker_point_32);
		Drawable startFlag = context.getResources().getDrawable(R.drawable.start_flag_64);
		Drawable endFlag = context.getResources().getDrawable(R.drawable.end_flag_64);
		
		// Added to the map once; onStart supplies the lap it draws.
		lapDataOverlay = new LapDataOverlay(SessionAnalysisActivity.this, startFlag, endFlag, marker, bubbleView);
		mapView.getOverlays().add(lapDataOverlay);

		titlePrefix = this.getResources().getString(R.string.session_analysis_activity_title);
        
        // Built in code, and its default children are replaced with a custom layout by
        // setControls; it stays hidden until the map is touched.
        zoomControls = new ZoomControls(this);
		setControls(zoomControls);
        
        zoomView = (LinearLayout) this.findViewById(R.id.session_zoom);
        zoomView.addView(zoomControls);
        
		mapView.setOnTouchListener(this);
		zoomControls.hide();
		
		nextLapButton = (ImageButton) this.findViewById(R.id.session_next_lap);
		nextLapButton.setOnClickListener(this);
		prevLapButton = (ImageButton) this.findViewById(R.id.session_prev_lap);
		prevLapButton.setOnClickListener(this);
		
		mapController = mapView.getController();
		mapController.setZoom(18);
		
		fileAdapter = new ImportFileAdapter(this, ImportFileFilter.IMPORT_FILE_KMZ_ONLY);

		TrackmasterDatabase helper = new TrackmasterDatabase(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		// A shallow load; a null result means no session matched the id.
		currentSession = Session.getSessionByIdShallow(sessionId, db);
		
		try {
			// A missing session and an empty one both end in a dialog whose OK button finishes the
			// activity; an empty session is deleted first.
			if (currentSession == null) {
				
				showDialog(DIALOG_NO_SESSION);
			}
			else if (currentSession.size() == 0) {
				
				currentSession.delete(db);
				showDialog(DIALOG_NO_DATA);
			}
			else {
	
				// Selects the lap named in the intent, and refresh loads that lap's points from
				// the open database.
				currentSession.setCurrentLapIndex(lapIndex);
				
				currentSession.getCurrentLap().refresh(db);
				
				// A lap with no points is deleted and the camera is not moved.
				if (currentSession.getCurrentLap().size() == 0) {
					
					currentSession.deleteLap(lapIndex, db);
				}
				else if (splitIndex >= 0) {
					
					// With a split index, the map animates to that split's end and then runs
					// ShowSplit to select it; for example, split_index 2 focuses the third split.
					final Split split = currentSession.getCurrentLap().getSplits().get(splitIndex);
					mapController.animateTo(split.getEndLocation(), new ShowSplit(splitIndex));
				}
				
				else
				{
					Data first = currentSession.getCurrentLap().getFirstDataPoint();
					// GeoPoint takes microdegrees, so a latitude of 51.5 becomes 51500000.
					mapController.animateTo(new GeoPoint((int)(first.getLatitude()*1E6), (int)(first.getLongitude()*1E6)));
				}
				
				PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
				// Keeps the screen bright during playback. Because it is not reference counted, a
				// single release undoes any number of acquires.
				wakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getSimpleName());
				wakelock.setReferenceCounted(false);
			}
		}
		catch (Throwable t) {
			
			// On any failure the data error dialog is shown and its OK finishes the activity; the
			// finally block still closes the database after the return.
			t.printStackTrace();
			showDialog(DIALOG_DATA_ERROR);
			return;
		}
		finally {

			db.close();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		TrackmasterDatabase helper = new TrackmasterDatabase(SessionAnalysisActivity.this);
		SQLiteDatabase db = helper.getReadableDatabase();

		try {
			// Clears any cancel request left over, so the next export starts uncancelled.
			cancel = false;
			
			// onStart also runs when returning from the edit, laps, splits and other screens this
			// activity starts, so the session and its current lap are reloaded here instead of
			// being kept from onCreate.
			currentSession.refreshShallow(db);
			
			// With a single entry there is nothing to step to, so both lap arrows are hidden.
			if (currentSession.size() == 1) {
				
				prevLapButton.setVisibility(View.INVISIBLE);
				nextLapButton.setVisibility(View.INVISIBLE);
			}
			
			// The graph screen is offered only when the session has at least two entries.
			if (currentSession.size() < 2) {
				
				graphButton.setEnabled(false);
			}
			else {

				graphButton.setEnabled(true);
			}
			
			checkForFiles();
			
			currentSession.getCurrentLap().refresh(db);
			// The step delay follows the spacing of the freshly loaded lap's points.
			playDelay = calculatePlayDelay(currentSession.getCurrentLap());
			checkForSplits();
			
			setTitle(titlePrefix + " " + currentSession.getName());
			
			lapDataOverlay.setLap(currentSession.getCurrentLap());
			lapDataOverlay.refresh();

			lapNo = currentSession.getCurrentLap().getLapNo();
		    lapNoView.setText(Integer.toString(lapNo));

			String speedUnits = ConversionUtil.getSpeedUnits(SessionAnalysisActivity.this);
			String distanceUnits = ConversionUtil.getDistanceSmallUnits(SessionAnalysisActivity.this);
			
			speedViewTitle.setText(speedViewTitleText + " "+speedUnits);
			altitudeViewTitle.setText(altitudeViewTitleText + " "+distanceUnits);

			mapView.setSatellite(satelliteButton.isChecked());
			
			// A vehicle icon is scaled so its longest edge fits the dip limit converted to pixels.
			// Any exception or out-of-memory error while loading it falls back to the built-in
			// pointer, as does a session with no vehicle or icon.
			if (currentSession.getVehicle() != null && currentSession.getVehicle().getIconUri() != null) {

				try {
					float edgePixels = ActivityUtil.dip2px(SessionAnalysisActivity.this, Constants.MAX_DIMENSION_MAP_VEHICLE_ICON);
	
					Bitmap bitmap = BitmapUtil.getScaledBitmap(SessionAnalysisActivity.this, currentSession.getVehicle().getIconUri(), edgePixels);
					BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
					lapDataOverlay.setVehiclePointer(icon);
				}
				catch (Exception e) {
					e.printStackTrace();
					lapDataOverlay.setVehiclePointer(getResources().getDrawable(R.drawable.vehicle_pointer_32));
				}
				catch (OutOfMemoryError oome) {
					lapDataOverlay.setVehiclePointer(getResources().getDrawable(R.drawable.vehicle_pointer_32));
				}
			}
			else {

				lapDataOverlay.setVehiclePointer(getResources().getDrawable(R.drawable.vehicle_pointer_32));
			}
			
		    // On the first start the readouts still hold their zero defaults, unless a touch has
		    // already set them.
		    updateUI();
		}
		catch (Throwable t1) {
			
			t1.printStackTrace();
			showDialog(DIALOG_DATA_ERROR);
			return;
		}
		finally {
			
			db.close();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Leaving the screen stops any queued playback step and releases the wake lock.
		pause();
	}
	
	private void setControls(ZoomControls zoomControls) {
		
		LayoutInflater factory = LayoutInflater.from(this);
		// The default zoom buttons are removed and the custom layout is inflated into the same
		// container. Each inflated button uses this activity as its click listener, and onClick
		// matches it by identity.
		zoomControls.removeAllViews();

		factory.inflate(R.layout.zoom_controls, zoomControls);
        
		zoomIn = (ZoomButton)zoomControls.findViewById(R.id.zoomIn);
        zoomIn.setImageResource(R.drawable.btn_plus);
		zoomIn.setOnClickListener(this);
		
		zoomOut = (ZoomButton)zoomControls.findViewById(R.id.zoomOut);
	    zoomOut.setImageResource(R.drawable.btn_minus);
		zoomOut.setOnClickListener(this);
		
		resetButton = (ImageButton)zoomControls.findViewById(R.id.resetButton);
		resetButton.setOnClickListener(this);
		
		backButton = (ImageButton)zoomControls.findViewById(R.id.backButton);
		backButton.setOnClickListener(this);

		pauseButton = (ImageButton)zoomControls.findViewById(R.id.pauseButton);
		pauseButton.setOnClickListener(this);

		playButton = (ImageButton)zoomControls.findViewById(R.id.playButton);
		playButton.setOnClickListener(this);
		
		mapView.displayZoomControls(true);
	}
	
	private void zoomIn() {
		
		mapController.zoomIn();
	}
	
	private void zoomOut() {
		
		mapController.zoomOut();
	}
	
	private void reset() {
		
		// The four playback buttons act like a radio group: the active one gets its pressed image
		// and the others their normal image, in reset, back, play and pause alike.
		resetButton.setBackgroundResource(R.drawable.ic_media_reset_pressed);
		backButton.setBackgroundResource(R.drawable.ic_media_back);
		playButton.setBackgroundResource(R.drawable.ic_media_play);
		pauseButton.setBackgroundResource(R.drawable.ic_media_pause);
		
		// Rewinds to the first point and centres the map on it at once, without animation. pause()
		// then drops any queued step, releases the wake lock and leaves the mode as PAUSE.
		dataIndex = 0;
		lapDataOverlay.setDataPointIndex(dataIndex);
		
		Data data = currentSession.getCurrentLap().get(dataIndex);
		mapController.setCenter(data.getLocation()); 
		playMode = PlayMode.RESET;
		
		pause();
	}
	
	private void back() {
		
		resetButton.setBackgroundResource(R.drawable.ic_media_reset);
		backButton.setBackgroundResource(R.drawable.ic_media_back_pressed);
		playButton.setBackgroundResource(R.drawable.ic_media_play);
		pauseButton.setBackgroundResource(R.drawable.ic_media_pause);
		
		playMode = PlayMode.BACK;
		// Clearing the queue first means only one chain of step messages runs; what = -1 makes
		// each step go one point backward.
		playControlHandler.removeCallbacksAndMessages(null);
		playControlHandler.sendEmptyMessageDelayed(-1, playDelay);
	}
	
	private void play() {
		
		resetButton.setBackgroundResource(R.drawable.ic_media_reset);
		backButton.setBackgroundResource(R.drawable.ic_media_back);
		playButton.setBackgroundResource(R.drawable.ic_media_play_pressed);
		pauseButton.setBackgroundResource(R.drawable.ic_media_pause);
		
		playMode = PlayMode.PLAY;
		playControlHandler.removeCallbacksAndMessages(null);
		// what = 1 makes each step go one point forward; the first step arrives after one
		// playDelay.
		playControlHandler.sendEmptyMessageDelayed(1, playDelay);
		wakelock.acquire();
	}
	
	private void pause() {
		
		playMode = PlayMode.PAUSE;
		playControlHandler.removeCallbacksAndMessages(null);
		
		try
		{
			resetButton.setBackgroundResource(R.drawable.ic_media_reset);
			backButton.setBackgroundResource(R.drawable.ic_media_back);
			playButton.setBackgroundResource(R.drawable.ic_media_play);
			pauseButton.setBackgroundResource(R.drawable.ic_media_pause_pressed);
			
			// pause() is also called from reset() and onStop(), and back() never acquires the
			// lock. So release can run while the lock is not held, which the uncounted lock
			// ignores, or while wakelock is null because loading failed, which the catch swallows.
			wakelock.release();
		}
		catch(Exception | OutOfMemoryError e) {
			// do nothing
		}
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		
		// Any touch shows the zoom controls and restarts a 3000 ms timer; removing the pending
		// message first means repeated touches extend the timer instead of stacking hides.
		zoomControls.show();
		
		controlsHandler.removeMessages(0);
		controlsHandler.sendEmptyMessageDelayed(0, 3000);
		
		// Returning false lets the map still receive the touch for panning.
		return false;
	}
	
	public void onClick(View v) {
		
		// Each branch compares the clicked view by identity. The views are distinct, so at most
		// one branch runs.
		if (v == zoomIn) {
			
			zoomIn();
		}
		
		if (v == zoomOut) {
			
			zoomOut();
		}
		
		if (v == resetButton) {
			
			reset();
		}
		
		if (v == backButton) {
			
			back();
		}
		
		if (v == pauseButton) {
			
			pause();
		}
		
		if (v == playButton) {
			
			play();
		}
		
		if (v == nextLapButton) {
			
			nextLap();
		}
		
		if (v == prevLapButton) {
			
			prevLap();
		}
		
		if (v == satelliteButton) {

			mapView.setSatellite(satelliteButton.isChecked());
		}
		
		if (v == editButton) {
			
			showDialog(DIALOG_EDIT_CONFIRM);
		}
		
		if (v == shareButton) {
			
			showDialog(DIALOG_SHARE_CONFIRM);
		}
		
		if (v == saveButton) {
			
			showDialog(DIALOG_SAVE_CONFIRM);
		}
		
		if (v == openButton) {
			
			showDialog(DIALOG_OPEN);
		}
		
		if (v == lapsButton) {

			// Other screens are started by action string with the session id; the splits and
			// g-meter screens also get the current lap index.
			Intent lapTimesIntent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.LAPS");
			lapTimesIntent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.session_id", currentSession.getId());
		    startActivity(lapTimesIntent);
		}
		
		if (v == splitsButton) {

			Intent splitTimesIntent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.SPLITS");
			splitTimesIntent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.session_id", currentSession.getId());
			splitTimesIntent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.lap_index", currentSession.getCurrentLapIndex());
		    startActivity(splitTimesIntent);
		}
		
		if (v == graphButton) {

			Intent trendLinesIntent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.GRAPH_DATA");
			trendLinesIntent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.session_id", currentSession.getId());
		    startActivity(trendLinesIntent);
		}
		
		if (v == gmeterButton) {

			Intent gmeterIntent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.GMETER");
			gmeterIntent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.session_id", currentSession.getId());
			gmeterIntent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.lap_index", currentSession.getCurrentLapIndex());
		    startActivity(gmeterIntent);
		}
	}

	public void onCancel(DialogInterface dialog) {
		
		// Registered on the export progress dialogs, so cancelling one asks the running worker to
		// stop through isCancelled.
		cancel = true;
	}
	

	/**
	 * Implement this method to handle touch screen motion events.
	 *  
	 * @param event
	 *            The motion event.
	 * @return True if the event was handled, false otherwise.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The normal dispatch runs first, so buttons and map panning behave as usual; the code
		// below only adds point matching inside the map.
		super.dispatchTouchEvent(event);
		
		boolean rc = true;
		
		Rect mapViewRect = new Rect();
		mapView.getDrawingRect(mapViewRect);
		// The event is in window coordinates; the rect and the projection are in the map's own.
		int[] mapOrigin = new int[2];
		mapView.getLocationInWindow(mapOrigin);
		int x = (int)event.getX() - mapOrigin[0];
		int y = (int)event.getY() - mapOrigin[1];
		
		// Touches outside the map report false and change nothing.
		if (!mapViewRect.contains(x, y)) {
			
			rc = false;
		}
		else {
		
			Projection projection = mapView.getProjection();
			// The touch is turned into a map position and matched to the lap's nearest recorded
			// point within the distance radius.
			GeoPoint point = projection.fromPixels(x, y);
			  
			Data data = currentSession.getCurrentLap().closestData(point, distance);
			  
			// A match counts only when its split id is above zero and below the lap's point count.
			if (data != null 
				&& ((data.getSplitId() < currentSession.getCurrentLap().size())
					&& (data.getSplitId() > 0))) {

				// The match's split id becomes dataIndex, and the point's split id is then set to
				// -1.
				dataIndex = data.getSplitId();
				data.setSplitId(-1);
				
				Data firstData = currentSession.getCurrentLap().get(0);
				// Elapsed time is measured from the lap's first point; for example, a point 65000
				// ms after it shows 65 seconds.
				elapsedTime = data.getTime() - firstData.getTime();	
				speed = data.getSpeed();
				altitude = data.getAltitude();
				
				lapDataOverlay.setRawDataCurrent(data, dataIndex);
			    updateUI();
			}
		}

		return rc;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    
		boolean rc = true;
		
	    // D-pad up and down cycle through the splits and pan to the selected split's end; left and
	    // right change laps; all other keys go to the default handling.
	    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
	    	
	    	lapDataOverlay.showNextSplit();
	    	if (lapDataOverlay.getSelectedSplit() != null) {
	    		mapController.animateTo(lapDataOverlay.getSelectedSplit().getEndLocation());
	    	}
	    }
	    else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
	    	
	    	lapDataOverlay.showPrevSplit();
	    	if (lapDataOverlay.getSelectedSplit() != null) {
	    		mapController.animateTo(lapDataOverlay.getSelectedSplit().getEndLocation());
	    	}
	    }
	    else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
	    	
	    	nextLap();
	    }
	    else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
	    	
	    	prevLap();
	    }
	    else {
	    	
	    	rc = super.onKeyDown(keyCode, event);
	    }
	    
	    return rc;
	}

	private void nextLap() {
		
		// reset() runs against the lap being left, stopping playback and setting dataIndex to 0
		// before the lap changes.
		reset();
		
		TrackmasterDatabase helper = new TrackmasterDatabase(SessionAnalysisActivity.this);
		SQLiteDatabase db = helper.getReadableDatabase();

		// nextLap() moves the session's current lap, and refresh loads its points before the
		// overlay and readouts use them.
		currentSession.nextLap().refresh(db);
		
		db.close();
		
		lapDataOverlay.setLap(currentSession.getCurrentLap());

		lapNo = currentSession.getCurrentLap().getLapNo();
		// The readouts show the new lap's first point; playDelay keeps the value computed in
		// onStart.
		setDataValues(currentSession.getCurrentLap().get(0));
		updateUI();
		
		// The splits button is re-evaluated because the new lap may have a different number of
		// splits.
		checkForSplits();
	}
	
	private void prevLap() {
		
		// Mirrors nextLap, moving to the previous lap instead.
		reset();
		
		TrackmasterDatabase helper = new TrackmasterDatabase(SessionAnalysisActivity.this);
		SQLiteDatabase db = helper.getReadableDatabase();
		
		currentSession.prevLap().refresh(db);
		
		db.close();

		lapDataOverlay.setLap(currentSession.getCurrentLap());

		lapNo = currentSession.getCurrentLap().getLapNo();
		setDataValues(currentSession.getCurrentLap().get(0));
		updateUI();
		
		checkForSplits();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {

		// The activity caches each dialog by id after its first creation, so the export methods
		// call removeDialog first to force a new progress dialog that progressDialog then points
		// to.
		Dialog dialog = null;

		switch (id) {
		
		case DIALOG_NO_DATA:
			
			dialog = createNoDataDialog();
			break;
			
		case DIALOG_SHARE_ERROR:
	
			dialog = ActivityUtil.createShareErrorDialog(SessionAnalysisActivity.this);
			break;
			
		case DIALOG_SHARE_PROGRESS:

			String shareMessage = this.getResources().getString(R.string.share_file_progress_dialog_message);
			progressDialog = ActivityUtil.createProgressDialog(SessionAnalysisActivity.this,
					R.string.share_file_progress_dialog_title, 
					shareMessage);
			progressDialog.setOnCancelListener(this);
			
			dialog = progressDialog;
			break;
			
		case DIALOG_SHARE_CONFIRM:
			
			dialog = createShareFileConfirmDialog();
			break;
			
		case DIALOG_NO_SESSION:
			
			dialog = createNoSessionDialog();
			break;
			
		case DIALOG_EDIT_CONFIRM:
			
			dialog = createEditConfirmDialog();
			break;
			
		case DIALOG_SAVE_PROGRESS:
			
			String saveMessage = this.getResources().getString(R.string.save_file_progress_dialog_message);
			progressDialog = ActivityUtil.createProgressDialog(SessionAnalysisActivity.this,
					R.string.save_file_progress_dialog_title, 
					saveMessage);
			progressDialog.setOnCancelListener(this);
			
			dialog = progressDialog;
			break;
			
		case DIALOG_SAVE_CONFIRM:
			
			dialog = createSaveFileConfirmDialog();
			break;
			
		case DIALOG_SAVE_SUCCESS:
			
			dialog = ActivityUtil.createSaveSuccessDialog(SessionAnalysisActivity.this);
			break;
			
		case DIALOG_SAVE_IMAGE_SUCCESS:
			
			dialog = ActivityUtil.createSaveImageSuccessDialog(SessionAnalysisActivity.this);
			break;
			
		case DIALOG_SAVE_ERROR:
			
			dialog = ActivityUtil.createSaveErrorDialog(SessionAnalysisActivity.this);
			break;
			
		case DIALOG_OPEN:
			
			dialog = createOpenFileDialog();
			break;
			
		case DIALOG_OUT_OF_MEMORY:
			
			dialog = createOutOfMemoryDialog();
			break;
			
		case DIALOG_SAVE_IMAGE_PROGRESS:

			String saveProgressMessage = this.getResources().getString(R.string.save_image_progress_dialog_message);
			progressDialog = ActivityUtil.createIndeterminateProgressDialog(SessionAnalysisActivity.this,
					R.string.save_image_progress_dialog_title, 
					saveProgressMessage);
			// Both image progress dialogs are indeterminate and are never updated by their
			// workers.
			progressDialog.incrementProgressBy(1);
			
			dialog = progressDialog;
			break;
		case DIALOG_SHARE_IMAGE_PROGRESS:

			String shareProgressMessage = this.getResources().getString(R.string.share_image_progress_dialog_message);
			progressDialog = ActivityUtil.createIndeterminateProgressDialog(SessionAnalysisActivity.this,
					R.string.share_image_progress_dialog_title, 
					shareProgressMessage);
			progressDialog.incrementProgressBy(1);
			
			dialog = progressDialog;
			break;
		case DIALOG_DATA_ERROR:
				
			dialog = createDataErrorDialog();
			break;
		default:
			
			dialog = createNoSessionDialog();
		}

		return dialog;
	}
	
	private Dialog createShareFileConfirmDialog() { 	

		Multi4AlertDialog multiAlertDialog 
			= new Multi4AlertDialog(this, 
					R.string.session_share_file_dialog_title, 
					R.string.session_share_file_dialog_text);

		// Buttons one to three start the KMZ, spreadsheet and image shares; button four only gets
		// an icon and label.
		multiAlertDialog.setButton1Icon(R.drawable.google_earth_24);
		multiAlertDialog.setButton1Text(R.string.share_file_dialog_kmz);
		multiAlertDialog.setButton1TextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		multiAlertDialog.setButton1Listener(new View.OnClickListener() {
			public void onClick(View v) {
				
				shareKmz();
			}
		});
		multiAlertDialog.setButton2Icon(R.drawable.spreadsheet_24);
		multiAlertDialog.setButton2Text(R.string.share_file_dialog_xls);
		multiAlertDialog.setButton2Listener(new View.OnClickListener() {
			public void onClick(View v) {
				
				shareXls();
			}
		});
		multiAlertDialog.setButton3Icon(R.drawable.image_24);
		multiAlertDialog.setButton3Text(R.string.share_file_dialog_image);
		multiAlertDialog.setButton3Listener(new View.OnClickListener() {
			public void onClick(View v) {
				
				shareView();
			}
		});
		multiAlertDialog.setButton4Icon(R.drawable.dialog_cancel_24);
		multiAlertDialog.setButton4Text(R.string.dialog_cancel);
		
		return multiAlertDialog;
	}

	private Dialog createOpenFileDialog() { 	

		ListDialog listDialog 
			= new ListDialog(this, 
					R.string.open_dialog_title, 
					R.string.open_dialog_text, 
					fileAdapter, 
					ListView.CHOICE_MODE_SINGLE);
		   
		listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				File selectedFile = (File)fileAdapter.getItem(position);
				
				Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.IMPORT");

				intent.putExtra("import", ImportActivity.IMPORT_SESSION);
				// The import screen gets the file's uri with a MIME type chosen by extension:
				// names ending in .kmz get the KMZ type, and any other name gets the spreadsheet
				// type.
				if (selectedFile.getName().endsWith(".kmz")) {
					
					intent.setDataAndType(Uri.fromFile(selectedFile), "application/vnd.google-earth.kmz");
				}
				else {

					intent.setDataAndType(Uri.fromFile(selectedFile), "application/vnd.ms-excel");
				}

				startActivity(intent);
			}
		});
		
		return listDialog;
	}

	private Dialog createSaveFileConfirmDialog() { 	

		Multi4AlertDialog multiAlertDialog 
			= new Multi4AlertDialog(this, 
					R.string.session_save_file_dialog_title, 
					R.string.session_save_file_dialog_text);

		// Same layout as the share dialog, but these buttons write files locally instead of
		// sharing them.
		multiAlertDialog.setButton1Icon(R.drawable.google_earth_24);
		multiAlertDialog.setButton1Text(R.string.save_file_dialog_kmz);
		multiAlertDialog.setButton1TextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		multiAlertDialog.setButton1Listener(new View.OnClickListener() {
			public void onClick(View v) {
				
				saveKmz();
			}
		});
		multiAlertDialog.setButton2Icon(R.drawable.spreadsheet_24);
		multiAlertDialog.setButton2Text(R.string.save_file_dialog_xls);
		multiAlertDialog.setButton2Listener(new View.OnClickListener() {
			public void onClick(View v) {
				
				saveXls();
			}
		});
		multiAlertDialog.setButton3Icon(R.drawable.image_24);
		multiAlertDialog.setButton3Text(R.string.save_file_dialog_image);
		multiAlertDialog.setButton3Listener(new View.OnClickListener() {
			public void onClick(View v) {
				
				saveView();
			}
		});
		multiAlertDialog.setButton4Icon(R.drawable.dialog_cancel_24);
		multiAlertDialog.setButton4Text(R.string.dialog_cancel);
		
		return multiAlertDialog;
	}

	private Dialog createEditConfirmDialog() { 	

		Multi3AlertDialog multi3AlertDialog 
			= new Multi3AlertDialog(this, 
					R.string.session_edit_confirm_dialog_title, 
					R.string.session_edit_confirm_dialog_text);

		multi3AlertDialog.setButton1Icon(R.drawable.edit_session_dialog_session_24);
		multi3AlertDialog.setButton1Text(R.string.session_edit_confirm_dialog_session);
		// The session button opens the session editor with the session id; the lap button also
		// passes the current lap index.
		multi3AlertDialog.setButton1Listener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.EDIT_SESSION");
				intent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.session_id", currentSession.getId());
				startActivity(intent);				
			}
		});
		multi3AlertDialog.setButton2Icon(R.drawable.edit_session_dialog_laps_24);
		multi3AlertDialog.setButton2Text(R.string.session_edit_confirm_dialog_lap);
		multi3AlertDialog.setButton2Listener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.EDIT_LAP");
				intent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.session_id", currentSession.getId());
				intent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.lap_index", currentSession.getCurrentLapIndex());
				startActivity(intent);				
			}
		});
		multi3AlertDialog.setButton3Icon(R.drawable.dialog_cancel_24);
		multi3AlertDialog.setButton3Text(R.string.dialog_cancel);
		
		return multi3AlertDialog;
	}

	private Dialog createNoDataDialog() {
		
		OkAlertDialog dialog = new OkAlertDialog( 
				SessionAnalysisActivity.this, 
				R.string.session_no_data_dialog_title,
				R.string.session_no_data_dialog_text,
				new View.OnClickListener() {

					public void onClick(View v)
					{
						finish();
					}
				});

		// Not cancelable, so the only way out is OK, which finishes the activity; the data-error,
		// out-of-memory and no-session dialogs follow the same pattern.
		dialog.setCancelable(false);
		return dialog;
	}
	
	private Dialog createDataErrorDialog() {
		
		OkAlertDialog dialog = new OkAlertDialog( 
				SessionAnalysisActivity.this, 
				R.string.session_data_error_dialog_title,
				R.string.session_data_error_dialog_text,
				new View.OnClickListener() {

					public void onClick(View v)
					{
						finish();
					}
				});

		dialog.setCancelable(false);
		return dialog;
	}
	
	private Dialog createOutOfMemoryDialog( ) {
		
		OkAlertDialog dialog = new OkAlertDialog( 
				SessionAnalysisActivity.this, 
				R.string.out_of_memory_dialog_title,
				R.string.out_of_memory_dialog_text,
				new View.OnClickListener() {

					public void onClick(View v)
					{
						finish();
					}
				});

		dialog.setCancelable(false);
		return dialog;
	}
	
	private Dialog createNoSessionDialog() {
		
		OkAlertDialog dialog = new OkAlertDialog( 
				SessionAnalysisActivity.this, 
				R.string.session_no_session_dialog_title,
				R.string.session_no_session_dialog_text,
				new View.OnClickListener() {

					public void onClick(View v)
					{
						finish();
					}
				});

		dialog.setCancelable(false);
		return dialog;
	}
	
	private void shareKmz() {  
		
		// Orientation stays locked until the worker's finally block calls unlockOrientation.
		lockOrientation();
		
		// Removing the cached dialog before showing it builds a fresh progress dialog with zero
		// progress and rebinds progressDialog to it.
		removeDialog(DIALOG_SHARE_PROGRESS);
		showDialog(DIALOG_SHARE_PROGRESS);
		
		new ShareKmzThread().start();
	}
	
	private void shareXls() {  
		
		lockOrientation();
		
		removeDialog(DIALOG_SHARE_PROGRESS);
		showDialog(DIALOG_SHARE_PROGRESS);
		
		new ShareXlsThread().start();
	}
	
	
	private void saveKmz() {  
		
		lockOrientation();
		
		removeDialog(DIALOG_SAVE_PROGRESS);
		showDialog(DIALOG_SAVE_PROGRESS);
		
		new SaveKmzThread().start();
	}
	
	private void saveXls() {  
		
		lockOrientation();
		
		removeDialog(DIALOG_SAVE_PROGRESS);
		showDialog(DIALOG_SAVE_PROGRESS);
		
		new SaveXlsThread().start();
	}
	
	private void checkForFiles () {  
		
		// The open button is enabled only when at least one KMZ file is found, and the adapter is
		// refreshed so the dialog lists the current files.
		List<File> files = ImportFileSearch.listFiles(ImportFileFilter.IMPORT_FILE_KMZ_ONLY);
		
		if (files.size() == 0) {

			openButton.setEnabled(false);
		}
		else {
			
			openButton.setEnabled(true);
		}
		
		fileAdapter.refresh();
	}
	
	private void checkForSplits () {  
		
		// The splits screen is offered only when the current lap has two or more splits.
		if (currentSession.getCurrentLap().getSplits().size() < 2) {
			
			splitsButton.setEnabled(false);
		}
		else {
			
			splitsButton.setEnabled(true);
		}
	}
	
	private int calculatePlayDelay(Lap lap) {  

		int playDelay;
		
		try {
			
			// Average gap over the first samples, never below 200 ms.
			long sum = 0;
			// This adds the nine gaps between points 0..9 and divides by nine. Example: with 1000 ms
			// between every pair of points, sum is 9000 and playDelay is 1000.
			for (int i = 1; i < 10; i++) {
				
				sum += lap.get(i).getTime() - lap.get(i-1).getTime();
			}
			
			// The cast applies to sum before the division, and the division is on ints; gaps of
			// 100 ms give 900 / 9 = 100, which is then raised to 200.
			playDelay = (int)sum/9;
			
			if (playDelay < 200) {
				
				playDelay = 200;
			}
		}
		catch(Exception e) {
			
			// Any exception while sampling keeps the current playDelay.
			playDelay = this.playDelay;
		}
		
		return playDelay;
	}
	
	private void updateUI() {
		
		// Altitude goes through the small-distance conversion and speed through the speed
		// conversion, so both match the unit names that onStart adds to the titles.
		altitudeView.setText(FormatUtil.getDigitalSpeedFormat().format(ConversionUtil.convertToDistanceSmall(SessionAnalysisActivity.this, (float)altitude)));
		// The elapsed milliseconds are formatted as a Date with the timer format.
		elapsedTimeView.setText(FormatUtil.getTimerFormat().format(new Date(elapsedTime)));
		speedView.setText(FormatUtil.getDigitalSpeedFormat().format(ConversionUtil.convertToSpeed(SessionAnalysisActivity.this, speed)));
		lapNoView.setText(Integer.toString(lapNo));	
	}

	private void setDataValues(Data data) {
		
		// Elapsed time is relative to the lap's first point; for example, a point 5000 ms after it
		// shows 5 seconds.
		Data firstData = currentSession.getCurrentLap().get(0);
		
		elapsedTime = data.getTime() - firstData.getTime();		
	    // The absolute value keeps any negative recorded speed from showing as negative.
	    speed = Math.abs(data.getSpeed());
		altitude = data.getAltitude();	
	}
	
	private void shareView() {
		
		lockOrientation();
		// The satellite toggle and the zoom area are hidden so they are left out of the captured
		// layout; the worker's finally block makes them visible again on the UI thread.
		satelliteButton.setVisibility(View.INVISIBLE);
		zoomView.setVisibility(View.INVISIBLE);
		
		removeDialog(DIALOG_SHARE_IMAGE_PROGRESS);
		showDialog(DIALOG_SHARE_IMAGE_PROGRESS);
		
		new ShareImageThread().start();
	}
	
	private void saveView() {
		
		lockOrientation();
		satelliteButton.setVisibility(View.INVISIBLE);
		zoomView.setVisibility(View.INVISIBLE);
		
		removeDialog(DIALOG_SAVE_IMAGE_PROGRESS);
		showDialog(DIALOG_SAVE_IMAGE_PROGRESS);
		
		new SaveImageThread().start();
	}
	

	/**
	 * Writes the whole session as a spreadsheet file off the UI thread. ActivityUtil reports
	 * progress and checks for cancellation through the ProgressListener methods.
	 */
	public class SaveXlsThread extends Thread implements ProgressListener {
		
		private int progress;
		
	    public void incrementProgress() {

			// Post-increment passes the old value, so the first call sets 0 and after N calls the
			// bar shows N - 1.
			progressDialog.setProgress(progress++);
	    }

	    public boolean isCancelled() {

			return cancel;
	    }

	    public void setMaxValue(int maxValue) {

			progressDialog.setMax(maxValue);
	    }

	    public void run() {
			
			 progress = 0;
		     
		     try {

			     // Non-alphanumeric characters are stripped from the session name, then the short
			     // date and extension are appended; for example, "Day #1" gives "Day1" plus the
			     // date plus ".xls".
			     String filename = currentSession.getName().replaceAll("[^a-zA-Z0-9]", "") 
								 + FormatUtil.getSimpleShortDateFormat().format(new Date())
								 + ".xls";
				
				 TrackmasterDatabase helper = new TrackmasterDatabase(context);
				 SQLiteDatabase db = helper.getReadableDatabase();

			     // A full refresh loads every point, and the total point count becomes the
			     // progress maximum.
			     currentSession.refresh(db);
			     
				 setMaxValue(currentSession.getDataCount());
			     db.close();
			     
			     ActivityUtil.saveXlsSession(SessionAnalysisActivity.this, currentSession, filename, SaveXlsThread.this);
			     
			     // A cancelled save ends without the success dialog.
			     if (!cancel) {
				     
				     //Show confirmation that the file exists
				     showDialogOnUiThread(DIALOG_SAVE_SUCCESS);
			     }
			
		    }
		    catch (Exception e) {
		    	
		    	e.printStackTrace();
		    	showDialogOnUiThread(DIALOG_SAVE_ERROR);
		    }
		    catch (OutOfMemoryError oome) {
		    	
		    	oome.printStackTrace();
		    	showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
		    }
		    finally {
				
				// Runs on success, failure and cancel alike, so the flag is cleared and the screen
				// is released in every case.
				cancel = false;
				progressDialog.dismiss();

				unlockOrientation();
		    }
	    }
	}

	/**
	 * Same flow as SaveXlsThread, but the file goes to a share with a subject and body; no success
	 * dialog follows. The subject text is joined to the session name with no separator.
	 */
	public class ShareXlsThread extends Thread implements ProgressListener {

		private int progress;
		
	    public void incrementProgress() {

			progressDialog.setProgress(progress++);
	    }

	    public boolean isCancelled() {

			return cancel;
	    }

	    public void setMaxValue(int maxValue) {

			progressDialog.setMax(maxValue);
	    }

	    public void run() {
			
			 progress = 0;
		     
			 try {

			     String filename = currentSession.getName().replaceAll("[^a-zA-Z0-9]", "") 
								 + FormatUtil.getSimpleShortDateFormat().format(new Date())
								 + ".xls";
				
			     String subject = context.getResources().getString(R.string.session_share_email_subject_text)
			     				+ currentSession.getName();
			     
			     String body = context.getResources().getString(R.string.session_share_file_body_text_xls);
				
			     TrackmasterDatabase helper = new TrackmasterDatabase(context);
				 SQLiteDatabase db = helper.getReadableDatabase();

			     currentSession.refresh(db);
			     
				 setMaxValue(currentSession.getDataCount());
			     db.close();
			     
			     ActivityUtil.shareXlsSession(SessionAnalysisActivity.this, currentSession, filename, subject, body, ShareXlsThread.this);
		
	      	}
		    catch (Exception e) {
		    	
		    	e.printStackTrace();
		    	showDialogOnUiThread(DIALOG_SHARE_ERROR);
		    }
	     	catch (OutOfMemoryError oome) {
	    	
		     	oome.printStackTrace();
		     	showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
	     	}
		    finally {
				
				cancel = false;
				progressDialog.dismiss();
				
				unlockOrientation();
		    }
	    }
	}

	/**
	 * Same flow as SaveXlsThread with a KMZ file. The open list is refreshed afterwards because a
	 * new KMZ file may now exist.
	 */
	public class SaveKmzThread extends Thread implements ProgressListener {
		
		private int progress;
		
	    public void incrementProgress() {

			progressDialog.setProgress(progress++);
	    }

	    public boolean isCancelled() {

			return cancel;
	    }

	    public void setMaxValue(int maxValue) {

			progressDialog.setMax(maxValue);
	    }

	    public void run() {
			
			 progress = 0;
		     
		     try {

		         String filename = currentSession.getName().replaceAll("[^a-zA-Z0-9]", "") 
						 		 + FormatUtil.getSimpleShortDateFormat().format(new Date())
						 		 + ".kmz";
		
		         TrackmasterDatabase helper = new TrackmasterDatabase(context);
		         SQLiteDatabase db = helper.getReadableDatabase();

			     currentSession.refresh(db);
			     
				 setMaxValue(currentSession.getDataCount());
			     db.close();
			     
			     ActivityUtil.saveKmzSession(SessionAnalysisActivity.this, currentSession, filename, SaveKmzThread.this);
		    
			     if (!cancel) {
				     
				     //Show confirmation that the file exists
				     showDialogOnUiThread(DIALOG_SAVE_SUCCESS);
			     }
			     
				//Refresh the list of files that can be opened
				runOnUiThread(new Runnable() {
				public void run()
				{
					checkForFiles();
				}
			    });
			
		    }
		    catch (Exception e) {
		    	
		    	e.printStackTrace();
		    	showDialogOnUiThread(DIALOG_SAVE_ERROR);
		    }
		    catch (OutOfMemoryError oome) {
		    	
		    	oome.printStackTrace();
		    	showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
		    }
		    finally {
				
				cancel = false;
				progressDialog.dismiss();

				unlockOrientation();
		    }
	    }
	}

	/**
	 * Same flow as ShareXlsThread with a KMZ file and the KMZ message body.
	 */
	public class ShareKmzThread extends Thread implements ProgressListener {

		private int progress;
		
	    public void incrementProgress() {

			progressDialog.setProgress(progress++);
	    }

	    public boolean isCancelled() {

			return cancel;
	    }

	    public void setMaxValue(int maxValue) {

			progressDialog.setMax(maxValue);
	    }

	    public void run() {
			
			 progress = 0;
		     
			 try {

			     String filename = currentSession.getName().replaceAll("[^a-zA-Z0-9]", "") 
								 + FormatUtil.getSimpleShortDateFormat().format(new Date())
								 + ".kmz";
				
			     String subject = context.getResources().getString(R.string.session_share_email_subject_text)
			     				+ currentSession.getName();
			     
			     String body = context.getResources().getString(R.string.session_share_file_body_text_kmz);
				
			     TrackmasterDatabase helper = new TrackmasterDatabase(context);
				 SQLiteDatabase db = helper.getReadableDatabase();

			     currentSession.refresh(db);
			     
				 setMaxValue(currentSession.getDataCount());
			     db.close();
				
				ActivityUtil.shareKmzSession(SessionAnalysisActivity.this, currentSession, filename, subject, body, ShareKmzThread.this);
			
	    	 }
		     catch (Exception e) {
		    	
		    	e.printStackTrace();
		    	showDialogOnUiThread(DIALOG_SHARE_ERROR);
	    	 }
	     	 catch (OutOfMemoryError oome) {
	    	
		     	oome.printStackTrace();
		     	showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
	     	 }
			 finally {
				
				cancel = false;
				progressDialog.dismiss();
				
				unlockOrientation();
			 }
	    }
	}
	
	/**
	 * Every message hides the zoom controls; onTouch sends what 0 after 3000 ms.
	 */
	class ControlsHandler extends Handler {

		@Override 
		public void handleMessage(Message msg) {

			zoomControls.hide();
		}
	}

	/**
	 * Only its run() is used, as the callback that animateTo in onCreate runs when the animation
	 * finishes; it is never started as a thread.
	 */
	class ShowSplit extends Thread {
		
		private int splitIndex = 0;
		
		public ShowSplit(int splitIndex) {
			
			this.splitIndex = splitIndex;
		}
		
		public void run() {
			
			lapDataOverlay.showSplit(splitIndex);
		}
	}
	
	class PlayControlHandler extends Handler {

		@Override 
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			
			// Moves dataIndex by msg.what (1 or -1) while the result stays from 0 to size minus
			// one. For example, with 100 points, index 99 and what 1, the sum 100 fails the test.
			// Stepping back from index 0 also fails, and either failure leads to reset() on the
			// last lap or nextLap() otherwise.
			if ((dataIndex + msg.what < currentSession.getCurrentLap().size())
				&& (dataIndex + msg.what > -1)) {
				
				dataIndex = dataIndex + msg.what;
			}
			else if (currentSession.isLastLap()) {
			
				reset();
				return;
			}
			else {

				// nextLap() runs reset() and so pause(), which leaves the mode as PAUSE; the chain
				// then stops on the new lap's first point.
				nextLap();
			}
			
			// The map animates to the chosen point and the readouts follow it.
			Data data = currentSession.getCurrentLap().get(dataIndex);  
			
			lapDataOverlay.setDataPointIndex(dataIndex);
			mapController.animateTo(data.getLocation());
			
			setDataValues(data);
		    updateUI();
		    
		    // This is the only place the loop is rescheduled; pause() drops the queued step.
		    if (playMode == PlayMode.PLAY) {
			    
				playControlHandler.sendEmptyMessageDelayed(1, playDelay);
		    }
		    else if (playMode == PlayMode.BACK) {

				playControlHandler.sendEmptyMessageDelayed(-1, playDelay);
		    }
		}
	}

	//Enumeration for Media playback mode.
	private enum PlayMode {
			
		/**
		 * The handler queues a further step only for PLAY and BACK; PAUSE and RESET end the chain.
		 */
		BACK,
		PAUSE,
		PLAY,
		RESET
	}		

	/**
	 * Captures the whole session layout as a PNG named with a fixed prefix and the short date,
	 * then shows a success dialog.
	 */
	class SaveImageThread extends Thread {

	      public void run() {
		
		        try {

		      		 String filename = "Trackmaster_session"
		      				 		 + FormatUtil.getSimpleShortDateFormat().format(new Date())
		        			 		 + ".png";
		            
		              ActivityUtil.saveViewToFile(context, sessionLayout, filename);
		        
		              showDialogOnUiThread(DIALOG_SAVE_IMAGE_SUCCESS);
		        }
		        catch (Exception e) {
	        	
		        	e.printStackTrace();
			        showDialogOnUiThread(DIALOG_SAVE_ERROR);
		        }
		        catch (OutOfMemoryError oome) {
		    	
		        	oome.printStackTrace();
		        	showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
		        }
	            finally {	
	            	
					runOnUiThread(new Runnable() {
							public void run() {
								
								satelliteButton.setVisibility(View.VISIBLE);
								zoomView.setVisibility(View.VISIBLE);
						    }	
					});

	  				// The views are restored on the UI thread, and the dialog is dismissed and
	  				// orientation unlocked whether the capture succeeded or not.
	  				progressDialog.dismiss();
	  				unlockOrientation();
	            }
	      }
	}

	/**
	 * Same capture as SaveImageThread, but the PNG is handed to a share with a subject and body,
	 * and no success dialog follows. Here a space separates the subject text from the session
	 * name.
	 */
	class ShareImageThread extends Thread {

	      public void run() {
		
		        try {

		      		String subject = context.getResources().getString(R.string.session_share_email_subject_text)
		      				+ " " + currentSession.getName();

		      		String body = context.getResources().getString(R.string.session_share_file_body_text_image);

		      		String filename = "Trackmaster_session"
		      				 		 + FormatUtil.getSimpleShortDateFormat().format(new Date())
		        			 		 + ".png";
		            
		      		ActivityUtil.shareView(context, sessionLayout, subject, body, filename);
		        }
		        catch (Exception e) {
	        	
		        	e.printStackTrace();
			        showDialogOnUiThread(DIALOG_SHARE_ERROR);
		        }
		        catch (OutOfMemoryError oome) {
		    	
		        	oome.printStackTrace();
		        	showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
		        }
	            finally {	
	            	
					runOnUiThread(new Runnable() {
							public void run() {
								
								satelliteButton.setVisibility(View.VISIBLE);
								zoomView.setVisibility(View.VISIBLE);
						    }	
					});

	  				progressDialog.dismiss();
	  				unlockOrientation();
	            }
	      }
	}
}
