/*
 * Base list activity with the same behaviour as the plain base activity. The options menu goes to
 * ActivityUtil, and the saved orientation is reapplied on each start. Dialogs and toasts are
 * posted to the UI thread with any failure swallowed. Orientation lock and unlock take effect only
 * when sensor mode is configured.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.quamenix.apps.mobile.android.Trackmaster.configuration.Settings;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.SettingsHelper;

/**
 * Base class for standard list activities
 */
public class AbstractListActivity extends ListActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu contents come from ActivityUtil; true lets the menu show.
		ActivityUtil.onCreateOptionsMenu(menu,this);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ActivityUtil.onOptionsItemSelected(item, this);
		// Always reports the item as handled, whether or not ActivityUtil acted on it.
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start so the current orientation setting is picked up after returning from
		// other screens.
		ActivityUtil.setOrientation(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Asks for garbage collection after the list is hidden.
		System.gc();
	}
	
	/**
	 * Safe to call off the UI thread; a Throwable from showDialog is caught and dropped.
	 */
	protected void showDialogOnUiThread(final int dialog) {
        runOnUiThread(new Runnable() {
        	@Override
            public void run() {
        		try {
        			AbstractListActivity.this.showDialog(dialog);
        		}
        		catch (Throwable t) {
        			// Do nothing ...
        		}
            }
        });		
	}

	/**
	 * Takes a string resource id; the catch discards any failure silently.
	 */
	protected void showToastOnUiThread(final int message) {
		final AbstractListActivity activity = this;
        runOnUiThread(new Runnable() {
        	@Override
            public void run() {
        		try {
        			Toast.makeText(activity,message,Toast.LENGTH_LONG).show();
        		}
        		catch (Throwable t) {
        			
        		}
            }
        });		
	}
	
	/**
	 * Literal-text variant of the toast helper.
	 */
	protected void showToastOnUiThread(final String message) {
		final AbstractListActivity activity = this;
        runOnUiThread(new Runnable() {
        	@Override
            public void run() {
        		try {
        			Toast.makeText(activity,message,Toast.LENGTH_LONG).show();
        		}
        		catch (Throwable t) {
        			
        		}
            }
        });		
	}

	/**
	 * Locks to whichever of portrait or landscape is current, and only in sensor mode.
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
		// Restores sensor-driven rotation, again only in sensor mode.
		if (SettingsHelper.getInstance(this).getOrientationMode() == Settings.OrientationMode_Sensor) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
	
}
