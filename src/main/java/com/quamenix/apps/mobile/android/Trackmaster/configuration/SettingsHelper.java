/*
 * Holds the app's current choice for each setting as a Settings constant, plus a few free-form
 * values, and keeps them in step with the private "appSettings" preferences file. The single
 * instance loads everything once on construction, using each field's initializer as the fallback
 * when a key is missing. Each setter assigns the field and then commits the new value, mostly the
 * constant's name, so getters only read memory. The logger layout constant is held in memory only.
 */
package com.quamenix.apps.mobile.android.Trackmaster.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.quamenix.apps.mobile.android.Trackmaster.Constants;
import com.quamenix.apps.mobile.android.Trackmaster.R;

import java.util.Locale;

public final class SettingsHelper
{
	private static SettingsHelper settingsHelper = null;

	/**
	 * Field initializers double as the defaults used when the preferences file lacks a key, so
	 * changing one changes what a first run starts with.
	 */
	private Settings orientationMode = Settings.OrientationMode_Sensor;

	private Settings startMode = Settings.StartMode_Delayed;

	private Settings audioMode = Settings.AudioMode_Speech;

	private Settings tipsMode = Settings.TipsMode_On;

	private Settings unitsMode = Settings.UnitsMode_Metric;

	private Settings delayedStartTime = Settings.DelayedStartTime_15SEC;

	private Settings lappingMode = Settings.LappingMode_Off;

	private Settings twitterMode = Settings.TwitterMode_Off;

	private Settings loggerLayout = Settings.LoggerLayout_Default;
	
	private Settings gpsMode = Settings.GpsMode_Internal;

	private String loggerLayoutPackageName = null;
	
	private Settings pocketMode = Settings.PocketMode_Off;

	private Settings timeLimitMode = Settings.TimeLimitMode_Off;

	/**
	 * Default time limit; the constructor's getInt call repeats the literal 30 as its own fallback
	 * instead of reading this field.
	 */
	private int timeLimitModeTime = 30;

	private SharedPreferences appSettings = null;

	/**
	 * Not assigned anywhere in this class, so isDemo returns the false it starts with.
	 */
	private boolean demo = false;
	
	private String twitterUsername;

	private String twitterPassword;

	private String twitterAdditionalText;
	
	private String bluetoothGps;
	

	protected SettingsHelper(Context context)
	{
		appSettings = context.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
		
		/* On a US or UK locale default the units mode to English. */
		if (Locale.getDefault().getDisplayCountry().equals(Locale.US.getDisplayCountry()) ||
			Locale.getDefault().getDisplayCountry().equals(Locale.UK.getDisplayCountry())) 
		{
			unitsMode = Settings.UnitsMode_English;
		}

		// Each stored string becomes a constant again through valueOf, which throws
		// IllegalArgumentException unless the text is an exact constant name; a saved value whose
		// constant was later renamed therefore makes construction fail.
		this.orientationMode = Settings.valueOf(appSettings.getString("orientationMode", orientationMode.toString()));
		this.startMode = Settings.valueOf(appSettings.getString("startMode", startMode.toString()));
		this.audioMode = Settings.valueOf(appSettings.getString("audioMode", audioMode.toString()));
		this.tipsMode = Settings.valueOf(appSettings.getString("tipsMode", tipsMode.toString()));
		// This read comes after the locale check, so English units only serve as the fallback; a
		// stored unitsMode still wins.
		this.unitsMode = Settings.valueOf(appSettings.getString("unitsMode", unitsMode.toString()));
		this.delayedStartTime = Settings.valueOf(appSettings.getString("delayedStartTime", delayedStartTime.toString()));
		this.lappingMode = Settings.valueOf(appSettings.getString("lappingMode", lappingMode.toString()));
		this.twitterMode = Settings.valueOf(appSettings.getString("twitterMode", twitterMode.toString()));
		// The package name is kept as a plain string, defaulting to
		// Constants.LOGGER_LAYOUT_DEFAULT_PACKAGE, and is never turned into a constant.
		this.loggerLayoutPackageName = appSettings.getString("loggerLayoutPackageName", Constants.LOGGER_LAYOUT_DEFAULT_PACKAGE);
		this.pocketMode = Settings.valueOf(appSettings.getString("pocketMode", pocketMode.toString()));
		this.gpsMode = Settings.valueOf(appSettings.getString("gpsMode", gpsMode.toString()));
		this.timeLimitMode = Settings.valueOf(appSettings.getString("timeLimitMode", timeLimitMode.toString()));
		this.timeLimitModeTime = appSettings.getInt("timeLimitModeTime", 30);
		this.twitterUsername = appSettings.getString("twitterUsername", context.getResources().getString(R.string.twitter_username_default));
		this.twitterPassword = appSettings.getString("twitterPassword", context.getResources().getString(R.string.twitter_password_default));
		this.twitterAdditionalText = appSettings.getString("twitterAdditionalText", context.getResources().getString(R.string.twitter_additional_text_default));
		// With no saved device, the Bluetooth GPS value stays null until setBluetoothGps is
		// called.
		this.bluetoothGps = appSettings.getString("bluetoothGps", null);
	}

	/**
	 * Only the first call's context is used; later calls return the same instance, so the values
	 * loaded then stay cached for the life of the process.
	 */
	public static SettingsHelper getInstance(Context context)
	{
		if (settingsHelper == null) {
			settingsHelper = new SettingsHelper(context);
		}

		return settingsHelper;
	}
	
	public boolean isDemo()
	{
		return demo;
	}
	
	public Settings getOrientationMode()
	{
		return orientationMode;
	}

	public void setOrientationMode(Settings orientationMode)
	{
		this.orientationMode = orientationMode;

		// The stored text is the constant's name, which the default enum toString returns, so the
		// constructor's valueOf can read it back.
		update("orientationMode", orientationMode.toString());
	}
	
	public Settings getGpsMode()
	{
		return gpsMode;
	}

	public void setGpsMode(Settings mode)
	{
		this.gpsMode = mode;

		update("gpsMode", mode.toString());
	}
	
	public String getBluetoothGps()
	{
		return bluetoothGps;
	}

	public void setBluetoothGps(String gps)
	{
		this.bluetoothGps = gps;

		// Storing null removes the key, and since the constructor's fallback is also null, a
		// cleared device reads back as null.
		update("bluetoothGps", gps);
	}

	public Settings getLoggerLayout()
	{
		return loggerLayout;
	}

	/**
	 * Only the field changes here; no key is written, so a new process starts again with
	 * LoggerLayout_Default.
	 */
	public void setLoggerLayout(Settings loggerLayout)
	{
		this.loggerLayout = loggerLayout;
	}

	public String getLoggerLayoutPackageName()
	{
		return loggerLayoutPackageName;
	}

	public void setLoggerLayoutPackageName(String loggerLayoutPackageName)
	{
		this.loggerLayoutPackageName = loggerLayoutPackageName;
		update("loggerLayoutPackageName", loggerLayoutPackageName);
	}
	
	public Settings getLappingMode()
	{
		return lappingMode;
	}

	public void setLappingMode(Settings lappingMode)
	{
		this.lappingMode = lappingMode;
		update("lappingMode", lappingMode.toString());
	}
	

	public Settings getTwitterMode()
	{
		return twitterMode;
	}

	public void setTwitterMode(Settings twitterMode)
	{
		this.twitterMode = twitterMode;
		update("twitterMode", twitterMode.toString());
	}

	public Settings getPocketMode()
	{
		return pocketMode;
	}

	public void setPocketMode(Settings pocketMode)
	{
		this.pocketMode = pocketMode;
		update("pocketMode", pocketMode.toString());
	}

	public Settings getStartMode()
	{
		return startMode;
	}

	public void setStartMode(Settings startMode)
	{
		this.startMode = startMode;
		update("startMode", startMode.toString());
	}

	public Settings getAudioMode()
	{
		return audioMode;
	}

	public void setAudioMode(Settings audioMode)
	{
		this.audioMode = audioMode;
		update("audioMode", audioMode.toString());
	}

	public Settings getTipsMode()
	{
		return tipsMode;
	}

	public void setTipsMode(Settings tipsMode)
	{
		this.tipsMode = tipsMode;
		update("tipsMode", tipsMode.toString());
	}

	public Settings getUnitsMode()
	{
		return unitsMode;
	}

	public void setUnitsMode(Settings unitsMode)
	{
		this.unitsMode = unitsMode;
		update("unitsMode", unitsMode.toString());
	}

	public Settings getTimeLimitMode()
	{
		return timeLimitMode;
	}

	public void setTimeLimitMode(Settings timeLimitMode)
	{
		this.timeLimitMode = timeLimitMode;
		update("timeLimitMode", timeLimitMode.toString());
	}
	
	public int getTimeLimitModeTime()
	{
		return timeLimitModeTime;
	}

	public void setTimeLimitModeTime(int timeLimitModeTime)
	{
		this.timeLimitModeTime = timeLimitModeTime;
		// Goes through the int overload of update, which matches the getInt read in the
		// constructor.
		update("timeLimitModeTime", timeLimitModeTime);
	}

	public Settings getDelayedStartTime()
	{
		return delayedStartTime;
	}

	public void setDelayedStartTime(Settings delayedStartTime)
	{
		this.delayedStartTime = delayedStartTime;
		update("delayedStartTime", delayedStartTime.toString());
	}
	public String getTwitterUsername()
	{
		return twitterUsername;
	}

	public void setTwitterUsername(String twitterUsername)
	{
		this.twitterUsername = twitterUsername;

		update("twitterUsername", twitterUsername);
	}

	public String getTwitterPassword()
	{
		return twitterPassword;
	}

	public void setTwitterPassword(String twitterPassword)
	{
		this.twitterPassword = twitterPassword;

		update("twitterPassword", twitterPassword);
	}

	public String getTwitterAdditionalText()
	{
		return twitterAdditionalText;
	}

	public void setTwitterAdditionalText(String twitterAdditionalText)
	{
		this.twitterAdditionalText = twitterAdditionalText;

		update("twitterAdditionalText", twitterAdditionalText);
	}
	
	/**
	 * commit blocks until the write finishes, so each setter call costs one synchronous write to
	 * storage.
	 */
	private void update(String name, String value)
	{
		SharedPreferences.Editor editor = appSettings.edit();
		editor.putString(name, value);
		editor.commit();
	}

	private void update(String name, int value)
	{
		SharedPreferences.Editor editor = appSettings.edit();
		editor.putInt(name, value);
		editor.commit();
	}

	/**
	 * Returns the live preferences object; values written through it reach the file but not this
	 * object's cached fields until a new instance is built.
	 */
	public SharedPreferences getPreferences()
	{
		return appSettings;
	}
	
}
