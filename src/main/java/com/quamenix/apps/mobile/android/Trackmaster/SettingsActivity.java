/*
 * Builds and runs the settings screen: one row per setting, each a spinner, with extra controls
 * for Twitter, audio test, logger layouts, time limit and Bluetooth GPS. Spinner changes are
 * written to SettingsHelper as soon as they are chosen, the time limit on each text change, and
 * the Twitter fields only in onPause. On start the activity binds to the Bluetooth GPS add-on
 * service; once connected it asks that service about Bluetooth and paired devices and updates the
 * status texts, buttons and GPS spinner. Row views are inner classes because they write shared
 * activity fields (text fields, status views, other rows) that later handlers rely on.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenix.apps.mobile.android.Trackmaster.audio.BeepClient;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.LoggerLayout;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.Settings;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.SettingsHelper;
import com.quamenix.apps.mobile.android.Trackmaster.data.BasicListAdapter;
import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.tts.SpeechClient;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ListDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelAlertDialog;
import com.quamenix.apps.mobile.android.aidl.GPSInterface.IRemoteGPSService;

import java.util.ArrayList;
import java.util.List;

import winterwell.jtwitter.Twitter;

/**
 * Doubles as the ServiceConnection for the GPS add-on, so onServiceConnected and
 * onServiceDisconnected below set and clear remoteGpsService.
 */
public class SettingsActivity extends AbstractActivity implements ServiceConnection {
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_TWITTER_PASS = 0;
	public static final int DIALOG_TWITTER_FAIL = 1;
	public static final int DIALOG_TWITTER_PROGRESS = 2;
	public static final int DIALOG_SELECT_GPS_DEVICE = 3;
	public static final int DIALOG_BLUETOOTH_NO_PAIRED_DEVICES = 4;
	public static final int DIALOG_GPS_SERVICE_ERROR = 5;
	/**
	 * Set in onCreate; inner row views and the test thread use it for resources and
	 * SettingsHelper.
	 */
	private Context context;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; calls made while it is
	 * null throw, and the catch blocks below then show a service error or rebind.
	 */
	private IRemoteGPSService remoteGpsService;
	private LinearLayout settingsLayout;
	/**
	 * Kept so the lapping-mode handler can force and lock this row's spinner.
	 */
	private SettingsRowView startModeView;
	/**
	 * Kept so the time-limit handler can enable or disable its text field.
	 */
	private TimeLimitRowView timeLimitView;
	/**
	 * These three are assigned by the TwitterSettingsRowView constructor, not here, and are read
	 * by saveAllSettings and TestTwitterThread.
	 */
	private EditText twitterUsernameField;
	private EditText twitterPasswordField;
	private EditText twitterAdditionalTextField;
	private GpsSettingsRowView gpsSettingsRowView;
	private LoggerLayoutRowView loggerLayoutView;
	/**
	 * Created in onCreateDialog and dismissed by TestTwitterThread when the test ends.
	 */
	private ProgressDialog progressDialog;
	private SpeechClient speechTTS = null;
	/**
	 * These three are assigned by the GpsSettingsRowView constructor; onStart relies on that row
	 * existing before bindToGpsService runs.
	 */
	private TextView bluetoothGpsStatus;
	private TextView bluetoothGpsDevice;
	private Button bluetoothGpsSettingButton;
	
	
	/**
	 * Rows are added in a fixed order, and each row reads its current value from SettingsHelper
	 * when it is built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		context = this;
		
		settingsLayout = (LinearLayout) findViewById(R.id.settings_layout);
		
		// The first row is made focusable, including in touch mode, so it can take focus ahead of
		// the text fields further down, which start out not focusable in touch mode.
		SettingsRowView orientionSettingsRowView = new SettingsRowView(SettingsActivity.this, SettingsHelper.getInstance(this).getOrientationMode());
		orientionSettingsRowView.setFocusable(true);
		orientionSettingsRowView.setFocusableInTouchMode(true);
		settingsLayout.addView(orientionSettingsRowView);
		// The logger layout row starts with options from its Settings value; prepareLoggerLayouts
		// replaces them in onStart.
		loggerLayoutView = new LoggerLayoutRowView(SettingsActivity.this, SettingsHelper.getInstance(context).getLoggerLayout());
		settingsLayout.addView(loggerLayoutView);
		gpsSettingsRowView = new GpsSettingsRowView(context, SettingsHelper.getInstance(context).getGpsMode());
		settingsLayout.addView(gpsSettingsRowView);
		settingsLayout.addView(new SettingsRowView(SettingsActivity.this, SettingsHelper.getInstance(this).getLappingMode()));
		startModeView = new SettingsRowView(SettingsActivity.this, SettingsHelper.getInstance(this).getStartMode());
		settingsLayout.addView(startModeView);
		settingsLayout.addView(new SettingsRowView(SettingsActivity.this, SettingsHelper.getInstance(this).getDelayedStartTime()));
		timeLimitView = new TimeLimitRowView(SettingsActivity.this, SettingsHelper.getInstance(this).getTimeLimitMode());
		settingsLayout.addView(timeLimitView);
		settingsLayout.addView(new SettingsRowView(SettingsActivity.this, SettingsHelper.getInstance(this).getPocketMode()));
		settingsLayout.addView(new AudioSettingsRowView(SettingsActivity.this, SettingsHelper.getInstance(this).getAudioMode()));
		settingsLayout.addView(new SettingsRowView(SettingsActivity.this, SettingsHelper.getInstance(this).getUnitsMode()));
		settingsLayout.addView(new SettingsRowView(SettingsActivity.this, SettingsHelper.getInstance(this).getTipsMode()));
		// Building this row assigns the three Twitter text fields, so saveAllSettings only works
		// after this line has run.
		settingsLayout.addView(new TwitterSettingsRowView(SettingsActivity.this, SettingsHelper.getInstance(this).getTwitterMode()));
	}
	
	/**
	 * Runs on every return to the screen, so both the layout list and the GPS status are refreshed
	 * each time.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		prepareLoggerLayouts();
		bindToGpsService();
	}
	
	/**
	 * Rebuilds the logger layout spinner as a default entry followed by every layout found. For
	 * example, two layouts A and B with B's package saved gives options default, A, B and
	 * selection 2. Package names are compared ignoring case; if nothing matches, the default entry
	 * (0) is chosen. With no layouts found, the spinner keeps the options set in its constructor.
	 */
	private void prepareLoggerLayouts() {
		ArrayList<LoggerLayout> loggerLayouts = ActivityUtil.findLoggerLayouts(context);		
		if (loggerLayouts.size() > 0) {
			int selected = 0;
			String selectedPackageName = SettingsHelper.getInstance(this).getLoggerLayoutPackageName();
			String defaultStr = context.getResources().getString(R.string.logger_layout_default);
			// One extra slot, because index 0 is the default entry and layout i-1 goes in slot i.
			String[] optionsStr = new String[loggerLayouts.size()+1];
			optionsStr[0] = defaultStr;
			for (int i=1; i<optionsStr.length; i++) {
				optionsStr[i] = loggerLayouts.get(i-1).getName();
				if (selectedPackageName.equalsIgnoreCase(loggerLayouts.get(i-1).getPackageName())) {
					selected = i;
				}
			}
			ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, optionsStr);
			optionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Replacing the adapter before setting the selection keeps the index valid for the new
			// options.
			loggerLayoutView.setOptionsAdapter(optionsAdapter);
			loggerLayoutView.setSpinnerSelection(selected);
		} 
	}
	
	/**
	 * Resets the button to the select label first; GpsSettingsRowView.onClick compares this text
	 * to decide between device selection and opening the store page, so the label doubles as that
	 * button's state.
	 */
	private void bindToGpsService() {
		bluetoothGpsSettingButton.setText(getResources().getString(R.string.select_bluetooth_gps_button));
		// Bind only when the add-on package is installed; its service then replies through
		// onServiceConnected.
		if (ActivityUtil.packageExists(context, "com.quamenix.apps.mobile.android.addon.bluetooth.GPS")) {
			Intent remoteGpsServiceIntent = new Intent("com.quamenix.apps.mobile.android.GPS_SERVICE");
			remoteGpsServiceIntent.setPackage("com.quamenix.apps.mobile.android.addon.bluetooth.GPS");
			// BIND_AUTO_CREATE creates the service for the binding, and startService keeps it
			// running independently of this activity's binding.
			bindService(remoteGpsServiceIntent, this, Context.BIND_AUTO_CREATE);
			startService(remoteGpsServiceIntent);
		} else {
			// Without the add-on, newer systems are offered the add-on download, while systems
			// older than ECLAIR_0_1 are told the OS is not supported and the button is disabled.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_0_1) {
				bluetoothGpsDevice.setTextColor(Color.RED);
				bluetoothGpsDevice.setText(context.getResources().getString(R.string.bluetooth_gps_device_none));
				bluetoothGpsStatus.setTextColor(Color.RED);
				bluetoothGpsStatus.setText(context.getResources().getString(R.string.bluetooth_gps_status_add_on_not_installed));
				bluetoothGpsSettingButton.setText(getResources().getString(R.string.bluetooth_gps_status_get_add_on));
				bluetoothGpsSettingButton.setEnabled(true);
				// With no add-on the GPS mode is forced to internal, and the spinner is moved to
				// position 0 and locked so it cannot be changed back.
				SettingsHelper.getInstance(context).setGpsMode(Settings.GpsMode_Internal);
				gpsSettingsRowView.spinnerValueView.setSelection(0);
				gpsSettingsRowView.spinnerValueView.setEnabled(false);
			} else {
				bluetoothGpsDevice.setTextColor(Color.RED);
				bluetoothGpsDevice.setText(context.getResources().getString(R.string.bluetooth_gps_device_none));
				bluetoothGpsStatus.setTextColor(Color.RED);
				bluetoothGpsStatus.setText(context.getResources().getString(R.string.bluetooth_gps_status_os_not_supported));
				SettingsHelper.getInstance(context).setGpsMode(Settings.GpsMode_Internal);
				gpsSettingsRowView.spinnerValueView.setSelection(0);
				gpsSettingsRowView.spinnerValueView.setEnabled(false);
				bluetoothGpsSettingButton.setEnabled(false);
			}
		
		}
	}	
	
	/**
	 * Device is queried before status; the status step also clears the stored device when none are
	 * paired.
	 */
	private void queryAllBluetooth() {
		queryBluetoothGpsDevice();
		queryBluetoothGpsService();
	}
	
	/**
	 * Shows the stored Bluetooth GPS device in green, or the "none" text in red. A stored device
	 * is forgotten first when the service reports no paired devices, so a device that was since
	 * unpaired is not shown as selected.
	 */
	private void queryBluetoothGpsDevice() {
		try {
			if (remoteGpsService.getGPSDevices().size() == 0) {
				SettingsHelper.getInstance(context).setBluetoothGps(null);
			}
			String gpsDevice = SettingsHelper.getInstance(context).getBluetoothGps();
			if (gpsDevice != null) {
				bluetoothGpsDevice.setTextColor(Color.GREEN);
				bluetoothGpsDevice.setText(gpsDevice);
			} else {
				bluetoothGpsDevice.setTextColor(Color.RED);
				bluetoothGpsDevice.setText(context.getResources().getString(R.string.bluetooth_gps_device_none));
			}
		} catch (Throwable t) {
			// Reached also when remoteGpsService is null; the status shows the service as
			// unavailable and a new bind is attempted.
			t.printStackTrace();
			bluetoothGpsStatus.setTextColor(Color.RED);
			bluetoothGpsStatus.setText(context.getResources().getString(R.string.bluetooth_gps_status_service_not_available));
			bindToGpsService();
		}
	}
	
	/**
	 * Checks in order: Bluetooth available, add-on not invalid, Bluetooth enabled; the first
	 * failing check decides the red status text. Only when all three pass are the GPS spinner and
	 * select button enabled, and the status is then green only if a device is stored.
	 */
	private void queryBluetoothGpsService() {
		try {
			if (remoteGpsService.isBluetoothAvailable()) {
				if (!remoteGpsService.isInvalid()) {
					if (remoteGpsService.isBluetoothEnabled()) {
						gpsSettingsRowView.spinnerValueView.setEnabled(true);
						bluetoothGpsSettingButton.setEnabled(true);
						// Same clearing rule as queryBluetoothGpsDevice, so status and device text
						// agree.
						if (remoteGpsService.getGPSDevices().size() == 0) {
							SettingsHelper.getInstance(context).setBluetoothGps(null);
						}
						String gpsDevice = SettingsHelper.getInstance(context).getBluetoothGps();
						if (gpsDevice != null) {
							bluetoothGpsStatus.setTextColor(Color.GREEN);
							bluetoothGpsStatus.setText(context.getResources().getString(R.string.bluetooth_gps_status_ready));
						} else {
							bluetoothGpsStatus.setTextColor(Color.RED);
							bluetoothGpsStatus.setText(context.getResources().getString(R.string.bluetooth_gps_status_device_required));
						}
					} else {
						bluetoothGpsStatus.setTextColor(Color.RED);
						bluetoothGpsStatus.setText(context.getResources().getString(R.string.bluetooth_gps_status_bluetooth_disabled));
					}
				} else {
					bluetoothGpsStatus.setTextColor(Color.RED);
					bluetoothGpsStatus.setText(context.getResources().getString(R.string.bluetooth_gps_status_add_on_invalid));			
				}
			} else {
				bluetoothGpsStatus.setTextColor(Color.RED);
				bluetoothGpsStatus.setText(context.getResources().getString(R.string.bluetooth_gps_status_bluetooth_not_available));			
			}
		} catch (Throwable t) {
			t.printStackTrace();
			bluetoothGpsStatus.setTextColor(Color.RED);
			bluetoothGpsStatus.setText(context.getResources().getString(R.string.bluetooth_gps_status_service_not_available));
			// Rebinding here lets a later onServiceConnected run the queries again.
			bindToGpsService();
		}
	}	
	
	/**
	 * Opens the device list when the service reports at least one paired device, otherwise a
	 * dialog offering the system Bluetooth settings; a failing or missing service gives the
	 * service error dialog.
	 */
	private void selectGpsDevice() {
		try {
			List<String> devices;
			devices = remoteGpsService.getGPSDevices();
			if (devices.size() > 0 ) {
				showDialog(DIALOG_SELECT_GPS_DEVICE);
			} else {
				showDialog(DIALOG_BLUETOOTH_NO_PAIRED_DEVICES);
			}			
		} catch (Throwable t) {
			t.printStackTrace();
			showDialog(DIALOG_GPS_SERVICE_ERROR);
		}
	}	
		
	
	/**
	 * Spinner rows save on selection, but the Twitter text fields are only saved here.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveAllSettings();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Exceptions are swallowed because unbinding also runs when no bind was made, such as when
		// the add-on is not installed, and the platform throws in that case.
		try {
			unbindService(this);
        } catch(Throwable e) {
        	
        }
	}
		
	/**
	 * Called once per id by the managed dialog mechanism; the dialog is then reused, which is why
	 * onPrepareDialog refreshes the device list.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TWITTER_PASS:
				dialog = createTwitterPassDialog();
				break;
			case DIALOG_TWITTER_FAIL:
			// Any id not listed falls through to the Twitter failure dialog.
			default:
				dialog = createTwitterFailDialog();
				break;
			case DIALOG_TWITTER_PROGRESS:
				String message = getResources().getString(R.string.settings_dialog_twitter_send_progress_text);
				progressDialog = ActivityUtil.createIndeterminateProgressDialog(this, R.string.settings_dialog_twitter, message);
				progressDialog.incrementProgressBy(1);			
				dialog = progressDialog;
				break;
			case DIALOG_GPS_SERVICE_ERROR:
				dialog = createGpsServiceErrorDialog();
				break;
			case DIALOG_SELECT_GPS_DEVICE:
				dialog = createSelectGpsDeviceDialog();
				break;				
			case DIALOG_BLUETOOTH_NO_PAIRED_DEVICES:
				dialog = createBluetoothNoPairedDevicesDialog();
				break;
		} 
		return dialog;
	}
	
	
	/**
	 * Shuts down the speech client that the audio test button may have created.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		try {
			if (speechTTS != null) {
				speechTTS.shutdown();
				speechTTS = null;
			}
		} catch (Exception e) { }
	}
	
	/**
	 * Stores the trimmed Twitter username, password and extra text. An exception in one call skips
	 * the ones after it and is ignored, so pausing the screen never fails here.
	 */
	public void saveAllSettings() {
		try {
			SettingsHelper.getInstance(context).setTwitterUsername(twitterUsernameField.getText().toString().trim());
			SettingsHelper.getInstance(context).setTwitterPassword(twitterPasswordField.getText().toString().trim());
			SettingsHelper.getInstance(context).setTwitterAdditionalText(twitterAdditionalTextField.getText().toString().trim());
		} catch (Exception e) { }
	}
	

	
	private Dialog createTwitterPassDialog() {
		return new OkAlertDialog(this,										
			R.string.settings_dialog_twitter, 
			R.string.settings_dialog_twitter_pass_text,
			null);
	}
	
	private Dialog createTwitterFailDialog() {
		return new OkAlertDialog(this, 
			R.string.settings_dialog_twitter, 
			R.string.settings_dialog_twitter_fail_text,
			null);
	}

	private Dialog createGpsServiceErrorDialog() {
		return new OkAlertDialog(this, 
			R.string.bluetooth_gps_service_error_dialog_title, 
			R.string.bluetooth_gps_service_error_dialog_text,
			null);
	}		
	/**
	 * Single-choice list of paired devices; its adapter is filled in onPrepareDialog, not here.
	 */
	private Dialog createSelectGpsDeviceDialog() {

		ListDialog listDialog = new ListDialog(SettingsActivity.this, 
				R.string.bluetooth_gps_select_device_dialog_title, 
				R.string.bluetooth_gps_select_device_dialog_text,
				null,ListView.CHOICE_MODE_SINGLE);
		
		listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                try {
					// The clicked position indexes a fresh device list from the service, which
					// relies on it being in the same order as the list shown by onPrepareDialog.
					String device = remoteGpsService.getGPSDevices().get(pos);
					bluetoothGpsDevice.setText(device);	
					bluetoothGpsStatus.setText(context.getResources().getString(R.string.bluetooth_gps_status_ready));	
					gpsSettingsRowView.spinnerValueView.setEnabled(true);					
					// Position 1 of the GPS spinner is selected together with storing the device,
					// and queryAllBluetooth then redraws the status from the service's answers.
					gpsSettingsRowView.spinnerValueView.setSelection(1);					
					SettingsHelper.getInstance(context).setBluetoothGps(device);
					queryAllBluetooth();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}	
		});
		return listDialog;
	}		
	
	private Dialog createBluetoothNoPairedDevicesDialog() {
		return new OkCancelAlertDialog(this, 
				R.string.bluetooth_gps_no_paired_devices_dialog_title, 
				R.string.bluetooth_gps_no_paired_devices_dialog_text,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The OK button opens the system Bluetooth settings so the user can pair a
						// device.
						startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
					}
				},null);
	}	
	
	/**
	 * Runs before every display of a dialog, so the device list reflects devices paired since the
	 * dialog was first created.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SELECT_GPS_DEVICE) {
        	try {
				List<String> devices = remoteGpsService.getGPSDevices();
	        	ListDialog listDialog = (ListDialog) dialog;
	        	listDialog.setAdapter(new BasicListAdapter(context, devices));
        	} catch (Throwable t) {
        		t.printStackTrace();
        		// A failure here replaces the selection with the service error dialog.
        		showDialog(DIALOG_GPS_SERVICE_ERROR);
        	}
        }
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// asInterface gives null for a null binder, which is reported as service unavailable
		// instead of being queried.
		remoteGpsService = IRemoteGPSService.Stub.asInterface(binder);
		if (remoteGpsService != null) {	
			queryAllBluetooth();
		} else {
			bluetoothGpsStatus.setTextColor(Color.RED);	
			bluetoothGpsStatus.setText(context.getResources().getString(R.string.bluetooth_gps_status_service_not_available));				
		}
	}	
	
	/**
	 * Clearing the reference makes later queries fail into their catch blocks, which rebind.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		remoteGpsService = null;
	}
	
	/**
	 * Sends a test status update with the entered credentials on a background thread, since the
	 * network call would block the UI. The update text is the test string, a space, then the extra
	 * text. Success shows the pass dialog; any exception shows the fail dialog. The finally block
	 * always removes the progress dialog and releases the orientation lock taken in onClick.
	 */
	class TestTwitterThread extends Thread {
		public void run() {
			try {
				String username = twitterUsernameField.getText().toString().trim();
				String password = twitterPasswordField.getText().toString().trim();
				String additionalText = twitterAdditionalTextField.getText().toString().trim();
				String testString = context.getResources().getString(R.string.test_twitter_string);
				Twitter twitter = new Twitter(username, password);
				twitter.setSource(context.getResources().getString(R.string.app_name));
				StringBuffer twitterUpdate = new StringBuffer(testString);
				twitterUpdate.append(" ");
				twitterUpdate.append(additionalText);						
				twitter.updateStatus(twitterUpdate.toString());
				showDialogOnUiThread(DIALOG_TWITTER_PASS);
			} catch (Exception e) {
				showDialogOnUiThread(DIALOG_TWITTER_FAIL);
			} finally {
				progressDialog.dismiss();			
				unlockOrientation();
			}
		}
	}
	
	/**
	 * A row with a name label on the left, a spinner on the right and info text below; selections
	 * are saved at once through onItemSelected. Subclasses add their own controls below the info
	 * text.
	 */
	class SettingsRowView extends LinearLayout implements OnItemSelectedListener {
		protected Settings setting;
		protected Spinner spinnerValueView;
		protected ArrayAdapter<String> optionsAdapter;
		
		
		public SettingsRowView(Context context, Settings setting) {
			super(context);
			this.setting = setting;
			this.setBackgroundResource(R.drawable.textfield_default_translucent);
			String name = context.getResources().getString(setting.getNameId());
			String value = context.getResources().getString(setting.getValueId());
			String infoText = context.getResources().getString(setting.getInfoId());
			
			// The current option is found by matching display strings, not Settings values. For
			// example, options Off and On with value text "On" select index 1; if no string
			// matches, index 0 is used.
			Settings[] options = this.setting.getOptions();
			String[] optionsStr = new String[options.length];
			int selected = 0;
			for (int i=0; i<options.length; i++) {
				optionsStr[i] = context.getResources().getString(options[i].getValueId());
				if (value.equals(optionsStr[i])) {
					selected = i;
				}
			}
			
			// Vertical layout: the name and spinner line first, then the info text, then anything
			// a subclass adds.
			this.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout nameValueLayout = new RelativeLayout(context);
			this.addView(nameValueLayout);
			
			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			nameParams.setMargins(1,1,1,1);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			TextView nameView = new TextView(context);
			nameView.setText(name);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			nameView.setTextColor(Color.WHITE);
			nameValueLayout.addView(nameView);
									
			RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			spinnerParams.setMargins(1,1,1,1);
			spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			spinnerValueView = new Spinner(context);
	        optionsAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, optionsStr);
	        optionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerValueView.setAdapter(optionsAdapter);
			spinnerValueView.setSelection(selected,true);
			spinnerValueView.setFocusableInTouchMode(true);
			spinnerValueView.setOnItemSelectedListener(this);
			nameValueLayout.addView(spinnerValueView, spinnerParams);
			
			// Start mode is locked while lapping is on, matching the forcing done in
			// onItemSelected.
			if (setting.getNameId() == R.string.start_mode &&
				SettingsHelper.getInstance(context).getLappingMode() == Settings.LappingMode_On) {
				spinnerValueView.setEnabled(false);
			} else {
				spinnerValueView.setEnabled(true);
			}
			
			TextView infoView = new TextView(context);
			infoView.setText(infoText);
			infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			infoView.setTextColor(Color.BLACK);
			this.addView(infoView);
		}
		

		/**
		 * Invalidating redraws the row after the spinner state changes.
		 */
		public void setSpinnerEnabled(boolean enabled) {
			spinnerValueView.setEnabled(enabled);
			this.invalidate();
		}			
		
		public void setSpinnerSelection(int selection) {
			spinnerValueView.setSelection(selection);
			this.invalidate();
		}	
		
		public ArrayAdapter<String> getOptionsAdapter() {
			return optionsAdapter;
		}


		/**
		 * Lets the logger layout list replace the options built from the Settings value.
		 */
		public void setOptionsAdapter(ArrayAdapter<String> optionsAdapter) {
			this.optionsAdapter = optionsAdapter;		
			spinnerValueView.setAdapter(this.optionsAdapter);
		}

		/**
		 * Spinner position pos indexes setting.getOptions(), the same array the option strings
		 * were built from, and the row's name id decides which SettingsHelper setter gets it.
		 */
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
			int nameId = setting.getNameId();
			if (nameId == R.string.orientation_mode) {
				// Orientation applies at once to this screen as well as being stored.
				SettingsHelper.getInstance(context).setOrientationMode(setting.getOptions()[pos]);
				ActivityUtil.setOrientation(SettingsActivity.this);
			} else if (nameId == R.string.audio_mode) {		
				SettingsHelper.getInstance(context).setAudioMode(setting.getOptions()[pos]);
			} else if (nameId == R.string.delayed_start_time) {		
				SettingsHelper.getInstance(context).setDelayedStartTime(setting.getOptions()[pos]);
			} else if (nameId == R.string.pocket_mode) {		
				SettingsHelper.getInstance(context).setPocketMode(setting.getOptions()[pos]);
			} else if (nameId == R.string.tips_mode) {		
				SettingsHelper.getInstance(context).setTipsMode(setting.getOptions()[pos]);
			} else if (nameId == R.string.units_mode) {		
				SettingsHelper.getInstance(context).setUnitsMode(setting.getOptions()[pos]);
			} else if (nameId == R.string.time_limit_mode) {		
				SettingsHelper.getInstance(context).setTimeLimitMode(setting.getOptions()[pos]);			
				// The time limit field is editable only while a time limit mode other than off is
				// set.
				if (SettingsHelper.getInstance(context).getTimeLimitMode() == Settings.TimeLimitMode_Off) {
					timeLimitView.timeLimitTextView.setEnabled(false);
				} else {
					timeLimitView.timeLimitTextView.setEnabled(true);
				}
			} else if (nameId == R.string.twitter_mode) {		
				SettingsHelper.getInstance(context).setTwitterMode(setting.getOptions()[pos]);	
				// The Twitter fields follow the Twitter mode the same way the constructor sets
				// them.
				if (setting.getOptions()[pos] == Settings.TwitterMode_On) {
					twitterUsernameField.setEnabled(true);
					twitterPasswordField.setEnabled(true);
					twitterAdditionalTextField.setEnabled(true);
				} else {
					twitterUsernameField.setEnabled(false);
					twitterPasswordField.setEnabled(false);
					twitterAdditionalTextField.setEnabled(false);
				}
			} else if (nameId == R.string.gps_mode) {
				SettingsHelper.getInstance(context).setGpsMode(setting.getOptions()[pos]);
			} else if (nameId == R.string.logger_layout) {
				
				// Position 0 is the default entry added by prepareLoggerLayouts, so layout pos-1
				// matches spinner position pos.
				if (pos == 0) {
					SettingsHelper.getInstance(context).setLoggerLayoutPackageName(Constants.LOGGER_LAYOUT_DEFAULT_PACKAGE);
				} else {
					ArrayList<LoggerLayout> loggerLayouts = ActivityUtil.findLoggerLayouts(context);
					SettingsHelper.getInstance(context).setLoggerLayoutPackageName(loggerLayouts.get(pos-1).getPackageName());
				}
				
			} else if (nameId == R.string.lapping_mode) {
				SettingsHelper.getInstance(context).setLappingMode(setting.getOptions()[pos]);
				// Turning lapping on forces the split-marker start mode, warns with a toast, moves
				// the start-mode spinner to position 3 and locks it; turning it off only unlocks
				// it.
				if (setting.getOptions()[pos] == Settings.LappingMode_On) {
					SettingsHelper.getInstance(context).setStartMode(Settings.StartMode_SplitMarker);
					Toast.makeText(context, getResources().getString(R.string.start_mode_split_marker_warning), Toast.LENGTH_LONG).show();
					startModeView.setSpinnerSelection(3);
					startModeView.setSpinnerEnabled(false);
				} else {
					startModeView.setSpinnerEnabled(true);
				}				
			} else {
				// Reached for any row not named above, which among the rows built in onCreate is
				// the start-mode row; with lapping on, split marker is stored whatever was picked.
				if (SettingsHelper.getInstance(context).getLappingMode() == Settings.LappingMode_On) {
					SettingsHelper.getInstance(context).setStartMode(Settings.StartMode_SplitMarker);
				} else {
					SettingsHelper.getInstance(context).setStartMode(setting.getOptions()[pos]);
				}
			}	
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// No action required
		}
	}
	
	/**
	 * Adds the Twitter username, password and extra text fields and a test button under the
	 * Twitter mode row.
	 */
	class TwitterSettingsRowView extends SettingsRowView implements OnClickListener, OnTouchListener {
		
		public TwitterSettingsRowView(Context context, Settings setting) {
			super(context, setting);
			
			String usernameDefault = context.getResources().getString(R.string.twitter_username_default);
			String passwordDefault = context.getResources().getString(R.string.twitter_password_default);						
			String additionalTextDefault = context.getResources().getString(R.string.twitter_additional_text_default);
			// Values are read straight from the preferences under the keys used here, falling back
			// to the default strings.
			String username = SettingsHelper.getInstance(context).getPreferences().getString("twitterUsername", usernameDefault);
			String password = SettingsHelper.getInstance(context).getPreferences().getString("twitterPassword", passwordDefault);
			String additionalText = SettingsHelper.getInstance(context).getPreferences().getString("twitterAdditionalText", additionalTextDefault);
			
			LinearLayout twitterCredentialsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.twitter_credentials_layout, null);			
			
			twitterUsernameField = (EditText) twitterCredentialsLayout.findViewById(R.id.twitter_username_edit);
			twitterUsernameField.setText(username);
			// Fields start not focusable in touch mode so they do not grab focus when the screen
			// opens; onTouch makes a field focusable on its first touch.
			twitterUsernameField.setFocusableInTouchMode(false);
			twitterUsernameField.setOnTouchListener(this);
			twitterPasswordField= (EditText) twitterCredentialsLayout.findViewById(R.id.twitter_password_edit);
			twitterPasswordField.setText(password);
			twitterPasswordField.setFocusableInTouchMode(false);
			twitterPasswordField.setOnTouchListener(this);			
			twitterAdditionalTextField = (EditText) twitterCredentialsLayout.findViewById(R.id.twitter_additional_text_edit);
			twitterAdditionalTextField.setFocusableInTouchMode(false);
			twitterAdditionalTextField.setOnTouchListener(this);			
			Button twitterTestButton = (Button) twitterCredentialsLayout.findViewById(R.id.test_twitter_button);
			twitterTestButton.setOnClickListener(this);
			
			if (additionalText != null) {
				twitterAdditionalTextField.setText(additionalText);
			}
			
			// Fields are editable only while Twitter mode is on.
			if (SettingsHelper.getInstance(context).getTwitterMode() == Settings.TwitterMode_On) {
				twitterUsernameField.setEnabled(true);
				twitterPasswordField.setEnabled(true);
				twitterAdditionalTextField.setEnabled(true);
			} else {
				twitterUsernameField.setEnabled(false);
				twitterPasswordField.setEnabled(false);
				twitterAdditionalTextField.setEnabled(false);
			}
			
			this.addView(twitterCredentialsLayout);
		}

		
		/**
		 * Returning false leaves the touch to the field's own handling, so the same touch can
		 * focus it and place the cursor.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			v.setFocusableInTouchMode(true);
			return false;
		}


		/**
		 * Orientation is locked before the progress dialog and test thread start, so the screen is
		 * not rotated while the test runs; the thread unlocks it when done.
		 */
		@Override
		public void onClick(View arg0) {
			lockOrientation();
			showDialog(DIALOG_TWITTER_PROGRESS);
			new TestTwitterThread().start();
		}
	}

	/**
	 * Adds a button under the audio row that plays a sample in the currently stored audio mode.
	 */
	class AudioSettingsRowView extends SettingsRowView implements OnClickListener {
		/**
		 * Set from the constructor argument and used in place of the activity's field of the same
		 * name.
		 */
		private Context context;
		
		public AudioSettingsRowView(Context context, Settings setting) {
			super(context, setting);
			this.context = context;
			String testAudio = context.getResources().getString(R.string.test_audio_button);
			Button audioTestButton = new Button(context);
			audioTestButton.setText(testAudio);
			audioTestButton.setOnClickListener(this);

			LinearLayout buttonWrapper = new LinearLayout(context);
			buttonWrapper.setGravity(Gravity.CENTER_HORIZONTAL);
			buttonWrapper.addView(audioTestButton,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			this.addView(buttonWrapper);
		}


		/**
		 * Beep mode plays a beep; both speech modes speak the mode's own display text; any other
		 * mode does nothing.
		 */
		@Override
		public void onClick(View arg0) {
			Settings audioMode = SettingsHelper.getInstance(context).getAudioMode();
			if (audioMode == Settings.AudioMode_Beep) {
				BeepClient.getInstance(context).play();
			} else if (audioMode == Settings.AudioMode_Speech || audioMode == Settings.AudioMode_SpeechLapsOnly) {
				// The speech client is created on first use and kept in the activity field so
				// finalize can shut it down.
				if (speechTTS == null) {
					speechTTS = SpeechClient.getInstance(context);
				}				
				speechTTS.speak(context.getResources().getString(audioMode.getValueId()));
			}
		}				
	}
	
	/**
	 * Adds a button that opens a store search page, and saves layout choices by package name.
	 */
	class LoggerLayoutRowView extends SettingsRowView implements OnClickListener {
		
		
		public LoggerLayoutRowView(Context context, Settings setting) {
			super(context, setting);
			String findMore = context.getResources().getString(R.string.logger_layout_find_more_button);
			Button findMoreButton = new Button(context);
			findMoreButton.setText(findMore);
			findMoreButton.setOnClickListener(this);

			LinearLayout buttonWrapper = new LinearLayout(context);
			buttonWrapper.setGravity(Gravity.CENTER_HORIZONTAL);
			buttonWrapper.addView(findMoreButton,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			this.addView(buttonWrapper);
		}

		@Override
		public void onClick(View arg0) {
			startActivity(new Intent (Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pub:\"Quamenix\"")));
		}
		
		/**
		 * Replaces the base handler. Position 0 stores the default package; other positions index
		 * a fresh layout list at pos-1, which assumes it is in the same order as when the spinner
		 * was built. An index that no longer exists is caught and logged, leaving the saved
		 * package unchanged.
		 */
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
			if (pos == 0) {
				SettingsHelper.getInstance(context).setLoggerLayoutPackageName(Constants.LOGGER_LAYOUT_DEFAULT_PACKAGE);
			} else {
				ArrayList<LoggerLayout> loggerLayouts = ActivityUtil.findLoggerLayouts(context);
				try {
					SettingsHelper.getInstance(context).setLoggerLayoutPackageName(loggerLayouts.get(pos-1).getPackageName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
			
		}			
	}
	

	
	/**
	 * Adds the Bluetooth GPS status, device and select button under the GPS mode row.
	 */
	class GpsSettingsRowView extends SettingsRowView implements OnClickListener  {
		
		
		public GpsSettingsRowView(Context context, Settings setting) {
			super(context, setting);
			// These views are stored in activity fields that bindToGpsService and the service
			// queries update later.
			LinearLayout bluetoothGpsSettingsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.bluetooth_gps_settings_layout, null);			
			bluetoothGpsStatus = (TextView) bluetoothGpsSettingsLayout.findViewById(R.id.bluetooth_gps_status_edit);
			bluetoothGpsDevice = (TextView) bluetoothGpsSettingsLayout.findViewById(R.id.bluetooth_gps_device_edit);
			bluetoothGpsSettingButton = (Button) bluetoothGpsSettingsLayout.findViewById(R.id.select_bluetooth_gps_button);
			bluetoothGpsSettingButton.setOnClickListener(this);
			this.addView(bluetoothGpsSettingsLayout);
		}	
		
		@Override
		public void onClick(View view) {
			// The button text tells the two states apart: the select label opens device selection,
			// any other label (the get-add-on text) opens the store page.
			if (bluetoothGpsSettingButton.getText().equals(getResources().getString(R.string.select_bluetooth_gps_button))) {
				selectGpsDevice();
			} else {
				startActivity(new Intent (Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pub:\"Quamenix\"")));
			}
		}			
	}	
	
	/**
	 * Adds a minutes field under the time limit row, saving the number on every text change.
	 */
	class TimeLimitRowView extends SettingsRowView implements TextWatcher, OnTouchListener {
		EditText timeLimitTextView;
		
		public TimeLimitRowView(Context context, Settings setting) {
			super(context, setting);
			LinearLayout timeLimitLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.time_limit_mode_settings_layout, null);			
			timeLimitTextView = (EditText) timeLimitLayout.findViewById(R.id.time_limit_mode_settings_time_edit);

			// The field starts with the stored time limit in minutes.
			timeLimitTextView.setText(Integer.toString(SettingsHelper.getInstance(context).getTimeLimitModeTime()));
			timeLimitTextView.addTextChangedListener(this);
			// Same focus handling as the Twitter fields: focusable only after the first touch.
			timeLimitTextView.setFocusableInTouchMode(false);
			timeLimitTextView.setOnTouchListener(this);
			TextView timeLimitUnitsLabel = (TextView) timeLimitLayout.findViewById(R.id.time_limit_mode_settings_time_units_label);		
			timeLimitUnitsLabel.setText(ConversionUtil.getTimeUnitsMins(context));
			
			if (SettingsHelper.getInstance(context).getTimeLimitMode() == Settings.TimeLimitMode_Off) {
				timeLimitTextView.setEnabled(false);
			} else {
				timeLimitTextView.setEnabled(true);
			}
			this.addView(timeLimitLayout);	
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			v.setFocusableInTouchMode(true);
			return false;
		}		

		
		@Override
		public void afterTextChanged(Editable editText) {
		}

		@Override
		public void beforeTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
		}

		/**
		 * Each change is parsed and stored at once; text that does not parse, including empty
		 * text, is ignored and the last stored number stays. Deleting "15" one character at a time
		 * stores 1, then keeps 1 when the field becomes empty.
		 */
		@Override
		public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
			try {
				SettingsHelper.getInstance(context).setTimeLimitModeTime(Integer.parseInt(text.toString().trim()));
			} catch (Exception e) {	}
		}						
	}		
	
	
	
}
