/*
 * Runs the main logging screen: it waits for a usable fix from the INS, starts a session in one of
 * four start modes, and then stores each incoming point in the current lap of a Session in the
 * SQLite database. As points arrive, processData tests them against the selected split marker set
 * to time splits and close laps. The resulting times and speeds go into static fields, which
 * updateUI draws and which the audio, speech and lap-summary clients announce. Handler runnables
 * drive the countdown, the polling for a first fix and the periodic screen refresh, and each ends
 * its chain when running or sensorCheck is cleared. Order matters: onStart opens the database and
 * starts GPS, a start is only accepted once lastData holds a fix, and cleanup stops logging before
 * closing the database.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenix.apps.mobile.android.Trackmaster.audio.BeepClient;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.Settings;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.SettingsHelper;
import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Data;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.SessionAdapter;
import com.quamenix.apps.mobile.android.Trackmaster.data.Setup;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.data.Vehicle;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.ins.INS;
import com.quamenix.apps.mobile.android.Trackmaster.ins.INSEvent;
import com.quamenix.apps.mobile.android.Trackmaster.ins.INSListener;
import com.quamenix.apps.mobile.android.Trackmaster.tips.TipsHelper;
import com.quamenix.apps.mobile.android.Trackmaster.tts.SpeechClient;
import com.quamenix.apps.mobile.android.Trackmaster.twitter.TwitterClient;
import com.quamenix.apps.mobile.android.Trackmaster.ui.Multi3AlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.weather.Weather;
import com.quamenix.apps.mobile.android.Trackmaster.weather.WeatherGetter;
import com.quamenix.apps.mobile.android.Trackmaster.weather.WeatherListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The LoggerActivity class is the main activity of the application
 * and performs the logging to the local database (SQLite).
 */
public class LoggerActivity extends AbstractActivity implements View.OnClickListener, SensorEventListener, INSListener, WeatherListener, View.OnTouchListener {

	/*
	 * Constants
	 */
	private static final int DIALOG_NO_SPLIT_MARKER_SET_SELECTED = 0;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; each must stay distinct, and
	 * an id with no case there falls through to the split-marker-empty dialog.
	 */
	private static final int DIALOG_SPLIT_MARKER_SET_EMPTY = 1;

	private static final int DIALOG_GPS_DISABLED = 2;

	private static final int DIALOG_GPS_INTERFERENCE = 3;
	
	private static final int DIALOG_NO_DATA = 4;

	private static final int DIALOG_GPS_CONNECTION_FAILURE = 5;

	private static final int DIALOG_BLUETOOTH_DISABLED = 6;

	private static final int DIALOG_BLUETOOTH_UNSUPPORTED = 7;
	
	private static final int DIALOG_BLUETOOTH_GPS_SERVICE_INVALID = 8;
	
	private static final int DIALOG_BLUETOOTH_NO_PAIRED_DEVICES = 9;

	private static final int DIALOG_TIPS = 10;
	
	/**
	 * The timing and speed fields below are static, so they belong to the class rather than to one
	 * activity instance and keep their values for the life of the process; clearData zeroes them
	 * at each start and updateUI draws them. Times are in milliseconds.
	 */
	private static long elapsedTime;

	private static long sessionTime;

	private static long lastLap;

	/**
	 * Current lap time minus previous lap time, set only once the session has more than one lap;
	 * zero or negative is drawn green, positive red.
	 */
	private static long lastLapDelta;

	/**
	 * Fastest lap time so far; zero means none yet, which computeLapTimes treats as
	 * take-the-next-lap.
	 */
	private static long bestLap;

	private static long splitTime;

	private static float splitSpeed;

	/**
	 * Split time minus the duration last stored for the same split id in splitTimes, or zero when
	 * that id has no earlier entry.
	 */
	private static long splitTimeDelta;

	private static float speed;

	private static float topSpeed;

	private static int lapNo = 0;

	/**
	 * Accuracy from the latest INS event; startGps resets it to 100 before a new fix is awaited.
	 */
	private static float gpsAccuracy = 100;

	/**
	 * Split number spoken by playSplitSpeech; computeSplit stores the marker id minus one, while
	 * the first-marker start stores the id unchanged.
	 */
	private static int splitId;

	/**
	 * Raised when a point arrives during logging with accuracy above GPS_INTERFERENCE_LEVEL; stop
	 * reads it to show the interference dialog for a kept session, then clears it.
	 */
	private static boolean gpsInterference = false;
	
	/**
	 * Wall-clock time at which lastINSEvent arrived; the movement start adds the time since then
	 * to the event's own time to estimate when movement began.
	 */
	private long lastINSSystemTime;

	private INSEvent lastINSEvent;

	private View loggerView;

	private TextView elapsedTimeView;

	private TextView sessionTimeView;

	private TextView speedViewTitle;

	private String speedViewTitleText;

	private TextView speedView;

	private TextView splitView;

	private TextView splitDeltaView;

	private TextView splitMarkerView;

	private TextView lastLapView;

	private TextView lastLapDeltaView;

	private TextView bestLapView;

	private TextView lapNoView;

	private TextView splitSpeedViewTitle;

	private String splitSpeedViewTitleText;

	private TextView splitSpeedView;

	private TextView topSpeedViewTitle;

	private String topSpeedViewTitleText;

	private TextView topSpeedView;

	/**
	 * While true, accelerometer samples go to processAccelCalibration instead of being tested for
	 * movement.
	 */
	private boolean accelCalibrate = false;

	private int accelCalibrateIndex = 0;

	/**
	 * Number of calibration samples. It also sizes the three arrays below, whose initializers run
	 * after it because fields are initialized in declaration order.
	 */
	private int accelCalibrateMax = 50;

	/**
	 * Resting baseline per axis, the trimmed mean of the calibration samples, subtracted from
	 * every reading before the movement magnitude is taken.
	 */
	private float xaccelInit;

	private float yaccelInit;

	private float zaccelInit;

	private float[] xaccelInitArray = new float[accelCalibrateMax];

	private float[] yaccelInitArray = new float[accelCalibrateMax];

	private float[] zaccelInitArray = new float[accelCalibrateMax];

	/**
	 * True from any start mode until stop; eventOccurred, onClick, onKeyDown and the runnables all
	 * branch on it.
	 */
	private boolean running = false;

	private Spinner startSessionSpinner;

	private ImageButton startButton;

	private SessionAdapter sessionAdapter;

	private LocationManager locationManager;

	private SensorManager sensorManager;

	private Sensor accelerometer;

	private INS ins;

	/**
	 * Static lock that every onStart replaces and cleanup releases; the lock type depends on
	 * pocket mode.
	 */
	private static PowerManager.WakeLock wakelock;

	private PowerManager pm;

	private SQLiteDatabase db;

	private ViewGroup loggerContainer;

	private Typeface digiTypeface;
	
	private Typeface origTypeface;

	private Context context;

	private String speedUnits;

	private int colorRed = Color.argb(255, 248, 51, 6);

	private TextView countDownView;

	private ColorStateList countDownViewTextColor;

	/**
	 * Countdown value plus one, because DelayedStart decrements before showing; setCountDownIndex
	 * sets it from the delayed-start setting, for example 16 to count down from 15.
	 */
	private int countDownIndex = 31;

	/**
	 * Start gates: each start mode sets one of these three flags and clears it when its trigger
	 * fires. While running and a gate is set, eventOccurred keeps points away from processData.
	 */
	private boolean firstSplitMarkerStart = false;

	private boolean movementStart = false;

	private boolean delayedStart = false;

	/**
	 * Idle title: a tap-to-start text for the current pocket mode, with the start mode's name in
	 * brackets; stopModeString is the title while logging.
	 */
	private String startModeString;

	private String stopModeString;

	private Session currentSession = null;

	/**
	 * Distance handed to the split marker proximity checks; eventOccurred raises it to the GPS
	 * accuracy whenever the accuracy exceeds SPLIT_MARKER_TRIGGER_DISTANCE.
	 */
	private double splitMarkerDistance = Constants.SPLIT_MARKER_TRIGGER_DISTANCE; // default minimum trigger distance

	private boolean pocketMode = false;

	private Settings lappingMode = Settings.LappingMode_Off;

	private SplitMarkerSet selectedMarkerSet;

	/**
	 * Package whose logger layout is on screen; initLoggerView compares it with the setting to
	 * decide whether to rebuild the view.
	 */
	private String loggerLayoutPackageName = Constants.LOGGER_LAYOUT_DEFAULT_PACKAGE;

	private View acquiringGpsSignalGroup;

	private Settings audioMode = null;

	private BeepClient beepClient = null;

	private SpeechClient speechClient = null;

	private String speechStart = null;

	private String speechSplit = null;

	private String speechMinutes = null;

	private String speechSeconds = null;

	private String speechSpeed = null;

	private String speechLapTime = null;

	private String speechGo = null;

	/**
	 * Most recent point built from an INS event. It stays null until the first fix within
	 * SPLIT_MARKER_TRIGGER_DISTANCE, and the start controls do nothing while it is null.
	 * Immediate, delayed and movement starts reuse it as the session's first point.
	 */
	private Data lastData;

	private String speechLoggingStopped;

	private String speechSplitMarkerStart;

	private String speechMovementStart;

	private TwitterClient twitterClient = new TwitterClient();

	/**
	 * Maps a split id to the duration last measured to that marker, for the delta on the next
	 * pass; start clears it, and startSession refills it from an existing session's last lap.
	 */
	private Hashtable<Integer, Long> splitTimes = new Hashtable<Integer, Long>();

	/**
	 * Time of the last marker pass or session start, from which the next split time is measured.
	 */
	private long lastSplitMarkerTime;

	/**
	 * Keeps the SensorCheck polling chain alive; cancelGps clears it to end polling.
	 */
	private boolean sensorCheck = false;

	private String twitterLapNo;

	private String twitterLapTime;

	private String twitterAvgSpeed;

	private String twitterTopSpeed;

	private WeatherGetter weatherGetter = new WeatherGetter();

	private Weather lastWeather;

	/**
	 * Session duration limit in milliseconds, or -1 when time limit mode is off; processData stops
	 * logging once the limit is passed.
	 */
	private long timeLimit = -1;

	/**
	 * Wall-clock time at which startSession ran, the base for the time limit.
	 */
	private long thisStartTime = 0;

	private Handler handler = new Handler();
	
	private TextView acquiringGpsSignalMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;

		// Set up the gps manager, visually accessible control widgets, etc.
		locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
		// Registering here means eventOccurred and connectonErrorOccurred receive this INS
		// instance's callbacks from creation onward.
		ins = INS.getInstance(context);
		ins.addINSListener(this);
		
		// Add weather listener
		weatherGetter.addWeatherListener(this);

		// Get handles to oft-used (re-used) audio client objects
		beepClient = BeepClient.getInstance(context);
		speechClient = SpeechClient.getInstance(context);
		
		// The outer layout holds loggerContainer, into which initLoggerView later inserts the
		// default or a custom logger view at index 0.
		ViewGroup loggerLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.logger_layout, null);
		setContentView(loggerLayout);

		// Get handles to visual widgets, mark them invisible, etc.
		loggerContainer = (ViewGroup)findViewById(R.id.logger_container);

		digiTypeface = Typeface.createFromAsset(getAssets(), "fonts/DigifaceRegular.ttf");

		countDownView = (TextView)findViewById(R.id.logger_count_down_view);
		countDownView.setVisibility(View.GONE);

		// Saved so the countdown can return to the layout's normal text colour after red digits.
		countDownViewTextColor = countDownView.getTextColors();

		acquiringGpsSignalGroup = findViewById(R.id.logger_acquiring_gps_signal_group);
		acquiringGpsSignalMessage = (TextView)acquiringGpsSignalGroup.findViewById(R.id.logger_acquiring_gps_signal_message);
		acquiringGpsSignalGroup.setVisibility(View.GONE);
		
		startSessionSpinner = (Spinner)findViewById(R.id.logger_start_session_spinner);
		startButton = (ImageButton)findViewById(R.id.logger_start_button);
		startButton.setOnClickListener(this);

		// Cache string resources
		speechStart = getResources().getString(R.string.logger_speech_start);
		speechSplit = getResources().getString(R.string.logger_speech_split);
		speechLapTime = getResources().getString(R.string.logger_speech_lap_time);
		speechGo = getResources().getString(R.string.logger_speech_go);
		speechLoggingStopped = getResources().getString(R.string.logger_message_logging_stopped);
		speechSplitMarkerStart = getResources().getString(R.string.logger_message_split_marker_start);
		speechMovementStart = getResources().getString(R.string.logger_message_movement_start);
		twitterLapNo = getResources().getString(R.string.logger_twitter_lap_no);
		twitterLapTime = getResources().getString(R.string.logger_twitter_lap_time);
		twitterAvgSpeed = getResources().getString(R.string.logger_twitter_avg_speed);
		twitterTopSpeed = getResources().getString(R.string.logger_twitter_top_speed);

		// Get the power manager
		pm = (PowerManager)getSystemService(Context.POWER_SERVICE);

		// The tips dialog is shown on each creation of the activity while tips mode is on.
		if (SettingsHelper.getInstance(context).getTipsMode() == Settings.TipsMode_On) {
			showDialog(DIALOG_TIPS);
		}
	}

	/**
	 * This method initializes the logging view. If the value of <code>loggerLayoutPackage</code>
	 * in the settings differs from the current logger layout package, the container is cleared
	 * and <code>setDefaultLoggerView()</code> is called for
	 * <code>com.quamenix.apps.mobile.android.Trackmaster.layouts.logger.Default</code>,
	 * otherwise <code>setCustomLoggerView()</code>. If it matches and no view has been added
	 * yet, the default logger view is set.
	 */
	private void initLoggerView() {
		/*
		 * Check for any logger layout changes
		 */
		String aLoggerLayoutPackageName = SettingsHelper.getInstance(context).getLoggerLayoutPackageName();
		// The field starts at the default package, so the first onStart with the default setting
		// takes the else branch and builds the default view there.
		if (!loggerLayoutPackageName.equals(aLoggerLayoutPackageName)) {
			loggerContainer.removeAllViews();

			if (aLoggerLayoutPackageName.equals(Constants.LOGGER_LAYOUT_DEFAULT_PACKAGE)) {
				setDefaultLoggerView();
			} else {
				setCustomLoggerView(aLoggerLayoutPackageName);
			}
		} else {
			if (loggerContainer.getChildCount() == 0) {
				setDefaultLoggerView();
			}
		}
	}

	/**
	 * This method performs requisite lookups and initializations
	 * for the custom logging view.
	 * 
	 * @param loggerLayoutPackage
	 */
	private void setCustomLoggerView(String loggerLayoutPackage) {
		try {
			// CONTEXT_IGNORE_SECURITY lets the other package's resources be loaded in this
			// process. Any failure in this block, such as a package that isn't installed or a
			// layout that can't be inflated, drops to the catch block.
			Context customContext = createPackageContext(loggerLayoutPackage, CONTEXT_IGNORE_SECURITY);

			int loggerLayoutId = customContext.getResources().getIdentifier("logger", "layout", loggerLayoutPackage);

			loggerView = LayoutInflater.from(customContext).inflate(loggerLayoutId, null);
			loggerContainer.addView(loggerView, 0);
			loggerView.setOnClickListener(this);

			// Each id is looked up by name in the custom package and then found through the
			// activity, which works because loggerView is already in the content tree. Fields can
			// end up null for layouts lacking some names, so onStart and updateUI check each one.
			int elapsedTimeViewId = customContext.getResources().getIdentifier("logger_elapsed_time_value", "id", loggerLayoutPackage);
			elapsedTimeView = (TextView)findViewById(elapsedTimeViewId);
			
			int sessionTimeViewId = customContext.getResources().getIdentifier("logger_session_time_value", "id", loggerLayoutPackage);
			sessionTimeView = (TextView)findViewById(sessionTimeViewId);

			int speedTitleViewId = customContext.getResources().getIdentifier("logger_speed_title", "id", loggerLayoutPackage);
			speedViewTitle = (TextView)findViewById(speedTitleViewId);
			if ((speedViewTitle != null) && (speedViewTitle.getText() != null)) {
				speedViewTitleText = speedViewTitle.getText().toString();
			}

			int speedViewId = customContext.getResources().getIdentifier("logger_speed_value", "id", loggerLayoutPackage);
			speedView = (TextView)findViewById(speedViewId);

			int splitViewId = customContext.getResources().getIdentifier("logger_split_value", "id", loggerLayoutPackage);
			splitView = (TextView)findViewById(splitViewId);

			int splitDeltaViewId = customContext.getResources().getIdentifier("logger_split_delta_value", "id", loggerLayoutPackage);
			splitDeltaView = (TextView)findViewById(splitDeltaViewId);

			int splitMarkerViewId = customContext.getResources().getIdentifier("logger_split_marker_value", "id", loggerLayoutPackage);
			splitMarkerView = (TextView)findViewById(splitMarkerViewId);

			int lastLapViewId = customContext.getResources().getIdentifier("logger_last_lap_value", "id", loggerLayoutPackage);
			lastLapView = (TextView)findViewById(lastLapViewId);

			int lastLapDeltaViewId = customContext.getResources().getIdentifier("logger_last_lap_delta_value", "id", loggerLayoutPackage);
			lastLapDeltaView = (TextView)findViewById(lastLapDeltaViewId);

			int bestLapViewId = customContext.getResources().getIdentifier("logger_best_lap_value", "id", loggerLayoutPackage);
			bestLapView = (TextView)findViewById(bestLapViewId);

			int lapNoViewId = customContext.getResources().getIdentifier("logger_lap_no_value", "id", loggerLayoutPackage);
			lapNoView = (TextView)findViewById(lapNoViewId);

			int splitSpeedTitleViewId = customContext.getResources().getIdentifier("logger_split_speed_title", "id", loggerLayoutPackage);
			splitSpeedViewTitle = (TextView)findViewById(splitSpeedTitleViewId);
			if ((splitSpeedViewTitle != null) && (splitSpeedViewTitle.getText() != null)) {
				splitSpeedViewTitleText = splitSpeedViewTitle.getText().toString();
			}

			int splitSpeedViewId = customContext.getResources().getIdentifier("logger_split_speed_value", "id", loggerLayoutPackage);
			splitSpeedView = (TextView)findViewById(splitSpeedViewId);

			int topSpeedTitleViewId = customContext.getResources().getIdentifier("logger_top_speed_title", "id", loggerLayoutPackage);
			topSpeedViewTitle = (TextView)findViewById(topSpeedTitleViewId);
			if ((topSpeedViewTitle != null) && (topSpeedViewTitle.getText() != null)) {
				topSpeedViewTitleText = topSpeedViewTitle.getText().toString();
			}

			int topSpeedViewId = customContext.getResources().getIdentifier("logger_top_speed_value", "id", loggerLayoutPackage);
			topSpeedView = (TextView)findViewById(topSpeedViewId);

			// Recorded only after every lookup succeeds, so a failing custom layout never becomes
			// the current package.
			loggerLayoutPackageName = loggerLayoutPackage;
		} catch (Exception e) {
			e.printStackTrace();
			// Falls back to the default view and writes the default package into the settings, so
			// on the next onStart the names match and the failing package is not tried again.
			setDefaultLoggerView();
			// Assign the default logger layout package name here
			SettingsHelper.getInstance(context).setLoggerLayoutPackageName(Constants.LOGGER_LAYOUT_DEFAULT_PACKAGE);
		}
	}

	/**
	 * Initializes the default logging view.
	 */
	private void setDefaultLoggerView() {
		loggerView = getLayoutInflater().inflate(R.layout.logger, null);
		loggerContainer.addView(loggerView, 0);
		loggerView.setOnClickListener(this);

		elapsedTimeView = (TextView)findViewById(R.id.logger_elapsed_time_value);
		// Shows the current elapsed time at once, since the static value can survive from an
		// earlier run.
		elapsedTimeView.setText(FormatUtil.getTimerFormat().format(new Date(elapsedTime)));
		// Captured before the digital face replaces it; DelayedStart later puts this face on the
		// countdown view for its go text.
		origTypeface = elapsedTimeView.getTypeface();
		elapsedTimeView.setTypeface(digiTypeface);

		speedViewTitle = (TextView)findViewById(R.id.logger_speed_title);
		speedViewTitleText = speedViewTitle.getText().toString();
		speedView = (TextView)findViewById(R.id.logger_speed_value);
		speedView.setTypeface(digiTypeface);

		splitView = (TextView)findViewById(R.id.logger_split_value);
		splitView.setTypeface(digiTypeface);

		splitDeltaView = (TextView)findViewById(R.id.logger_split_delta_value);
		splitDeltaView.setTypeface(digiTypeface);

		splitMarkerView = (TextView)findViewById(R.id.logger_split_marker_value);
		splitMarkerView.setTypeface(digiTypeface);

		lastLapView = (TextView)findViewById(R.id.logger_last_lap_value);
		lastLapView.setTypeface(digiTypeface);

		lastLapDeltaView = (TextView)findViewById(R.id.logger_last_lap_delta_value);
		lastLapDeltaView.setTypeface(digiTypeface);

		bestLapView = (TextView)findViewById(R.id.logger_best_lap_value);
		bestLapView.setTypeface(digiTypeface);

		lapNoView = (TextView)findViewById(R.id.logger_lap_no_value);
		lapNoView.setTypeface(digiTypeface);

		splitSpeedViewTitle = (TextView)findViewById(R.id.logger_split_speed_title);
		splitSpeedViewTitleText = splitSpeedViewTitle.getText().toString();
		splitSpeedView = (TextView)findViewById(R.id.logger_split_speed_value);
		splitSpeedView.setTypeface(digiTypeface);

		topSpeedViewTitle = (TextView)findViewById(R.id.logger_top_speed_title);
		topSpeedViewTitleText = topSpeedViewTitle.getText().toString();
		topSpeedView = (TextView)findViewById(R.id.logger_top_speed_value);
		topSpeedView.setTypeface(digiTypeface);
		
		loggerLayoutPackageName = Constants.LOGGER_LAYOUT_DEFAULT_PACKAGE;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Initialize logging view 
		initLoggerView();
		
		// Get the last known Location from the Android location manager 
		// to kick-start weather data retrieval.
		Location lastLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// The weather lookup starts from the last known GPS position, if there is one;
		// onWeatherUpdate keeps the result, and stop saves it into the session.
		if (lastLoc != null) {
			// Retrieve weather data
			weatherGetter.retrieveWeather(lastLoc.getLatitude(), lastLoc.getLongitude());
		}

		// Get a SQLiteDatabase handle
		db = new TrackmasterDatabase(this).getWritableDatabase();

		// The start controls stay hidden until the user taps the logger view after a fix.
		startGroupFade(View.GONE, 1.0f, 0.0f);

		sessionAdapter = new SessionAdapter(this, db);
		sessionAdapter.setShowLaps(false);
		sessionAdapter.setCanDelete(false);
		// The adapter offers a new-session entry. startSession creates a new session when the
		// selected id is -1 and otherwise continues the chosen one.
		sessionAdapter.setNewSessionOption(true);
		sessionAdapter.setTypeface(digiTypeface);

		startSessionSpinner.setAdapter(sessionAdapter);
		
		// When the internal GPS is disabled, the dialog is shown instead of starting the INS; its
		// cancel paths lead to the tap-to-retry screen.
		if (isGpsDisabled()) {
			showDialog(DIALOG_GPS_DISABLED);
		} else {
			startGps();
		}
		
		// Get new setup options and set them
		timeLimit = -1;
		if (SettingsHelper.getInstance(context).getTimeLimitMode() == Settings.TimeLimitMode_On) {
			// Minutes to milliseconds: a 20-minute setting gives 1,200,000.
			timeLimit = SettingsHelper.getInstance(context).getTimeLimitModeTime() * 60000L;
		}
		
		audioMode = SettingsHelper.getInstance(this).getAudioMode();
		showToastOnUiThread(audioMode.getValueId());
			
		// Beep mode activates only the beep client, either speech mode only the speech client, and
		// any other mode neither.
		if (audioMode == Settings.AudioMode_Beep) {
			beepClient.setActive(true);
			speechClient.setActive(false);
		} else if ((audioMode == Settings.AudioMode_Speech) ||
				(audioMode == Settings.AudioMode_SpeechLapsOnly)) {
			beepClient.setActive(false);
			speechClient.setActive(true);
		} else {
			beepClient.setActive(false);
			speechClient.setActive(false);
		}
		
		// Posting is configured from the settings on every start; when posting is off, the client
		// is deactivated.
		if (SettingsHelper.getInstance(this).getTwitterMode() == Settings.TwitterMode_On) {
			twitterClient.setActive(true);
			twitterClient.setUsername(SettingsHelper.getInstance(context).getTwitterUsername());
			twitterClient.setPassword(SettingsHelper.getInstance(context).getTwitterPassword());
			twitterClient.setAdditionalText(SettingsHelper.getInstance(context).getTwitterAdditionalText());
			twitterClient.setSource(getResources().getString(R.string.app_name));
		} else {
			twitterClient.setActive(false);
		}
			
		if (SettingsHelper.getInstance(this).getPocketMode() == Settings.PocketMode_On) {
			// In pocket mode only the CPU is kept awake; otherwise
			// the screen is kept bright.
			wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getSimpleName());
			pocketMode = true;
			wakelock.acquire();
		} else {
			wakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getSimpleName());
			pocketMode = false;
			wakelock.acquire();
		}
		
		// Builds the idle title with the start mode's display name in brackets; onClick, stop and
		// SensorCheck restore this title.
		String startModeValue = getResources().getString(SettingsHelper.getInstance(this).getStartMode().getValueId());
		if (pocketMode == false) {
			startModeString = getResources().getString(R.string.logger_tap_screen_to_start_pocket_off) + " (" + startModeValue + ")";
			stopModeString = getResources().getString(R.string.logger_tap_screen_to_stop_pocket_off);
		} else {
			startModeString = getResources().getString(R.string.logger_tap_screen_to_start_pocket_on) + " (" + startModeValue + ")";
			stopModeString = getResources().getString(R.string.logger_tap_screen_to_stop_pocket_on);
		}

		setTitle(startModeString);

		speedUnits = ConversionUtil.getSpeedUnits(this);

		// Units are appended to the stored base texts rather than to the current ones, so repeated
		// onStart calls do not stack unit suffixes.
		if (speedViewTitle != null) {
			speedViewTitle.setText(speedViewTitleText + " " + speedUnits);
		}

		if (splitSpeedViewTitle != null) {
			splitSpeedViewTitle.setText(splitSpeedViewTitleText + " " + speedUnits);
		}

		if (topSpeedViewTitle != null) {
			topSpeedViewTitle.setText(topSpeedViewTitleText + " " + speedUnits);
		}

		speechMinutes = ConversionUtil.getSpeechTimeMinutesUnits(this);
		speechSeconds = ConversionUtil.getSpeechTimeSecondsUnits(this);
		speechSpeed = ConversionUtil.getSpeechSpeedUnits(this);
		
		// Get the lapping mode preference
		lappingMode = SettingsHelper.getInstance(this).getLappingMode();

		// Retrieve the active split marker set, and set the value of the selected split marker set field 
		selectedMarkerSet = SplitMarkerSet.getSelectedMarkerSet(db);
		// The marker set selected in the database drives split detection; with no set, processData
		// skips marker checks and split-marker start mode refuses to begin.
		if ((selectedMarkerSet != null) && (splitMarkerView != null)) {
			splitMarkerView.setText(selectedMarkerSet.getName());
		} else {
			if (splitMarkerView != null) {
				splitMarkerView.setText(getResources().
						getString(R.string.logger_split_marker_set_selected_none));
			}
		}

		updateUI();
	}

	private boolean isGpsDisabled() {
		// Only internal GPS mode is tested against the system provider; any other mode counts as
		// enabled here.
		return (SettingsHelper.getInstance(context).getGpsMode() == Settings.GpsMode_Internal)
		&& (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Android's managed-dialog mechanism calls this the first time each id is shown and then
		// reuses the created dialog for that id.
		switch (id) {
			case DIALOG_NO_SPLIT_MARKER_SET_SELECTED:
				return createNoSplitMarkerSetSelectedDialog();
			case DIALOG_SPLIT_MARKER_SET_EMPTY:
				return createSplitMarkerSetEmptyDialog();
			case DIALOG_GPS_DISABLED:
				return createGpsDisabledDialog();
			case DIALOG_GPS_CONNECTION_FAILURE:
				return createGpsConnectionFailureDialog();
			case DIALOG_BLUETOOTH_DISABLED:
				return createBluetoothDisabledDialog();
			case DIALOG_BLUETOOTH_UNSUPPORTED:
				return createBluetoothUnsupportedDialog();
			case DIALOG_GPS_INTERFERENCE:
				return createConfirmGpsInterferenceDialog();
			case DIALOG_BLUETOOTH_GPS_SERVICE_INVALID:
				return createBluetoothGpsServiceInvalidDialog();
			case DIALOG_NO_DATA:
				return createNoDataDialog();
			case DIALOG_BLUETOOTH_NO_PAIRED_DEVICES:
				return createBluetoothNoPairedDevicesDialog();
			case DIALOG_TIPS:
				return createTipsDialog();
			default:
				return createSplitMarkerSetEmptyDialog();
		}
	}

	/**
	 * This method creates the <code>Bluetooth disabled</code> dialog.
	 */
	private Dialog createBluetoothDisabledDialog() {
		Dialog dialog = new OkCancelAlertDialog(this, 
				R.string.logger_gps_connection_failure_dialog_title, 
				R.string.logger_bluetooth_disabled_dialog_text, 
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons and cancel end in cancelGps, so after the enable request the screen
				// waits for a tap to retry instead of restarting GPS by itself.
				startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
				cancelGps();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelGps();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelGps();
			}
		});
		return dialog;
	}
	
	/**
	 * This method creates the <code>Bluetooth unsupported</code> dialog.
	 */
	private Dialog createBluetoothUnsupportedDialog() {
		return new OkAlertDialog(this, 
				R.string.logger_gps_connection_failure_dialog_title, 
				R.string.logger_bluetooth_unsupported_dialog_text, null);
	}
	
	/**
	 * This method creates the <code>Bluetooth GPS add-on invalid</code> dialog.
	 */
	private Dialog createBluetoothGpsServiceInvalidDialog() {
		return new OkAlertDialog(this, 
				R.string.logger_gps_connection_failure_dialog_title, 
				R.string.bluetooth_gps_status_add_on_invalid, null);
	}
	
	/**
	 * This method creates the <code>Tips</code> dialog, showing one tip from TipsHelper.
	 */
	private Dialog createTipsDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.trackmaster_tips);
		dialog.setContentView(R.layout.tips_dialog);
		((TextView)dialog.findViewById(R.id.tips_dialog_text)).setText(TipsHelper.getInstance(this).getTip());
		dialog.findViewById(R.id.dialog_ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * This method creates the <code>No data</code> dialog.
	 */
	private Dialog createNoDataDialog() {
		return new OkAlertDialog(this, 
				R.string.session_no_data_dialog_title, 
				R.string.session_no_data_dialog_text, 
				null);
	}
	
	/**
	 * This method creates the <code>No paired bluetooth devices</code> dialog.
	 */
	private Dialog createBluetoothNoPairedDevicesDialog() {
		Dialog dialog = new OkCancelAlertDialog(this, 
				R.string.bluetooth_gps_no_paired_devices_dialog_title, 
				R.string.bluetooth_gps_no_paired_devices_dialog_text, 
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the Bluetooth settings without calling cancelGps, unlike the cancel paths
				// of this dialog.
				startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelGps();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelGps();
			}
		});
		return dialog;
	}
	
	/**
	 * This method creates the <code>GPS connection failure</code> dialog.
	 */
	private Dialog createGpsConnectionFailureDialog() {
		Multi3AlertDialog multiAlertDialog = new Multi3AlertDialog(this, 
				R.string.logger_gps_connection_failure_dialog_title, 
				R.string.logger_gps_connection_failure_dialog_text);
		multiAlertDialog.setButton1Icon(R.drawable.dialog_settings_24);
		multiAlertDialog.setButton1Text(R.string.menu_settings);
		multiAlertDialog.setButton1TextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		multiAlertDialog.setButton1Listener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent("com.quamenix.apps.mobile.android.Trackmaster.SETTINGS"));
			}
		});
		multiAlertDialog.setButton2Icon(R.drawable.dialog_gps_retry_24);
		multiAlertDialog.setButton2Text(R.string.dialog_retry);
		multiAlertDialog.setButton2TextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		multiAlertDialog.setButton2Listener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry restarts the INS and the acquiring-signal polling through startGps.
				startGps();
			}
		});
		multiAlertDialog.setButton3Icon(R.drawable.dialog_cancel_24);
		multiAlertDialog.setButton3Text(R.string.dialog_cancel);
		multiAlertDialog.setButton3Listener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelGps();
			}
		});
		multiAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelGps();
			}
		});
		return multiAlertDialog;
	}

	/**
	 * This method creates the <code>No split marker set selected</code> dialog.
	 */
	private Dialog createNoSplitMarkerSetSelectedDialog() {
		return new OkAlertDialog(this, 
				R.string.logger_no_split_marker_set_selected_dialog_title, 
				R.string.logger_no_split_marker_set_selected_dialog_text, null);
	}

	/**
	 * This method creates the <code>Split marker set is empty</code> dialog.
	 */
	private Dialog createSplitMarkerSetEmptyDialog() {
		return new OkAlertDialog(this, 
				R.string.logger_split_marker_set_empty_dialog_title, 
				R.string.logger_split_marker_set_empty_dialog_text, null);
	}

	/**
	 * This method creates the <code>GPS disabled</code> dialog 
	 * which offers to open the location source settings.
	 */
	private Dialog createGpsDisabledDialog() {
		OkCancelAlertDialog dialog = new OkCancelAlertDialog(this, 
				R.string.logger_gps_disabled_dialog_title, 
				R.string.logger_gps_disabled_dialog_text, 
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening location settings leaves GPS unstarted; when the user comes back,
				// onStart runs again and checks the provider again.
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelGps();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelGps();
			}
		});
		return dialog;
	}

	@Override
	public void onClick(View view) {
		// Nothing happens before the first fix sets lastData. When idle, the start button starts
		// logging and a tap on the logger view reveals the start controls; while running, a tap on
		// the logger view stops logging.
		if ((running == false) && (lastData != null) ) {
			if (view == startButton) {
				start();
			} else if (view == loggerView) {
				setTitle(startModeString);
				startGroupFade(View.VISIBLE, 0.0f, 1.0f);
			}
		} else if ((running == true) && (view == loggerView)) {
			stop();
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (running == false) {
			// Only cancelGps attaches this listener, so the retry applies to the tap-to-retry
			// screen; returning false leaves the event unconsumed.
			if (view == acquiringGpsSignalGroup) {
				startGps();
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// In non-pocket mode the centre key follows the same sequence as taps: reveal the
		// controls, then start, then stop. The key is reported as handled even when no inner
		// branch applies.
		if ((pocketMode == false) && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
			if ((startButton.isShown() == false) && (running == false) && (lastData != null)) {
				setTitle(startModeString);
				startGroupFade(View.VISIBLE, 0.0f, 1.0f);
			} else if ((startButton.isShown() == true) && (running == false) && (lastData != null)) {
				start();
			} else if ((startButton.isShown() == false) && (running == true)) {
				stop();
			}

			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes the activity only when idle; while logging it is ignored, and the
			// method returns false in both cases.
			if (running == false) {
				cleanup();
				finish();
			} 
		}

		return result;
	}

	/**
	 * Zeroes every static timing, speed and lap field and the interference flag, so updateUI shows
	 * a blank run; splitTimes is cleared separately in start.
	 */
	private void clearData() {
		bestLap = 0;
		topSpeed = 0;
		lastLap = 0;
		lastLapDelta = 0;
		splitTime = 0;
		splitTimeDelta = 0;
		speed = 0;
		splitSpeed = 0;
		elapsedTime = 0;
		sessionTime = 0;
		lapNo = 0;
		gpsInterference = false;
	}

	private void start() {
		// Orientation stays locked for the run and is unlocked in stop.
		lockOrientation();
		
		if (SettingsHelper.getInstance(this).getPocketMode() == Settings.PocketMode_On) {
			Toast.makeText(context, context.getResources().getString(R.string.logger_pocket_on_text), 
					Toast.LENGTH_LONG).show();
		}

		startGroupFade(View.GONE, 1.0f, 0.0f);

		clearData();
		updateUI();
		splitTimes.clear();
		lastLap = 0;
		// The set's proximity index is reset before marker detection resumes for this run.
		if (selectedMarkerSet != null) {
			selectedMarkerSet.resetMarkerProximityIndex();
		}

		// Each start mode sets running and its own gate. In split-marker mode, a missing or empty
		// marker set only shows a dialog, so running stays false while the controls remain hidden.
		Settings startMode = SettingsHelper.getInstance(this).getStartMode();
		if (startMode == Settings.StartMode_Immediate) {
			startImmediate();
		} else if (startMode == Settings.StartMode_Movement) {
			startMovement();
		} else if (startMode == Settings.StartMode_Delayed) {
			startDelayed();
		} else if (startMode == Settings.StartMode_SplitMarker) {
			if (selectedMarkerSet == null) {
				showDialog(DIALOG_NO_SPLIT_MARKER_SET_SELECTED);
			} else {
				if (selectedMarkerSet.size() == 0) {
					// The selected split marker set does not have any 
					// associated split marker points.
					showDialog(DIALOG_SPLIT_MARKER_SET_EMPTY);
				} else {
					startFirstSplitMarker();
				}
			}
		}
	}

	private void stop() {
		// Also runs when idle, as cleanup calls it: the session bookkeeping needs running, but the
		// flags, title and accelerometer are reset either way.
		unlockOrientation();
		if (running) {
			showToastOnUiThread(speechLoggingStopped);
			playAudio(speechLoggingStopped);

			// A session with no laps, or whose first lap has no point beyond its start point, is
			// deleted instead of being kept.
			if (currentSession != null) {
				// Delete the session if it contains no data
				if ((currentSession.size() == 0) || (currentSession.getFirstLap().size() < 2)) {
					currentSession.delete(db);
					showDialog(DIALOG_NO_DATA);
				} else {
					try {
						sessionAdapter.requery(db);
					} catch (Exception e) {
						// Ignore requery failures
					}

					if (gpsInterference) {
						showDialog(DIALOG_GPS_INTERFERENCE);
					}

					// Weather is written only into kept sessions, and only from a successful
					// lookup cached by onWeatherUpdate.
					if (lastWeather != null) {
						if (lastWeather.isSuccess()) {
							currentSession.setHumidity(lastWeather.getHumidity());
							currentSession.setTemp(lastWeather.getTempC());
							currentSession.setWeather(lastWeather.getWeather());
							currentSession.setWind(lastWeather.getWind());
							currentSession.update(db);
						}
					}
				}
			}
		}

		// runOnUiThread runs the title change at once on the UI thread and posts it from any other
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setTitle(startModeString);
			}
		});

		running = false;
		gpsInterference = false;
		firstSplitMarkerStart = false;
		movementStart = false;
		delayedStart = false;
		deregisterAccelSensor();
	}

	/**
	 * Writes the static values into whichever view fields exist, each null-checked because custom
	 * layouts may omit some. Deltas use a sign-specific format: a split delta of -500 shows as the
	 * negative format of 500 in green, and +500 as the positive format in red.
	 */
	private void updateUI() {
		if (splitView != null) {
			splitView.setText(FormatUtil.getTimerFormat().format(new Date(splitTime)));
		}

		if ((splitTimeDelta <= 0) && (splitDeltaView != null)) {
			splitDeltaView.setTextColor(Color.GREEN);
			splitDeltaView.setText(FormatUtil.getNegTimerFormat().format(new Date(java.lang.Math.abs(splitTimeDelta))));
		} else if (splitDeltaView != null) {
			splitDeltaView.setTextColor(colorRed);
			splitDeltaView.setText(FormatUtil.getPosTimerFormat().format(new Date(splitTimeDelta)));
		}

		if ((lastLapDelta <= 0) && (lastLapDeltaView != null)) {
			lastLapDeltaView.setTextColor(Color.GREEN);
			lastLapDeltaView.setText(FormatUtil.getNegTimerFormat().format(new Date(java.lang.Math.abs(lastLapDelta))));
		} else if (lastLapDeltaView != null) {
			lastLapDeltaView.setTextColor(colorRed);
			lastLapDeltaView.setText(FormatUtil.getPosTimerFormat().format(new Date(lastLapDelta)));
		}

		if (splitSpeedView != null) {
			// Speeds are converted to the user's units before formatting.
			splitSpeedView.setText(FormatUtil.getDigitalSpeedFormat().format(ConversionUtil.convertToSpeed(this, splitSpeed)));	
		}

		if (lastLapView != null) {
			lastLapView.setText(FormatUtil.getTimerFormat().format(new Date(lastLap)));	
		}

		if (bestLapView != null) {
			bestLapView.setText(FormatUtil.getTimerFormat().format(new Date(bestLap)));	
		}

		if (topSpeedView != null) {
			topSpeedView.setText(FormatUtil.getDigitalSpeedFormat().format(ConversionUtil.convertToSpeed(this, topSpeed)));	
		}

		if (elapsedTimeView != null) {
			elapsedTimeView.setText(FormatUtil.getTimerFormat().format(new Date(elapsedTime)));	
		}
		
		if (sessionTimeView != null) {
			sessionTimeView.setText(FormatUtil.getSessionTimerFormat().format(new Date(sessionTime)));	
		}

		if (speedView != null) {
			speedView.setText(FormatUtil.getDigitalSpeedFormat().format(ConversionUtil.convertToSpeed(this, speed)));	
		}

		if (lapNoView != null) {
			lapNoView.setText(Integer.toString(lapNo));
		}
	}

	/**
	 * Handles each point once logging is live. The point is stored first, so the marker checks see
	 * it among the lap's last two points.
	 */
	private void processData(Data data) {
		currentSession.getCurrentLap().addData(data, db);

		Data splitData;
		// A pass of the next expected marker yields a split point. In lapping mode, id 1 closes
		// the lap; without lapping, the highest id ends logging; every other id is an intermediate
		// split. Each marker pass ends with a beep.
		if ((selectedMarkerSet != null) &&
				(splitData = selectedMarkerSet.checkProximityNext(
						currentSession.getCurrentLap().getLastNData(2), splitMarkerDistance)) != null)  {
			if (lappingMode == Settings.LappingMode_On) {
				processSplitLappingModeOnData(splitData);
			} else {
				processSplitLappingModeOffData(splitData);
			}

			playBeep();
		} else if (currentSession.getCurrentLap().size() > 10) {
			if (selectedMarkerSet != null) {
				splitData = selectedMarkerSet.checkProximityFirst(
						currentSession.getCurrentLap().getLastNData(2), splitMarkerDistance);
				if ((splitData != null) && (lappingMode == Settings.LappingMode_On)) {
					splitTimeDelta = 0;
					newLap(splitData);
					twitterLapData(currentSession.getPreviousLap());
					playSplitSpeech(Constants.SPEECH_SPLIT_NEW_LAP);
				}
			}
		}

		// Top speed, current speed and lap count update for every point, marker or not.
		computeSpeed(data);
		
		// Example: with a 20-minute limit, logging stops on the first point that arrives more than
		// 1,200,000 ms after startSession.
		if (timeLimit > 0) {
			long duration = new Date().getTime() - thisStartTime;
			if (duration > timeLimit) {
				stop();
			}
		}
	}

	/**
	 * In lapping mode, split id 1 is the start and finish marker: its pass opens a new lap with a
	 * zero split delta and announces the finished lap. Any other id is stored as a split point and
	 * timed.
	 */
	private void processSplitLappingModeOnData(Data splitData) {
		if (splitData.getSplitId() == 1) {
			// For start lines
			splitTimeDelta = 0;
			newLap(splitData);
			twitterLapData(currentSession.getPreviousLap());
			playSplitSpeech(Constants.SPEECH_SPLIT_NEW_LAP);
		} else {
			// For intermediate markers only
			currentSession.getCurrentLap().addData(splitData, db);
			computeSplit(splitData);
			playSplitSpeech(Constants.SPEECH_SPLIT_NORMAL);
		}
	}

	/**
	 * Without lapping, the marker whose id equals the set size finishes the run. Stop ends logging
	 * first, then the final point trims and closes the lap, and the lap is posted and announced.
	 */
	private void processSplitLappingModeOffData(Data splitData) {
		if (splitData.getSplitId() == selectedMarkerSet.size()) {
			// Call stop so that the logging stopped message is played etc
			stop();
			lappingModeOffStop(splitData);
			twitterLapData(currentSession.getLastLap());
			playSplitSpeech(Constants.SPEECH_SPLIT_NEW_LAP);
		} else {
			// For intermediate markers only
			currentSession.getCurrentLap().addData(splitData, db);
			computeSplit(splitData);
			playSplitSpeech(Constants.SPEECH_SPLIT_NORMAL);
		}
	}

	private void lappingModeOffStop(Data splitData) {
		// Points stored after the marker crossing are dropped, so the lap ends exactly at the
		// marker point appended next. elapsedTime is set to the lap time here because UIUpdate
		// stops refreshing once running is false.
		currentSession.getCurrentLap().removeDataAfter(splitData, db);
		currentSession.getCurrentLap().addData(splitData, db);
		computeLapTimes();
		elapsedTime = currentSession.getCurrentLap().getLapTime();
		updateUI();

		try {
			sessionAdapter.requery(db);
		} catch (Exception e) {
			// Ignore requery failures
		}
	}

	private void computeSpeed(Data data) {
		// A topSpeed of zero means unset, so the first point's speed is taken even when it is
		// lower.
		if ((topSpeed < data.getSpeed()) || (topSpeed == 0)) {
			topSpeed = data.getSpeed();
		}

		lapNo = currentSession.size();
		speed = data.getSpeed();
	}

	private void computeSplit(Data splitData) {
		// Example: a last marker at 10,000 ms and this one at 42,500 gives a split time of 32,500;
		// if this split id last took 33,000, the delta is -500 and shows green.
		splitTime = splitData.getTime() - lastSplitMarkerTime;
		lastSplitMarkerTime = splitData.getTime();
		splitSpeed = splitData.getSpeed();
		splitId = splitData.getSplitId();
		// The spoken split number is the marker id minus one, while the id itself keys splitTimes.
		splitId = splitData.getSplitId()-1;

		Long prevSplitTime = splitTimes.get(splitData.getSplitId());
		if (prevSplitTime != null) {
			splitTimeDelta = splitTime - prevSplitTime.longValue();
		} else {
			splitTimeDelta = 0;
		}

		// Stores this split's duration for comparison on the next pass of the same marker.
		splitTimes.put(splitData.getSplitId(), splitTime);
	}

	private void computeLapTimes() {
		// The delta needs a previous lap, so on a session's first lap lastLapDelta keeps its
		// earlier value, zero after clearData.
		if (currentSession.size() > 1) {
			lastLapDelta = 
				currentSession.getCurrentLap().getLapTime() - currentSession.getPreviousLap().getLapTime();
		}

		lastLap = currentSession.getCurrentLap().getLapTime();
		// A bestLap of zero means no best yet, so the first completed lap becomes the best.
		if ((lastLap < bestLap) || (bestLap == 0)) {
			bestLap = lastLap;
		}

		lapNo = currentSession.size();
	}

	/**
	 * Closes the current lap at splitData and opens the next lap at the same point. The same Data
	 * object is added twice: its split id is set to -1 just before the add to the closing lap and
	 * to 1 just before the add to the new lap. Points logged past the crossing move to the new
	 * lap, and split timing restarts from the crossing time.
	 */
	private void newLap(Data splitData) {

		// Remove any data points after the split that may exist
		splitData.setSplitId(-1);
		ArrayList<Data> dataAfter = currentSession.getCurrentLap().removeDataAfter(splitData, db);

		// Set the split mark to indicate the end of this lap
		currentSession.getCurrentLap().addData(splitData, db);

		// Compute the lap times
		computeLapTimes();

		Lap newLap = currentSession.addLap(System.currentTimeMillis(), db);
		splitData.setSplitId(1);
		newLap.addData(splitData, db);
		// Copy data points after into the next lap.
		Iterator<Data> iter = dataAfter.iterator();
		while (iter.hasNext()) {
			Data dataAfterData = iter.next();
			newLap.addData(dataAfterData, db);
		}

		// Reset the start time 
		splitTime = 0;
		lastSplitMarkerTime = splitData.getTime();
	}

	private void startSession() {
		// Continuing an existing session restores its last and best lap times and lap count, and
		// rebuilds splitTimes from its last lap so the new lap's splits get deltas at once.
		long sessionId = startSessionSpinner.getSelectedItemId();

		if (sessionId != -1) {
			currentSession = Session.getSessionById(sessionId, db);
			lastLap = currentSession.getLastLap().getLapTime();
			bestLap = currentSession.getBestLapTime();
			lapNo = currentSession.size();
			// Example: a first point at 1,000 and split points at 31,000 and 62,000 store 30,000
			// for the first split id and 31,000 for the second.
			long lastSplitTime = currentSession.getLastLap().getFirstDataPoint().getTime();
			Iterator<Data> iter = currentSession.getLastLap().getSplitDataPoints().iterator();
			while (iter.hasNext()) {
				Data splitData = iter.next();
				splitTimes.put(splitData.getSplitId(), splitData.getTime() - lastSplitTime);
				lastSplitTime = splitData.getTime();
			}

			splitTimeDelta = 0;
		} else {
			// Create the appropriate application mode string to mark the
			// session's logging mode
			String appMode = "TMNOLAP";
			if (lappingMode == Settings.LappingMode_On) {
				appMode = "TMLAP";
			}
			currentSession = new Session(
					System.currentTimeMillis(), appMode);
			// Configure the session with the selected vehicle, if any
			Vehicle selectedVehicle = Vehicle.getSelectedVehicle(db);
			if (selectedVehicle != null) {
				currentSession.setVehicle(selectedVehicle);
			}
			// Configure the session with the selected setup, if any
			Setup selectedSetup = Setup.getSelectedSetup(db);
			if (selectedSetup != null) {
				currentSession.setSetup(selectedSetup);
			}
			// Now that this session object is completely configured,
			// commit it to the database.
			currentSession.insert(db);
		}

		// A fresh lap is added in both cases, so logging into an existing session starts a new lap
		// instead of extending its last one.
		currentSession.addLap(System.currentTimeMillis(), db);
		lapNo = currentSession.size();
		
		// The time limit is measured from here.
		thisStartTime = new Date().getTime();
	}

	@Override
	protected void onStop() {
		// Leaving the screen stops logging, the INS and the wake lock and closes the database;
		// onStart opens them again.
		cleanup();
		super.onStop();
	}

	private void cleanup() {
		// Order matters: stop still uses db to finish the session, so the database is closed last.
		stop();
		ins.stop();
		try {
			// Release errors, such as releasing a lock that is not held, are ignored.
			wakelock.release();
		} catch (Exception e) {
			// Ignore release failures
		}
		db.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The speech client is shut down only here, because onStart reuses it across stop and
		// start cycles.
		speechClient.shutdown();
	}

	private void startDelayed() {
		// running is set at once so GPS points keep refreshing lastData, while delayedStart keeps
		// them away from processData until DelayedStart reaches zero and opens the session.
		setCountDownIndex();
		setTitle(stopModeString);

		// Start logging GPS data
		running = true;

		countDownView.setTypeface(digiTypeface);
		handler.postDelayed(new DelayedStart(), 1000);

		delayedStart = true;
	}

	/**
	 * This method conditions the application to listen for the
	 * first split marker data.
	 */
	private void startFirstSplitMarker() {
		Toast.makeText(context, speechSplitMarkerStart, Toast.LENGTH_LONG).show();
		playAudio(speechSplitMarkerStart);

		setTitle(stopModeString);

		// Start logging GPS data
		running = true;

		// With this gate set, eventOccurred tests each new point against the first marker and
		// opens the session on the first pass.
		firstSplitMarkerStart = true;
	}

	private void startMovement() {
		// Launch a toast message indicating that movement must now
		// be detected, and then the session should start.
		Toast.makeText(context, speechMovementStart, Toast.LENGTH_LONG).show();
		playAudio(speechMovementStart);

		setTitle(stopModeString);

		// First calibrate the accelerometer to ensure 
		// the correct orientation.
		accelCalibrateIndex = 0;
		accelCalibrate = true;
		registerAccelSensor();

		// Start logging GPS data
		running = true;

		movementStart = true;
	}

	private void startImmediate() {
		// The session opens now, and the last fix is re-stamped to the current time to serve as
		// the first point and the base of the first split.
		running = true;
		startSession();
		setTitle(stopModeString);

		// UIUpdate first runs after 500 ms and then reposts itself every 250 ms while running.
		handler.postDelayed(new UIUpdate(), 500);

		long startTime = System.currentTimeMillis();
		lastData.setTime(System.currentTimeMillis());
		currentSession.getCurrentLap().addData(lastData, db);
		lastSplitMarkerTime = startTime;
	}

	private void setCountDownIndex() {
		// Each value is one more than the seconds counted because DelayedStart decrements before
		// displaying; a setting that matches none of the three keeps the previous value, initially
		// 31.
		if (SettingsHelper.getInstance(this).getDelayedStartTime() == Settings.DelayedStartTime_15SEC) {
			countDownIndex = 16;
		} else if (SettingsHelper.getInstance(this).getDelayedStartTime() == Settings.DelayedStartTime_30SEC) {
			countDownIndex = 31;
		} else if (SettingsHelper.getInstance(this).getDelayedStartTime() == Settings.DelayedStartTime_60SEC) {
			countDownIndex = 61;
		}
	}

	/**
	 * This method sets up the view to indicate that the GPS
	 * has been deactivated, and that logging can only begin
	 * if they choose to retry.
	 */
	private void cancelGps() {
		// Clearing sensorCheck ends any SensorCheck polling; the touch listener lets a tap on the
		// message call startGps again.
		sensorCheck = false;
		acquiringGpsSignalGroup.setVisibility(View.VISIBLE);
		setTitle(R.string.logger_gps_is_unavailable);
		acquiringGpsSignalMessage.setText(getResources().getString(R.string.logger_acquiring_gps_signal_tap_to_retry));
		acquiringGpsSignalGroup.setOnTouchListener(this);
	}
	
	/**
	 * This method starts the INS and shows the acquiring GPS
	 * signal message until the first data arrives.
	 */
	private void startGps() {
		// lastData is cleared so the start controls stay inactive and SensorCheck keeps polling
		// until a fresh fix arrives.
		lastData = null;
		gpsAccuracy = 100;
		gpsInterference = false;
		
		acquiringGpsSignalGroup.setVisibility(View.VISIBLE);
		setTitle(R.string.logger_gps_not_ready);
		acquiringGpsSignalMessage.setText(getResources().getString(R.string.logger_acquiring_gps_signal_message));
		// The retry listener is removed while a fix is awaited, so taps do not restart the INS
		// repeatedly.
		acquiringGpsSignalGroup.setOnTouchListener(null);
		
		ins.start();
		
		// Poll until the first data arrives
		handler.postDelayed(new SensorCheck(this), 1000);
	}
	
	private void registerAccelSensor() {
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// SENSOR_DELAY_UI sets the rate at which calibration samples and movement checks arrive.
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	private void deregisterAccelSensor() {
		sensorManager.unregisterListener(this, accelerometer);
	}

	@Override
	public void eventOccurred(INSEvent event) {
		// Every event updates the accuracy and the marker trigger distance, even before logging
		// starts.
		gpsAccuracy = event.getGpsAccuracy();
		lastINSEvent = event;
		lastINSSystemTime = System.currentTimeMillis();
		// The trigger distance becomes the larger of the accuracy and
		// SPLIT_MARKER_TRIGGER_DISTANCE, so marker checks widen when fixes are coarse.
		if (gpsAccuracy > Constants.SPLIT_MARKER_TRIGGER_DISTANCE) {
			splitMarkerDistance = gpsAccuracy;
		} else {
			splitMarkerDistance = Constants.SPLIT_MARKER_TRIGGER_DISTANCE;
		}

		// Only the first fix has to be accurate; once lastData exists, coarse fixes are accepted
		// as well.
		if ((gpsAccuracy > Constants.SPLIT_MARKER_TRIGGER_DISTANCE) && (lastData == null)) {
			// Wait for a more accurate, first reading to initialize the
			// session.
		} else {
			Data data = new Data(-1, event.getAltitude(), event.getBearing(), event.getLatitude(), event.getLongitude(), event.getSpeed(), event.getAccel(), event.getLateralAccel(), -1, event.getTime());

			if ((running == true) && (event.getGpsAccuracy() > Constants.GPS_INTERFERENCE_LEVEL)) {
				// Flag gps interference condition
				gpsInterference = true;
			}

			// Points reach processData only when every start gate is clear; during delayed and
			// movement starts they only refresh lastData.
			if ((running == true) && (firstSplitMarkerStart == false) && (movementStart == false) && (delayedStart == false)) {
				processData(data);
			} else if ((running == true) && (firstSplitMarkerStart == true)) {
				Data splitData = selectedMarkerSet.checkProximityFirst(lastData, data, splitMarkerDistance);
				if (splitData != null) {
					// On the first pass, the session opens with the marker point followed by the
					// new point, and split timing starts from the marker time.
					startSession();
					splitTimes.put(splitData.getSplitId(), splitData.getTime());
					currentSession.getCurrentLap().addData(splitData, db);
					currentSession.getCurrentLap().addData(data, db);

					splitId = splitData.getSplitId();
					splitSpeed = splitData.getSpeed();
					splitTime = 0;
					lastSplitMarkerTime = splitData.getTime();
					firstSplitMarkerStart = false;
					playSplitSpeech(Constants.SPEECH_SPLIT_START);
					handler.postDelayed(new UIUpdate(), 500);
				}
			}

			// Kept for the next marker test and for the start modes that re-stamp it as their
			// first point.
			lastData = data;
		}
	}

	@Override
	public void connectonErrorOccurred(final int error) {
		// Logging stops, lastData is cleared so starting is blocked, and the INS is stopped before
		// the code picks a dialog: 0 and 4 show the connection failure, 1 Bluetooth disabled, 3
		// Bluetooth unsupported, 5 the invalid add-on dialog, and any other code the
		// no-paired-devices dialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				lastData = null;
				stop();
				try {
					ins.stop();
					// The respective INS dialog has to be displayed on the main thread from here 
					switch (error) {
						case 0:
							showDialog(DIALOG_GPS_CONNECTION_FAILURE);
							break;
						case 1:
							showDialog(DIALOG_BLUETOOTH_DISABLED);
							break;
						case 3:
							showDialog(DIALOG_BLUETOOTH_UNSUPPORTED);
							break;
						case 4:
							showDialog(DIALOG_GPS_CONNECTION_FAILURE);
							break;
						case 5:
							showDialog(DIALOG_BLUETOOTH_GPS_SERVICE_INVALID);
							break;
						default:
							showDialog(DIALOG_BLUETOOTH_NO_PAIRED_DEVICES);
							break;
					}
				} catch (Exception e) {
					// The activity may already have been ended - do nothing
				}
			}
		});
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Do nothing
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == accelerometer) {
			// Subtracting the baseline leaves only the change from the resting reading; the
			// magnitude is the length of that difference vector.
			float xaccel = event.values[0] - xaccelInit;
			float yaccel = event.values[1] - yaccelInit;
			float zaccel = event.values[2] - zaccelInit;

			float magnitude = (float)java.lang.Math.sqrt((xaccel * xaccel) + (yaccel * yaccel) + (zaccel * zaccel));

			if (accelCalibrate) {
				processAccelCalibration(event.values[0], event.values[1], event.values[2]);
			} else {
				// Movement means a deviation above 2 m/s² from the calibrated rest while
				// movementStart is set.
				if (magnitude > 2 && movementStart) {
					startSession();
					
					// Example: if the last event carried time 500,000 and arrived 300 ms ago, the
					// start time is 500,300 before MOVEMENT_FUDGE_FACTOR is subtracted.
					long timeDiff = System.currentTimeMillis() - lastINSSystemTime;
					long startTime = lastINSEvent.getTime() + timeDiff;
					
					lastData.setTime(startTime - Constants.MOVEMENT_FUDGE_FACTOR);
					lastData.setAccel(magnitude);
					currentSession.getCurrentLap().addData(lastData, db);
					lastSplitMarkerTime = lastData.getTime();
					movementStart = false;
					handler.postDelayed(new UIUpdate(), 500);
					// Listening ends once movement opens the session; stop also deregisters the
					// sensor.
					deregisterAccelSensor();
				}
			}
		}
	}

	private void processAccelCalibration(float xaccelValue, float yaccelValue, float zaccelValue) {
		// Samples fill indices 0 to 48, and the fiftieth sample, at index 49, completes
		// calibration. After sorting, summing indices 1 to 48 drops the lowest and highest reading
		// per axis, and the remaining 48 are averaged.
		if (accelCalibrateIndex >= (accelCalibrateMax-1)) {

			accelCalibrate = false;
			xaccelInitArray[accelCalibrateIndex] = xaccelValue;
			yaccelInitArray[accelCalibrateIndex] = yaccelValue;
			zaccelInitArray[accelCalibrateIndex] = zaccelValue;

			// Sort calibration tables for the release of the first and last
			// values.
			Arrays.sort(xaccelInitArray);
			Arrays.sort(yaccelInitArray);
			Arrays.sort(zaccelInitArray);

			float xaccelSum = 0;
			float yaccelSum = 0;
			float zaccelSum = 0;

			for (int i=1; i<accelCalibrateMax-1; i++) {
				xaccelSum = xaccelSum + xaccelInitArray[i];
				yaccelSum = yaccelSum + yaccelInitArray[i];
				zaccelSum = zaccelSum + zaccelInitArray[i];
			}

			// Average the remaining calibration values.
			xaccelInit = xaccelSum / (accelCalibrateMax - 2);
			yaccelInit = yaccelSum / (accelCalibrateMax - 2);
			zaccelInit = zaccelSum / (accelCalibrateMax - 2);
		} else {
			if (accelCalibrateIndex < (accelCalibrateMax - 1)) {
				xaccelInitArray[accelCalibrateIndex] = xaccelValue;
				yaccelInitArray[accelCalibrateIndex] = yaccelValue;
				zaccelInitArray[accelCalibrateIndex] = zaccelValue;
				accelCalibrateIndex++;
			}
		}
	}

	private void playAudio(String speech) {
		// Speech and beep each sound only if onStart activated their client, which happens for at
		// most one of them.
		playSpeech(speech);
		playBeep();
	}

	private void playBeep() {
		if (beepClient.isActive()) {
			beepClient.play();
		}
	}

	/**
	 * splitSpeechType is 0 for an intermediate marker, 1 for a completed lap and 2 for the starting
	 * marker. AudioMode_Speech speaks all of them; AudioMode_SpeechLapsOnly speaks completed laps
	 * only.
	 */
	private void playSplitSpeech(int splitSpeechType) {
		if ((audioMode == Settings.AudioMode_Speech) ||
				((audioMode == Settings.AudioMode_SpeechLapsOnly) && (splitSpeechType == Constants.SPEECH_SPLIT_NEW_LAP))) {
			StringBuffer speechBuffer = null;

			if (splitSpeechType == Constants.SPEECH_SPLIT_NORMAL) { // Intermediate split marker 
				speechBuffer = new StringBuffer(speechSplit);
				speechBuffer.append(" ");
				speechBuffer.append(Long.toString(splitId));

				// Adding a pause after the split marker id
				speechBuffer.append("\n\n ");

				// Example: a split of 83,450 ms speaks 1 minute and 23.45 seconds; a seconds part
				// of exactly zero is left out.
				int minutes = (int)(splitTime / 1000)/60;
				if (minutes != 0) {
					speechBuffer.append(Integer.toString(minutes));
					speechBuffer.append(" ");
					speechBuffer.append(speechMinutes);
				}

				double seconds = (splitTime / 1000.0) % 60;
				if (seconds != 0) {
					speechBuffer.append(FormatUtil.getTwoDecimalFormat().format(seconds));
					speechBuffer.append(" ");
					speechBuffer.append(speechSeconds);
				}
			} else if (splitSpeechType == Constants.SPEECH_SPLIT_START) { // Starting split marker
				speechBuffer = new StringBuffer(speechStart);
			} else if (splitSpeechType == Constants.SPEECH_SPLIT_NEW_LAP) { // Start-finish line
				speechBuffer = new StringBuffer(speechLapTime);

				speechBuffer.append(" ");

				// Lap announcements always speak the seconds, even when zero, and leave out the
				// minutes under one minute.
				int minutes = (int)(lastLap / 1000)/60;
				if (minutes != 0) {
					speechBuffer.append(Integer.toString(minutes));
					speechBuffer.append(" ");
					speechBuffer.append(speechMinutes);
					speechBuffer.append(" ");
				}

				double seconds = (lastLap / 1000.0) % 60;
				speechBuffer.append(FormatUtil.getTwoDecimalFormat().format(seconds));
				speechBuffer.append(" ");
				speechBuffer.append(speechSeconds);
			}

			// Adding a pause after both passing an intermediate split
			// marker or a start-finish line.
			speechBuffer.append("\n\n ");

			// The message ends with the speed at the split marker.
			speechBuffer.append(FormatUtil.getDigitalSpeedFormat().format(ConversionUtil.convertToSpeed(context, splitSpeed)));
			speechBuffer.append(" ");
			speechBuffer.append(speechSpeed);

			playSpeech(speechBuffer.toString());
		}
	}

	private void playSpeech(String speech) {
		if (speechClient.isActive()) {
			speechClient.speakThread(speech);
		}
	}

	/**
	 * Builds a one-line summary of the lap from the cached labels: number, time, and average and
	 * top speed in the user's units, then hands it to the client's sendThread.
	 */
	private void twitterLapData(Lap lap) {
		// Create the lap text summary
		StringBuffer twitterBuffer = new StringBuffer(twitterLapNo);
		twitterBuffer.append(" ");
		twitterBuffer.append(lap.getLapNo());
		twitterBuffer.append(". ");
		twitterBuffer.append(twitterLapTime);
		twitterBuffer.append(" ");
		twitterBuffer.append(FormatUtil.getTimerFormat().format(new Date(lap.getLapTime())));
		twitterBuffer.append(". ");
		twitterBuffer.append(twitterAvgSpeed);
		twitterBuffer.append(" ");
		twitterBuffer.append(FormatUtil.getDigitalSpeedFormat().format(ConversionUtil.convertToSpeed(context, lap.getAverageSpeed())));
		twitterBuffer.append(" ");
		twitterBuffer.append(speedUnits);
		twitterBuffer.append(". ");
		twitterBuffer.append(twitterTopSpeed);
		twitterBuffer.append(" ");
		twitterBuffer.append(FormatUtil.getDigitalSpeedFormat().format(ConversionUtil.convertToSpeed(context, lap.getTopSpeed())));
		twitterBuffer.append(" ");
		twitterBuffer.append(speedUnits);
		twitterBuffer.append(". ");
		twitterClient.sendThread(twitterBuffer.toString());
	}

	@Override
	public void onWeatherUpdate(Weather weather) {
		// Cache the result for the session saved on stop
		if (weather.isSuccess()) {
			lastWeather = weather;
		}
	}

	private void startGroupFade(int visibility, float startAlpha, float endAlpha) {
		// One 500 ms animation is shared by the spinner and the button, and each view's visibility
		// is set right after its animation starts.
		AlphaAnimation anim = new AlphaAnimation(startAlpha, endAlpha);
		anim.setDuration(500);
		startSessionSpinner.startAnimation(anim);
		startSessionSpinner.setVisibility(visibility);
		startButton.startAnimation(anim);
		startButton.setVisibility(visibility);
	}

	/**
	 * This method creates the GPS interference dialog.
	 * 
	 * @return
	 */
	private Dialog createConfirmGpsInterferenceDialog() {
		return new OkAlertDialog(this, R.string.logger_gps_interference_dialog_title, 
				R.string.logger_gps_interference_dialog_text, null);
	}

	/**
	 * This class implements the delayed start (countdown timer).
	 */
	class DelayedStart implements Runnable {

		@Override
		public void run() {
			// Each run posts a new instance one second later, so the countdown is a chain of runs;
			// once stop clears running, the next run hides the view and the chain ends.
			if (running == false) {

				countDownView.setText("");
				countDownView.setVisibility(View.GONE);

			} else {

				countDownView.setVisibility(View.VISIBLE);

				// Pre-decrement: with countDownIndex at 16, the first run shows and speaks 15.
				String countDownIndexStr = Integer.toString(--countDownIndex);

				if (countDownIndex > 0) {
					playAudio(countDownIndexStr);
				}

				if (countDownIndex == 0) {
					playAudio(speechGo);
				}

				// Values of 6 and up use the normal colour and 5 to 1 show in red; 0 opens the
				// session, -1 only waits, and -2 clears the view, so the go text stays for about
				// two seconds.
				if (countDownIndex > 5) {
					countDownView.setText(countDownIndexStr);
					countDownView.setTextColor(countDownViewTextColor);
					handler.postDelayed(new DelayedStart(), 1000);
				} else if (countDownIndex < 6 && countDownIndex > 0) {
					// The last 5 seconds are shown in red.
					countDownView.setText(countDownIndexStr);
					countDownView.setTextColor(colorRed);
					handler.postDelayed(new DelayedStart(), 1000);
				} else if (countDownIndex == 0) {
					startSession();

					countDownView.setTypeface(origTypeface);
					countDownView.setTextColor(Color.GREEN);
					countDownView.setText(R.string.logger_delayed_start_go);
					handler.postDelayed(new UIUpdate(), 1000); // Post the UI update runnable for start

					long startTime = System.currentTimeMillis();
					// lastData is re-stamped to this moment and becomes the first point, and
					// clearing delayedStart lets eventOccurred pass later points to processData.
					lastData.setTime(startTime);
					currentSession.getCurrentLap().addData(lastData, db);
					lastSplitMarkerTime = startTime;
					delayedStart = false; // Allows GPS data through the logic gate

					handler.postDelayed(new DelayedStart(), 1000);
				} else if (countDownIndex < 0 && countDownIndex > -2) {
					handler.postDelayed(new DelayedStart(), 1000);
				} else  if (countDownIndex == -2) {
					countDownView.setText("");
					countDownView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Polls until the first GPS data has arrived, then hides the
	 * acquiring GPS signal message.
	 */
	class SensorCheck implements Runnable {

		private Activity activity;
		
		public SensorCheck(Activity activity) {
			this.activity = activity;
			// Constructing an instance re-arms sensorCheck, so each repost keeps polling until
			// cancelGps clears the flag between runs.
			sensorCheck = true;
		}
		
		@Override
		public void run() {
			// Once a fix is present, the overlay hides and the idle title returns; otherwise the
			// check repeats every second.
			if (lastData != null) {
				// There are now data points saved
				acquiringGpsSignalGroup.setVisibility(View.GONE);
				activity.setTitle(startModeString);
			} else {
				if (sensorCheck == true) {
					handler.postDelayed(new SensorCheck(activity), 1000);
				}
			}
		}
	}

	/**
	 * This class periodically refreshes the logger view while running.
	 */
	class UIUpdate implements Runnable {

		@Override
		public void run() {

			if (running) {
				try {
					// Elapsed time runs from the current lap's first point and session time from
					// the first lap's first point; any exception here is printed and the previous
					// values are kept.
					elapsedTime = System.currentTimeMillis() - 
					currentSession.getCurrentLap().getFirstDataPoint().getTime();
					sessionTime = System.currentTimeMillis() -
					currentSession.getFirstLap().getFirstDataPoint().getTime();
				} catch (Exception e) {
					e.printStackTrace();
				}

				updateUI();
				// Reposts every 250 ms while running; the chain ends on the first run after stop.
				handler.postDelayed(new UIUpdate(), 250);
			}
		}
	}
}
