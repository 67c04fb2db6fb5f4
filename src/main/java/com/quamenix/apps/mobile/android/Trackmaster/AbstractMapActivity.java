/*
 * Base map activity built on the Google Maps MapActivity. Like the other base classes, it sends
 * the options menu to ActivityUtil and reapplies the orientation setting on start. Its helpers
 * post dialogs and long toasts to the UI thread and drop any failure. It also supplies the
 * isRouteDisplayed answer that MapActivity requires. Orientation lock and unlock apply only in
 * sensor mode.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.maps.MapActivity;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.Settings;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.SettingsHelper;

/**
 * Base class for map activities
 */
public class AbstractMapActivity extends MapActivity {
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// ActivityUtil builds the menu; returning true shows it.
		ActivityUtil.onCreateOptionsMenu(menu,this);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ActivityUtil.onOptionsItemSelected(item, this);
		// Returns true unconditionally, so the selection never falls through to the framework.
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reapplied at every start so a changed orientation setting is honoured on return.
		ActivityUtil.setOrientation(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Requests garbage collection once the map is hidden.
		System.gc();
	}
	
	protected boolean isRouteDisplayed() {
		// Reports to the maps library that no route is shown.
		return false;
	}

	/**
	 * Lets worker threads open a dialog; exceptions thrown while showing it are ignored.
	 */
	protected void showDialogOnUiThread(final int dialog) {
        runOnUiThread(new Runnable() {
        	@Override
            public void run() {
        		try {
        			AbstractMapActivity.this.showDialog(dialog);
        		}
        		catch (Throwable t) {
        			// Do nothing ...
        		}
            }
        });		
	}

	/**
	 * Shows a string resource as a long toast on the UI thread, ignoring failures.
	 */
	protected void showToastOnUiThread(final int message) {
		final AbstractMapActivity activity = this;
        runOnUiThread(new Runnable() {
        	@Override
            public void run() {
        		try {
        			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        		}
        		catch (Throwable t) {
        			// Do nothing ...
        		}
            }
        });		
	}
	
	/**
	 * Literal-text counterpart of the resource toast helper.
	 */
	protected void showToastOnUiThread(final String message) {
		final AbstractMapActivity activity = this;
        runOnUiThread(new Runnable() {
        	@Override
            public void run() {
        		try {
        			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        		}
        		catch (Throwable t) {
        			// Do nothing ...
        		}
            }
        });		
	}
	
	/**
	 * In sensor mode, fixes the screen to its current portrait or landscape state; otherwise
	 * nothing changes.
	 */
	protected void lockOrientation() {
		if (SettingsHelper.getInstance(this).getOrientationMode() == Settings.OrientationMode_Sensor && getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (SettingsHelper.getInstance(this).getOrientationMode() == Settings.OrientationMode_Sensor && getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}		
	}
	
	protected void unlockOrientation() {
		// Returns to sensor rotation only when sensor mode is configured.
		if (SettingsHelper.getInstance(this).getOrientationMode() == Settings.OrientationMode_Sensor) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
	
}
