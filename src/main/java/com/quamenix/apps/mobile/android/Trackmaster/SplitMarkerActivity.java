/*
 * Shows one set of split markers on a satellite map and lets the user add, delete, clear, search,
 * locate, save and share them. The set is loaded by the id in the starting intent. Each change is
 * written through a database handle that is opened and closed around the call, and then the
 * overlay redraws from the set. Touches on the map reach eventOccurred through SplitMarkerOverlay,
 * which either adds a marker at once or asks to delete one by index. Saving and sharing run on
 * worker threads that report through whichever progress dialog onCreateDialog last built. A stored
 * session can be drawn lap by lap under the markers.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.ImportFileAdapter;
import com.quamenix.apps.mobile.android.Trackmaster.data.ImportFileFilter;
import com.quamenix.apps.mobile.android.Trackmaster.data.ImportFileSearch;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.SessionAdapter;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.overlay.SimpleLapDataOverlay;
import com.quamenix.apps.mobile.android.Trackmaster.overlay.SplitMarkerOverlay;
import com.quamenix.apps.mobile.android.Trackmaster.overlay.SplitMarkerOverlayEvent;
import com.quamenix.apps.mobile.android.Trackmaster.overlay.SplitMarkerOverlayListener;
import com.quamenix.apps.mobile.android.Trackmaster.ui.List2Dialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ListDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.Multi3AlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelTextInputDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class SplitMarkerActivity extends AbstractMapActivity implements LocationListener, OnClickListener, SplitMarkerOverlayListener, OnCancelListener {
	/**
	 * Ids passed to showDialog and removeDialog and switched on in onCreateDialog. Each must be
	 * distinct, and any id not handled there falls through to the share progress dialog.
	 */
	private static final int DIALOG_SEARCH = 0;
	private static final int DIALOG_SEARCH_ERROR = 1;
	private static final int DIALOG_SEARCH_NONE = 2;
	private static final int DIALOG_SHARE_ERROR = 3;
	private static final int DIALOG_SHARE_FILE = 4;
	private static final int DIALOG_SHARE_FILE_CONFIRM = 5;
	private static final int DIALOG_SEARCH_PROGRESS = 6;
	private static final int DIALOG_CLEAR_SPLIT_MARKERS_CONFIRM = 7;
	private static final int DIALOG_GPS_DISABLED = 8;
	private static final int DIALOG_SAVE_PROGRESS = 9;
	private static final int DIALOG_SAVE_CONFIRM = 10;
	private static final int DIALOG_SAVE_SUCCESS = 11;
	private static final int DIALOG_SAVE_IMAGE_SUCCESS = 12;
	private static final int DIALOG_SAVE_ERROR = 13;
	private static final int DIALOG_OPEN = 14;
	private static final int DIALOG_OUT_OF_MEMORY = 15;
	private static final int DIALOG_DELETE_MARKER_CONFIRM = 16;
	private static final int DIALOG_OVERLAY_SESSION_CONFIRM = 17;
	private static final int DIALOG_OVERLAY_SESSION2_CONFIRM = 18;
	private static final int DIALOG_SAVE_IMAGE_PROGRESS = 19;
	private static final int DIALOG_SHARE_IMAGE_PROGRESS = 20;
	
	/**
	 * Static, so a chosen overlay session outlives this activity instance. The next instance's
	 * onStart shows it again until the remove button in the second overlay dialog sets it back to
	 * null.
	 */
	private static Session overlaySession;
	/**
	 * Progress count used by ShareKmzThread. SaveKmzThread declares its own field of the same
	 * name, which hides this one inside that thread.
	 */
	private static int progress = 0;
	
	/**
	 * The marker set being edited. It is loaded in onCreate and reloaded from the database in each
	 * onStart, and it is changed only through its own methods, each given a writable database.
	 */
	private SplitMarkerSet splitMarkerSet;
	
	private MapView mapView;
	private MapController mapController;
	private Context context;
	
	private Button editButton;
	private Button searchButton;
	private Button shareButton;
	private ToggleButton satelliteButton;
	private Button saveButton;
	private Button openButton;
	private Button clearButton;
	private Button locateButton;
	private Button overlayButton;
	
	private ImageButton nextLapButton;
	private ImageButton prevLapButton;
	private TextView lapNoView;
	private RelativeLayout lapNoGroup;
	private SimpleLapDataOverlay lapDataOverlay;
	
	private TextView splitMarkerCountView;
	
	private SplitMarkerOverlay splitMarkerOverlay;
	
	/**
	 * Held only through the getter and setter below. onLocationChanged moves the overlay's own
	 * cross hairs, not this field.
	 */
	private GeoPoint crossHairsLocation;
	
	private RelativeLayout splitMarkerLayout;
	
	/**
	 * Read from a resource in onCreate; onStart joins it with the set name, separated by a space,
	 * to make the window title.
	 */
	private String titlePrefix = null;
	
	/**
	 * Set by locate() and cleared once onLocationChanged has handled one location, so only the
	 * first location after a press moves the map. Updates keep arriving until onStop removes them.
	 */
	private boolean locate = false;
	private LocationManager locationManager;
	
	/**
	 * The last progress dialog built by onCreateDialog. Worker threads set its maximum and
	 * progress and dismiss it, so its dialog id must be removed and shown again before a thread
	 * starts.
	 */
	private ProgressDialog progressDialog;
	
	private ImportFileAdapter fileAdapter;
	/**
	 * The last overlay event. It is kept so the delete confirmation can read which marker index to
	 * remove after the user agrees.
	 */
	private SplitMarkerOverlayEvent splitMarkerOverlayEvent;
	
	/**
	 * Index of the marker the D-pad last moved to. Adding or removing markers does not reset it.
	 */
	private int splitMarkerIndex = 0;
	
	/**
	 * Set when a save or share progress dialog is cancelled. SaveKmzThread checks it to skip the
	 * success dialog, and onStart and both KMZ threads set it back to false.
	 */
	private boolean cancel = false;
	
	/**
	 * Builds the buttons and map and loads the set named by the marker_set_id extra. If no set
	 * matches, it starts the marker set management screen and finishes this one. The extras are
	 * read without a null check, so the starting intent must carry them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		setContentView(R.layout.split_marker_view);
		
		this.context = this;
		
		// Open the database for use in this activity
		TrackmasterDatabase database = new TrackmasterDatabase(this);
		// A readable handle is enough because the set is only read here, and the handle is closed
		// right after loading.
		SQLiteDatabase db = database.getReadableDatabase();

		editButton = (Button) this.findViewById(R.id.split_markers_edit_button);
		editButton.setOnClickListener(this);
		clearButton = (Button) this.findViewById(R.id.split_markers_clear_button);
		clearButton.setOnClickListener(this);
		shareButton = (Button) this.findViewById(R.id.split_markers_share_button);
		shareButton.setOnClickListener(this);
		locateButton = (Button) this.findViewById(R.id.split_markers_locate_button);
		locateButton.setOnClickListener(this);
		searchButton = (Button) this.findViewById(R.id.split_markers_search_button);
		searchButton.setOnClickListener(this);
		saveButton = (Button) this.findViewById(R.id.split_markers_save_button);
		saveButton.setOnClickListener(this);
		openButton = (Button) this.findViewById(R.id.split_markers_open_button);
		openButton.setOnClickListener(this);
		overlayButton = (Button) this.findViewById(R.id.split_markers_overlay_button);
		overlayButton.setOnClickListener(this);
		satelliteButton = (ToggleButton) this.findViewById(R.id.split_markers_satellite_button);
		satelliteButton.setOnClickListener(this);
		// Starts in satellite view. onStart and the toggle's click both copy this state to the
		// map.
		satelliteButton.setChecked(true);
		
		Bundle extras = getIntent().getExtras();
		
		// Bundle.getLong returns 0 when the key is absent, so a missing id is looked up as 0.
		long markerSetId = extras.getLong("com.quamenix.apps.mobile.android.Trackmaster.marker_set_id");
		
		splitMarkerSet = SplitMarkerSet.getMarkerSetById(markerSetId, db);
		
		db.close();
		
		// Lists only KMZ files for the open dialog. checkForFiles refreshes it on every start and
		// after each KMZ save.
		fileAdapter = new ImportFileAdapter(this, ImportFileFilter.IMPORT_FILE_KMZ_ONLY);
		
		if (splitMarkerSet == null){
			Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.SPLIT_MARKER_MANAGEMENT");
			startActivity(intent);
			finish();
		} else {


			splitMarkerCountView = (TextView) this.findViewById(R.id.split_marker_count_value);
			splitMarkerCountView.setText(Integer.toString(splitMarkerSet.size()));
			
			Drawable marker = getResources().getDrawable(R.drawable.splitmarker_crosshair);
			Drawable crossHairs = getResources().getDrawable(R.drawable.crosshair);
			// The overlay draws straight from the set and reports taps back to this activity
			// through eventOccurred.
			splitMarkerOverlay = new SplitMarkerOverlay(this, splitMarkerSet, marker, crossHairs);
			splitMarkerOverlay.addSplitMarkerOverlayListener(this);
			
			Drawable startFlag = context.getResources().getDrawable(R.drawable.start_flag_64);
			Drawable endFlag = context.getResources().getDrawable(R.drawable.end_flag_64);
			
			lapDataOverlay = new SimpleLapDataOverlay(this, startFlag, endFlag);
			
			titlePrefix = getResources().getString(R.string.split_marker_activity_title);

			splitMarkerLayout = (RelativeLayout) this.findViewById(R.id.split_marker_map_layout);
			
			lapNoGroup = (RelativeLayout) findViewById(R.id.split_marker_lap_no_group);
			// The lap number controls stay hidden until a session is overlaid.
			lapNoGroup.setVisibility(View.GONE);
			
			lapNoView = (TextView) this.findViewById(R.id.split_marker_lap_no_value);
			lapNoView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DigifaceRegular.ttf"));
			
			nextLapButton = (ImageButton) this.findViewById(R.id.split_marker_next_lap);
			nextLapButton.setOnClickListener(this);
			prevLapButton = (ImageButton) this.findViewById(R.id.split_marker_prev_lap);
			prevLapButton.setOnClickListener(this);
			
			mapView = (MapView) this.findViewById(R.id.split_marker_map);
			mapView.setSatellite(true);
			// The marker overlay is added first, so the lap data overlay is drawn above it.
			mapView.getOverlays().add(splitMarkerOverlay);
			mapView.getOverlays().add(lapDataOverlay);
			mapView.setBuiltInZoomControls(true);
			mapController = mapView.getController();
			// Starts zoomed in at level 20 and centres on the set's first marker only when the set
			// has at least one.
			mapController.setZoom(20);
			if (splitMarkerSet.size() != 0 && markerSetId != -1) {
				mapController.animateTo(splitMarkerSet.get(0).getLocation());
			}
		}
	}
	
	// D-pad up/down cycles the map through the split markers
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Cycles through the markers with wrap-around. With 3 markers, UP from index 2 goes to 0
        // and DOWN from index 0 goes to 2. An empty set leaves the keys to the default handling.
        boolean handled = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && splitMarkerSet.size() > 0) {
        	if (splitMarkerIndex >= splitMarkerSet.size()-1) {
        		splitMarkerIndex = 0;
        	} else {
        		splitMarkerIndex = splitMarkerIndex + 1;
        	}
        	
        	mapController.animateTo(splitMarkerSet.get(splitMarkerIndex).getLocation());
        	
            handled = true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && splitMarkerSet.size() > 0) {
        	// An index left past the end by deleted markers also goes to the last marker.
        	if (splitMarkerIndex <= 0 || splitMarkerIndex >= splitMarkerSet.size()) {
        		splitMarkerIndex = splitMarkerSet.size()-1;
        	} else {
        		splitMarkerIndex = splitMarkerIndex - 1;
        	}
        	
        	mapController.animateTo(splitMarkerSet.get(splitMarkerIndex).getLocation());
        	
            handled = true;
        } else {
        	handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }
	
	/**
	 * Returns the point stored by setCrossHairsLocation, or null if none has been set.
	 */
	public GeoPoint getCrossHairsLocation(){
		return crossHairsLocation;
	}
	
	public void setCrossHairsLocation(GeoPoint location){
		this.crossHairsLocation = location;
	}
	
	/**
	 * Steps the overlaid session to its next lap, shows that lap's name and redraws. It expects
	 * overlaySession to be set.
	 */
	private void nextLap (){
		lapDataOverlay.setLap(overlaySession.nextLap());
		lapNoView.setText(overlaySession.getCurrentLap().getLapName());
		mapView.invalidate();
	}
	
	/**
	 * Mirror of nextLap that steps back one lap. It also expects overlaySession to be set.
	 */
	private void prevLap (){
		lapDataOverlay.setLap(overlaySession.prevLap());
		lapNoView.setText(overlaySession.getCurrentLap().getLapName());
		mapView.invalidate();
	}
	
	/**
	 * Reloads the set each time the activity returns, so edits made in screens started from here
	 * show up. It then enables overlay only with at least one stored session, open only with at
	 * least one KMZ file, and save only with a non-empty set.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		this.cancel = false;
		
		// Open the database for use in this activity
		TrackmasterDatabase database = new TrackmasterDatabase(this);
		SQLiteDatabase db = database.getReadableDatabase();

		// refresh reads through the open handle, so the handle is closed only after the session
		// count has been read as well.
		splitMarkerSet.refresh(db);
		
		int sessionCount = Session.getAllSessionsCount(db);
		
		db.close();
		
		if (sessionCount == 0) {
			overlayButton.setEnabled(false);
		} else {
			overlayButton.setEnabled(true);
		}
		
		this.checkForFiles();		
		
		if (splitMarkerSet.size() == 0) {
			saveButton.setEnabled(false);
		} else {
			saveButton.setEnabled(true);
		}

		// Re-applies a previously chosen session, which may come from an earlier instance because
		// the field is static. The map recentres on the first data point of the session's item 0.
		if (overlaySession != null) {
			lapNoView.setText(overlaySession.getCurrentLap().getLapName());
			mapController.animateTo(overlaySession.get(0).getFirstDataPoint().getLocation());
			lapDataOverlay.setLap(overlaySession.getCurrentLap());
			lapNoGroup.setVisibility(View.VISIBLE);
		}
		
		if (splitMarkerSet.size() == 0) {
			Toast.makeText(this, R.string.split_marker_add_split_marker_tip_text, Toast.LENGTH_LONG).show();
		}
		
		mapView.setSatellite(satelliteButton.isChecked());
		
		this.setTitle(titlePrefix + " " + splitMarkerSet.getName());
		
	}
	
	/**
	 * Enables the open button only when at least one KMZ file is found. It also refreshes the
	 * adapter so the open dialog lists the same files.
	 */
	private void checkForFiles (){
		if(ImportFileSearch.listFiles(ImportFileFilter.IMPORT_FILE_KMZ_ONLY).size() == 0){
			openButton.setEnabled(false);
		} else {
			openButton.setEnabled(true);
		}
		fileAdapter.refresh();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Removes the GPS updates requested by locate() so they do not keep arriving while the
		// activity is stopped.
		locationManager.removeUpdates(this);
	}
	
	/**
	 * With the GPS provider off, shows the dialog that leads to location settings. Otherwise it
	 * asks for updates with zero minimum time and distance, so the first new location is delivered
	 * as soon as it arrives.
	 */
	private void locate (){
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			showDialog(DIALOG_GPS_DISABLED);
		} else {
			locate = true;
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			Toast.makeText(this, R.string.split_marker_locate_toast_message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Dispatches each button by identity. The overlay button opens the plain session list when no
	 * session is shown, and the list with a remove button when one is.
	 */
	@Override
	public void onClick(View view) {
		
		if (view == editButton) {
			
			Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.EDIT_SPLIT_MARKER_SET");
			// The edit screen gets only the set's id, and onStart reloads the set from the
			// database on return.
			intent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.marker_set_id", splitMarkerSet.getId());
			startActivity(intent);
			
		} else if (view == nextLapButton) {
			
			this.nextLap();
			
		} else if (view == prevLapButton) {
			
			this.prevLap();
			
		} else if (view == shareButton) {
			
			showDialog(DIALOG_SHARE_FILE_CONFIRM);
			
		} else if (view == saveButton) {
			
			showDialog(DIALOG_SAVE_CONFIRM);
			
		} else if (view == openButton) {
			
			showDialog(DIALOG_OPEN);
			
		} else if (view == clearButton) {
			
			showDialog(DIALOG_CLEAR_SPLIT_MARKERS_CONFIRM);
			
		} else if (view == satelliteButton) {
			
			mapView.setSatellite(satelliteButton.isChecked());
			
		} else if (view == locateButton){
			
			this.locate();
			
		} else if(view == overlayButton){
			
			if(overlaySession == null){
				showDialog(DIALOG_OVERLAY_SESSION_CONFIRM);
			} else {
				showDialog(DIALOG_OVERLAY_SESSION2_CONFIRM);			
			}
			
			
		} else if(view == searchButton){
			showDialog(DIALOG_SEARCH);
		}
	}

	/**
	 * Runs when a save or share KMZ progress dialog is cancelled, because onCreateDialog registers
	 * this activity as their cancel listener.
	 */
	public void onCancel(DialogInterface dialog) {
		this.cancel = true;
	}

	/**
	 * Adding a marker is written at once. Deleting waits for a confirmation dialog, so the event
	 * is stored first for that dialog's OK handler to read.
	 */
	public void eventOccurred(SplitMarkerOverlayEvent event) {
		
		this.splitMarkerOverlayEvent = event;
		
		// Type 0 adds a marker, any other type asks to delete one
		if (event.getType() == 0){
			
			TrackmasterDatabase database = new TrackmasterDatabase(context);
			// A writable handle is opened for each change and closed straight after, so none stays
			// open between taps.
			SQLiteDatabase db = database.getWritableDatabase();
			
			splitMarkerSet.addMarker(event.getPoint(), db);
			
			db.close();
			
			// update makes the overlay redraw from the changed set.
			splitMarkerOverlay.update();
			saveButton.setEnabled(true);
			splitMarkerCountView.setText(Integer.toString(splitMarkerSet.size()));
			
			// The tips follow the count: reaching one marker shows how to remove one, and reaching
			// two shows how to move one.
			if (splitMarkerSet.size() == 1) {
				Toast.makeText(this, R.string.split_marker_remove_split_marker_tip_text, Toast.LENGTH_LONG).show();
			}
			
			if (splitMarkerSet.size() == 2) {
				Toast.makeText(this, R.string.split_marker_move_split_marker_tip_text, Toast.LENGTH_LONG).show();
			}
			
		} else {
			
			showDialog(DIALOG_DELETE_MARKER_CONFIRM);
			
		}
	}
	

	/**
	 * showDialog creates each dialog only once per id and then reuses it, so code in these
	 * builders runs on first show only. Progress dialogs are removed before each show, so they are
	 * built afresh and the progressDialog field refers to the one on screen.
	 */
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		
		String message;
		
		switch (id) {
		case DIALOG_SEARCH:
			dialog = this.createSearchDialog();
			break;
		case DIALOG_SEARCH_PROGRESS:
			message = getResources().getString(R.string.split_marker_search_progress_dialog_message);
			progressDialog = ActivityUtil.createIndeterminateProgressDialog(this, R.string.split_marker_search_progress_dialog_title, message);
			progressDialog.incrementProgressBy(1);

			dialog = progressDialog;
			break;
		case DIALOG_SEARCH_ERROR:
			dialog = this.createConfirmSearchErrorDialog();
			break;
		case DIALOG_SEARCH_NONE:
			dialog = this.createConfirmSearchNoneDialog();
			break;
		case DIALOG_SHARE_ERROR:
			dialog = this.createShareErrorDialog();
			break;
		case DIALOG_SHARE_FILE_CONFIRM:
			dialog = this.createShareFileConfirmDialog();
			break;
		case DIALOG_CLEAR_SPLIT_MARKERS_CONFIRM:
			dialog = this.createClearSplitMarkersConfirmDialog();
			break;
		case DIALOG_GPS_DISABLED:
			dialog = createGpsDisabledDialog();
			break;
		case DIALOG_SAVE_PROGRESS:
			message = getResources().getString(R.string.save_file_progress_dialog_message);
			progressDialog = ActivityUtil.createProgressDialog(this, R.string.save_file_progress_dialog_title, message);
			// Cancelling this dialog sets cancel through onCancel, which SaveKmzThread checks
			// before showing success.
			progressDialog.setOnCancelListener(this);

			dialog = progressDialog;
			break;
		case DIALOG_SAVE_CONFIRM:
			dialog = this.createSaveFileConfirmDialog();
			break;
		case DIALOG_SAVE_SUCCESS:
			dialog = ActivityUtil.createSaveSuccessDialog(this);
			break;
		case DIALOG_SAVE_IMAGE_SUCCESS:
			dialog = ActivityUtil.createSaveImageSuccessDialog(this);
			break;
		case DIALOG_SAVE_ERROR:
			dialog = ActivityUtil.createSaveErrorDialog(this);
			break;
		case DIALOG_OPEN:
			dialog =  this.createOpenFileDialog();
			break;
		case DIALOG_OUT_OF_MEMORY:
			dialog = this.createOutOfMemoryDialog();
			break;
		case DIALOG_DELETE_MARKER_CONFIRM:
			dialog = this.createDeleteMarkerConfirmDialog();
			break;
		case DIALOG_OVERLAY_SESSION_CONFIRM:
			dialog = this.createOverlaySessionConfirmDialog();
			break;
		case DIALOG_OVERLAY_SESSION2_CONFIRM:
			dialog = this.createOverlaySession2ConfirmDialog();
			break;
		case DIALOG_SAVE_IMAGE_PROGRESS:
			message = getResources().getString(R.string.save_image_progress_dialog_message);
			progressDialog = ActivityUtil.createIndeterminateProgressDialog(this, R.string.save_image_progress_dialog_title, message);
			progressDialog.incrementProgressBy(1);

			dialog = progressDialog;
			break;
		case DIALOG_SHARE_IMAGE_PROGRESS:
			message = getResources().getString(R.string.share_image_progress_dialog_message);
			progressDialog = ActivityUtil.createIndeterminateProgressDialog(this, R.string.share_image_progress_dialog_title, message);
			progressDialog.incrementProgressBy(1);

			dialog = progressDialog;
			break;
		// DIALOG_SHARE_FILE and any id not matched above both get the share progress dialog.
		case DIALOG_SHARE_FILE:
		default:
			message = getResources().getString(R.string.share_file_progress_dialog_message);
			progressDialog = ActivityUtil.createProgressDialog(this, R.string.share_file_progress_dialog_title, message);
			progressDialog.setOnCancelListener(this);

			dialog = progressDialog;
		}

		return dialog;
	}
	
	/**
	 * Handles the address list screen started by SearchThread. Only the result code is checked,
	 * not requestCode. A chosen address is converted to microdegrees, for example latitude 48.8566
	 * becomes 48856600, and the map moves there. EDIT_SEARCH reopens the search dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == AddressSearchListActivity.ADDRESS_SELECTED){
			Address address = data.getParcelableExtra("android.location.Address");
			
			if (address != null) {
				// The int cast drops any fraction of a microdegree rather than rounding it.
				GeoPoint addressLoc = new GeoPoint((int) (address.getLatitude() * 1000000), (int) (address.getLongitude() * 1000000));
				mapController.animateTo(addressLoc);
			}
		} else if (resultCode == AddressSearchListActivity.EDIT_SEARCH){
			showDialog(DIALOG_SEARCH);
		}
	}

	/**
	 * Acts only on the first location after locate(). It moves the overlay cross hairs and the map
	 * there, then reports the location's accuracy in metres, converted by ConversionUtil into its
	 * small distance unit.
	 */
	public void onLocationChanged(Location loc) {
		if (locate) {
			GeoPoint geoLoc = new GeoPoint((int) (loc.getLatitude() * 1000000), (int) (loc.getLongitude() * 1000000));
			splitMarkerOverlay.setCrossHairsLocation(geoLoc);
			mapController.animateTo(geoLoc);
			CharSequence message = getResources().getText(R.string.split_marker_locate_finished_toast_message) + " " + 
									FormatUtil.getDigitalSpeedFormat().format(ConversionUtil.convertToDistanceSmall(this, loc.getAccuracy())) + " " + 
									ConversionUtil.getDistanceSmallUnits(this) + ".";
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			locate = false;
		}
		
	}

	/**
	 * Provider and status changes need no handling here, because locate() checks the provider each
	 * time it is pressed.
	 */
	public void onProviderDisabled(String provider) {}

	public void onProviderEnabled(String provider) {}

	public void onStatusChanged(String provider, int status, Bundle extras) {}

	/**
	 * OK removes every marker of the set from the database, redraws the overlay and shows the new
	 * count.
	 */
	private Dialog createClearSplitMarkersConfirmDialog() {
		return new OkCancelAlertDialog(this, 
				R.string.split_marker_clear_split_markers_dialog_title, 
				R.string.split_marker_clear_split_markers_dialog_text, 
				new OnClickListener() {
			
			public void onClick(View v) {
				
				TrackmasterDatabase database = new TrackmasterDatabase(context);
				SQLiteDatabase db = database.getWritableDatabase();
				
				splitMarkerSet.removeAllMarkers(db);
				
				db.close();
				
				splitMarkerOverlay.update();
				splitMarkerCountView.setText(Integer.toString(splitMarkerSet.size()));
				
			}
		}, null);
	}
	
	/**
	 * The adapter reads the stored sessions while the handle is open, and the handle is closed
	 * before the dialog is shown. Only whole sessions are listed, and none can be deleted from
	 * this list.
	 */
	private Dialog createOverlaySessionConfirmDialog() {
		
		// Open the database for use in this activity
		TrackmasterDatabase database = new TrackmasterDatabase(context);
		SQLiteDatabase db = database.getReadableDatabase();
		
		final SessionAdapter sessionAdapter = new SessionAdapter(this, db);

		db.close();

		sessionAdapter.setShowLaps(false);
		sessionAdapter.setCanDelete(false);
		
		// Create a list dialog
		ListDialog listDialog = new ListDialog(this, R.string.split_marker_overlay_session_dialog_title, R.string.split_marker_overlay_session_dialog_text, sessionAdapter, ListView.CHOICE_MODE_SINGLE);
		
		// Add a list item click listener
		listDialog.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View item, int position, long id) {
				// The chosen session is refreshed from the database before its current lap and
				// first data point are read, then it is drawn and the lap controls are shown.
				overlaySession = (Session) sessionAdapter.getItem(position);
				
				TrackmasterDatabase database = new TrackmasterDatabase(context);
				SQLiteDatabase db = database.getWritableDatabase();
				
				overlaySession.refresh(db);
				
				db.close();
				
				lapNoView.setText(overlaySession.getCurrentLap().getLapName());
				mapController.animateTo(overlaySession.get(0).getFirstDataPoint().getLocation());
				lapDataOverlay.setLap(overlaySession.getCurrentLap());
				lapNoGroup.setVisibility(View.VISIBLE);
			}
		}); 

		return listDialog;
	}
	
	/**
	 * Builds the same session list as createOverlaySessionConfirmDialog, plus a second button that
	 * clears the static session, empties the lap overlay, hides the lap controls and redraws the
	 * map.
	 */
	private Dialog createOverlaySession2ConfirmDialog() {
		
		// Open the database for use in this activity
		TrackmasterDatabase database = new TrackmasterDatabase(context);
		SQLiteDatabase db = database.getReadableDatabase();
		
		final SessionAdapter sessionAdapter = new SessionAdapter(this, db);

		db.close();

		sessionAdapter.setShowLaps(false);
		sessionAdapter.setCanDelete(false);

		// Create a list dialog
		List2Dialog listDialog = new List2Dialog(this, R.string.split_marker_overlay_session_dialog_title, R.string.split_marker_overlay_session_dialog_text, sessionAdapter, ListView.CHOICE_MODE_SINGLE);
		listDialog.setButton2Icon(R.drawable.remove_split_marker_overlay_24);
		listDialog.setButton2Text(R.string.menu_remove);
		listDialog.setButton2Listener(new OnClickListener() {
			
			public void onClick(View v) {
				overlaySession = null;
				lapDataOverlay.setLap(null);
				lapNoGroup.setVisibility(View.GONE);
				mapView.invalidate();
			}
		});
		
		// Add a list item click listener
		listDialog.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View item, int position, long id) {
				overlaySession = (Session) sessionAdapter.getItem(position);
				
				TrackmasterDatabase database = new TrackmasterDatabase(context);
				SQLiteDatabase db = database.getWritableDatabase();
				
				overlaySession.refresh(db);
				
				db.close();
				
				lapNoView.setText(overlaySession.getCurrentLap().getLapName());
				mapController.animateTo(overlaySession.get(0).getFirstDataPoint().getLocation());
				lapDataOverlay.setLap(overlaySession.getCurrentLap());
				lapNoGroup.setVisibility(View.VISIBLE);
			}
		}); 

		return listDialog;
	}
	
	private Dialog createDeleteMarkerConfirmDialog() {
		return new OkCancelAlertDialog(this, 
				R.string.split_marker_delete_split_marker_dialog_title, 
				R.string.split_marker_delete_split_marker_dialog_text, 
				new OnClickListener() {
			
			public void onClick(View v) {
				
				TrackmasterDatabase database = new TrackmasterDatabase(context);
				SQLiteDatabase db = database.getWritableDatabase();
				
				// Uses the marker index that eventOccurred stored when the delete was requested.
				splitMarkerSet.removeMarker(splitMarkerOverlayEvent.getMarkerIndex(), db);
				
				db.close();
				
				splitMarkerOverlay.update();
				
				// Saving is turned off once the set is empty, matching the rule in onStart.
				if(splitMarkerSet.size() == 0){
					saveButton.setEnabled(false);
				}
				
				splitMarkerCountView.setText(Integer.toString(splitMarkerSet.size()));
				
			}
		}, null);
	}
	
	/**
	 * Offers two ways to save: the set as a KMZ file, or the map layout as an image. The third
	 * button has no listener of its own.
	 */
	private Dialog createSaveFileConfirmDialog() {
		Multi3AlertDialog multiAlertDialog = new Multi3AlertDialog(this, 
				R.string.split_marker_save_file_dialog_title, 
				R.string.split_marker_save_file_dialog_text);

		multiAlertDialog.setButton1Icon(R.drawable.google_earth_24);
		multiAlertDialog.setButton1Text(R.string.save_file_dialog_kmz);
		multiAlertDialog.setButton1TextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		multiAlertDialog.setButton1Listener(new OnClickListener() {
			
			public void onClick(View v) {
				saveKmz();
			}
		});

		multiAlertDialog.setButton2Icon(R.drawable.image_24);
		multiAlertDialog.setButton2Text(R.string.save_file_dialog_image);
		multiAlertDialog.setButton2Listener(new OnClickListener() {

			public void onClick(View v) {
				saveView();
			}
		});

		multiAlertDialog.setButton3Icon(R.drawable.dialog_cancel_24);
		multiAlertDialog.setButton3Text(R.string.dialog_cancel);

		return multiAlertDialog;
	}
	
	/**
	 * Confirming this dialog finishes the activity.
	 */
	private Dialog createOutOfMemoryDialog() {
		return new OkAlertDialog(this, R.string.out_of_memory_dialog_title, 
				R.string.out_of_memory_dialog_text, 
				new OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Offers two ways to share: the set as a KMZ file, or the map layout as an image. The third
	 * button has no listener of its own.
	 */
	private Dialog createShareFileConfirmDialog() {
		Multi3AlertDialog multiAlertDialog = new Multi3AlertDialog(this, 
				R.string.split_marker_share_file_dialog_title, 
				R.string.split_marker_share_file_dialog_text);

		multiAlertDialog.setButton1Icon(R.drawable.google_earth_24);
		multiAlertDialog.setButton1Text(R.string.share_file_dialog_kmz);
		multiAlertDialog.setButton1TextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		multiAlertDialog.setButton1Listener(new OnClickListener() {
			
			public void onClick(View v) {
				shareKmz();
			}
		});
		
		multiAlertDialog.setButton2Icon(R.drawable.image_24);
		multiAlertDialog.setButton2Text(R.string.share_file_dialog_image);
		multiAlertDialog.setButton2Listener(new OnClickListener() {

			public void onClick(View v) {
				shareView();
			}
		});

		multiAlertDialog.setButton3Icon(R.drawable.dialog_cancel_24);
		multiAlertDialog.setButton3Text(R.string.dialog_cancel);

		return multiAlertDialog;
	}
	
	/**
	 * Picking a file starts the import screen in split marker mode, with the file given as KMZ
	 * data. The list comes from fileAdapter, which checkForFiles keeps current.
	 */
	private Dialog createOpenFileDialog() {
		final ListDialog listDialog = new ListDialog(this, R.string.open_dialog_title, R.string.open_dialog_text, fileAdapter, ListView.CHOICE_MODE_SINGLE);
		
		listDialog.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				File selectedFile = (File) fileAdapter.getItem(position);

				Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.IMPORT");
				intent.putExtra("import", ImportActivity.IMPORT_SPLIT_MARKER);
				intent.setDataAndType(Uri.fromFile(selectedFile), "application/vnd.google-earth.kmz");

				startActivity(intent);
			}
			
		});

		return listDialog;
	}

	private Dialog createShareErrorDialog() {
		return new OkAlertDialog(this, R.string.split_marker_share_error_dialog_title, 
				R.string.split_marker_share_error_dialog_text, 
				null);
	}
	
	/**
	 * OK starts a search only for text longer than three characters after trimming: "Rome" (4)
	 * passes and " NY " (2) does nothing. The progress dialog is removed and shown again so that
	 * progressDialog points at it before SearchThread runs.
	 */
	private Dialog createSearchDialog() {
		final OkCancelTextInputDialog okCancelTextInputDialog = 
			new OkCancelTextInputDialog
			(
					this,
					R.string.split_marker_search_dialog_title, 
					R.string.split_marker_search_dialog_text
			);

		okCancelTextInputDialog.setOkListener(new OnClickListener() {

			public void onClick(View v) {
				
				String searchString = okCancelTextInputDialog.getTextInput();
				
				if (searchString != null && searchString.trim().length() > 3) {
				
					removeDialog(DIALOG_SEARCH_PROGRESS);
					showDialog(DIALOG_SEARCH_PROGRESS);
					
	        		SearchThread searchThread = new SearchThread();
	        		searchThread.setSearchString(searchString);
	        		searchThread.start();
				}
			}
		});
		return okCancelTextInputDialog;
	}
	
	private Dialog createConfirmSearchErrorDialog() {
		return new OkAlertDialog(this, R.string.split_marker_search_error_dialog_title, 
				R.string.split_marker_search_error_dialog_text, 
				null);
	}
	
	private Dialog createConfirmSearchNoneDialog() {
		return new OkAlertDialog(this, R.string.split_marker_search_none_dialog_title, 
				R.string.split_marker_search_none_dialog_text, 
				null);
	}
	
	/**
	 * OK opens the system location settings screen. After GPS is turned on there, the locate
	 * button has to be pressed again.
	 */
	private Dialog createGpsDisabledDialog() {
		return new OkCancelAlertDialog(this, 
				R.string.logger_gps_disabled_dialog_title, 
				R.string.logger_gps_disabled_dialog_text, 
				new OnClickListener() {
			
			public void onClick(View v) {
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		}, null);
	}
	
	/**
	 * lockOrientation is called before the thread starts, and the thread calls unlockOrientation
	 * in its finally block. The dialog is removed and shown again so the thread uses a freshly
	 * built one.
	 */
	private void shareKmz() {

		this.lockOrientation();
		this.removeDialog(DIALOG_SHARE_FILE);
		this.showDialog(DIALOG_SHARE_FILE);

		new ShareKmzThread().start();
	}

	private void saveKmz() {

		this.lockOrientation();
		this.removeDialog(DIALOG_SAVE_PROGRESS);
		this.showDialog(DIALOG_SAVE_PROGRESS);

		new SaveKmzThread().start();
	}

	/**
	 * Hides the satellite toggle and the zoom controls before the image thread captures
	 * splitMarkerLayout. The thread makes the toggle visible again when it ends.
	 */
	private void shareView() {
		
		this.lockOrientation();
		this.satelliteButton.setVisibility(View.INVISIBLE);
		mapView.displayZoomControls(false);
		this.removeDialog(DIALOG_SHARE_IMAGE_PROGRESS);
		this.showDialog(DIALOG_SHARE_IMAGE_PROGRESS);
		
		new ShareImageThread().start();
	}

	private void saveView() {

		this.lockOrientation();
		this.satelliteButton.setVisibility(View.INVISIBLE);
		mapView.displayZoomControls(false);
		this.removeDialog(DIALOG_SAVE_IMAGE_PROGRESS);
		this.showDialog(DIALOG_SAVE_IMAGE_PROGRESS);

		new SaveImageThread().start();
	}

	/**
	 * Builds and shares a KMZ of the set off the UI thread and reports progress through the
	 * listener methods below. An Exception shows the share error and an OutOfMemoryError shows the
	 * out of memory dialog. In every case the finally block dismisses the progress dialog and
	 * unlocks orientation.
	 */
	public class ShareKmzThread extends Thread implements ProgressListener {
		public void run() {
			progressDialog.setMax(splitMarkerSet.size());
			progress = 0;
			try {
				// Keeps only ASCII letters and digits of the set name and appends a short date, so
				// "Loop #1" becomes "Loop1", then the date, then ".kmz".
				String filename = splitMarkerSet.getName().replaceAll("[^a-zA-Z0-9]", "") + 
									FormatUtil.getSimpleShortDateFormat().format(new Date()) + 
									".kmz";
				String subject = context.getResources().getString(R.string.split_marker_share_email_subject_text) + splitMarkerSet.getName();
				String body = context.getResources().getString(R.string.split_marker_share_file_body_text_kmz);

				ActivityUtil.shareKmzSplitMarkerSet(context, splitMarkerSet, filename, subject, body, this);
			} catch (Exception e) {
				e.printStackTrace();
				showDialogOnUiThread(DIALOG_SHARE_ERROR);
			} catch (OutOfMemoryError me){
				me.printStackTrace();
				showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
			} finally {
				cancel = false;
				progressDialog.dismiss();
				unlockOrientation();
			}
		}

		public void setMaxValue(int max) {
			progressDialog.setMax(max);
		}

		public void incrementProgress() {
			// Passes the current count and then raises it, so the first call sets progress to 0
			// and the second to 1.
			progressDialog.setProgress(progress++);
		}

		/**
		 * Returns false on every call. Cancelling is recorded in the cancel field instead.
		 */
		public boolean isCancelled() {
			return false;
		}

	}
	
	/**
	 * Captures splitMarkerLayout as a PNG named with a short date and shares it. Its finally block
	 * restores the satellite toggle through runOnUiThread, because views must be changed on the UI
	 * thread.
	 */
	class ShareImageThread extends Thread {
		public void run() {
			try {
				String subject = context.getResources().getString(R.string.split_marker_share_email_subject_text) + " " + splitMarkerSet.getName();
				String body = context.getResources().getString(R.string.split_marker_share_file_body_text_image);
				String filename = "Trackmaster_split_marker_set" + FormatUtil.getSimpleShortDateFormat().format(new Date()) + ".png";
				ActivityUtil.shareView(context, splitMarkerLayout, subject, body, filename);
			} catch (Exception e) {
				e.printStackTrace();
				showDialogOnUiThread(DIALOG_SHARE_ERROR);
			} catch (OutOfMemoryError me){
				me.printStackTrace();
				showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
			} finally {
				runOnUiThread(new Runnable() {
					public void run() {
						satelliteButton.setVisibility(View.VISIBLE);
					}
				});
				progressDialog.dismiss();
				unlockOrientation();
			}
		}
	}

	/**
	 * Saves the set as a KMZ file, using the same name rule as ShareKmzThread. The success dialog
	 * appears only if the progress dialog was not cancelled. checkForFiles then runs on the UI
	 * thread so the new file is listed and the open button is enabled.
	 */
	public class SaveKmzThread extends Thread implements ProgressListener {
		private int progress;

		public void run() {
			progressDialog.setMax(splitMarkerSet.size());
			progress = 0;
			try {
				String filename = splitMarkerSet.getName().replaceAll("[^a-zA-Z0-9]", "") + 
									FormatUtil.getSimpleShortDateFormat().format(new Date()) + 
									".kmz";

				ActivityUtil.saveKmzSplitMarkerSet(context, splitMarkerSet, filename, this);

				if (!cancel)	showDialogOnUiThread(DIALOG_SAVE_SUCCESS);
				
				runOnUiThread(new Runnable() {
					public void run() {
						checkForFiles();	
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				showDialogOnUiThread(DIALOG_SAVE_ERROR);
			} catch (OutOfMemoryError me){
				me.printStackTrace();
				showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
			} finally {
				cancel = false;
				progressDialog.dismiss();
				unlockOrientation();
			}
		}

		public void setMaxValue(int max) {
			progressDialog.setMax(max);
		}

		public void incrementProgress() {
			progressDialog.setProgress(progress++);
		}

		public boolean isCancelled() {
			return false;
		}

	}

	/**
	 * Writes splitMarkerLayout to a PNG named with a short date and shows the image success
	 * dialog. Its finally block restores the satellite toggle through runOnUiThread.
	 */
	class SaveImageThread extends Thread {
		public void run() {
			try {
				String filename = "Trackmaster_split_marker_set" + FormatUtil.getSimpleShortDateFormat().format(new Date()) + ".png";

				ActivityUtil.saveViewToFile(context, splitMarkerLayout, filename);

				showDialogOnUiThread(DIALOG_SAVE_IMAGE_SUCCESS);
			} catch (Exception e) {
				e.printStackTrace();
				showDialogOnUiThread(DIALOG_SAVE_ERROR);
			} catch (OutOfMemoryError me){
				me.printStackTrace();
				showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
			} finally {
				runOnUiThread(new Runnable() {
					public void run() {
						satelliteButton.setVisibility(View.VISIBLE);
					}
				});
				progressDialog.dismiss();
				unlockOrientation();
			}
		}
	}
	
	/**
	 * Looks up the text with Geocoder, asking for at most 10 addresses. No result shows the none
	 * dialog, and one result moves the map there. Several results start the address list screen,
	 * whose choice comes back through onActivityResult. A failed lookup dismisses the progress
	 * dialog and shows the search error dialog.
	 */
	public class SearchThread extends Thread {
		private String searchString;
		
		public void setSearchString(String searchString) {
			this.searchString = searchString;
		}

		public void run() {
			
			Geocoder search = new Geocoder(context);
			ArrayList<Address> searchResult = new ArrayList<Address>();

			try {
				searchResult.addAll(search.getFromLocationName(searchString, 10));
				
				// The progress dialog is dismissed before any outcome is shown.
				progressDialog.dismiss();
				
				if (searchResult == null || searchResult.size() == 0) {
					showDialogOnUiThread(DIALOG_SEARCH_NONE);
				} else {
					if (searchResult.size() == 1) {
						final Address address = searchResult.get(0);
						runOnUiThread(new Runnable() {
							public void run() {
								// Geocoder returns degrees, and GeoPoint takes microdegrees, so
								// each is multiplied by one million and truncated.
								mapController.animateTo(new GeoPoint((int) (address.getLatitude() * 1e6), (int) (address.getLongitude() * 1e6)));
							}
						});
					} else {
						Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.ADDRESS_SEARCH_LIST");
						intent.putParcelableArrayListExtra("android.location.Addresses", searchResult);
						startActivityForResult(intent, 0);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				progressDialog.dismiss();
				showDialogOnUiThread(DIALOG_SEARCH_ERROR);
			}
			
			
		}
	}

}
