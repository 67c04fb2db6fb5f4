/*
 * Enumerates every choice a setting can take. Each constant pairs a string resource for the
 * setting's title, one for this option's label and one for the setting's explanation. Constants
 * that share a title id form one setting, and getOptions uses that id to return the sibling
 * constants to choose from. SettingsHelper persists these constants by name, so renaming one
 * changes which stored values still parse.
 */
package com.quamenix.apps.mobile.android.Trackmaster.configuration;

import com.quamenix.apps.mobile.android.Trackmaster.R;

public enum Settings
{
	/*
	 *  Name                  Value                          Info
	 */
	OrientationMode_Vertical(R.string.orientation_mode, R.string.orientation_mode_vertical, R.string.orientation_mode_info),
	OrientationMode_Horizontal(R.string.orientation_mode, R.string.orientation_mode_horizontal, R.string.orientation_mode_info),
	OrientationMode_Sensor(R.string.orientation_mode, R.string.orientation_mode_sensor, R.string.orientation_mode_info),
	
	AudioMode_Speech(R.string.audio_mode, R.string.audio_mode_speech, R.string.audio_mode_info),
	AudioMode_SpeechLapsOnly(R.string.audio_mode, R.string.audio_mode_speech_laps_only, R.string.audio_mode_info),
	AudioMode_Beep(R.string.audio_mode, R.string.audio_mode_beep, R.string.audio_mode_info),
	AudioMode_Off(R.string.audio_mode, R.string.audio_mode_off, R.string.audio_mode_info),

	StartMode_Delayed(R.string.start_mode, R.string.start_mode_delayed, R.string.start_mode_info),
	StartMode_Immediate(R.string.start_mode, R.string.start_mode_immediate, R.string.start_mode_info),
	StartMode_SplitMarker(R.string.start_mode, R.string.start_mode_split_marker, R.string.start_mode_info),
	StartMode_Movement(R.string.start_mode, R.string.start_mode_movement, R.string.start_mode_info),
	
	TipsMode_On(R.string.tips_mode, R.string.tips_mode_on, R.string.tips_mode_info),
	TipsMode_Off(R.string.tips_mode, R.string.tips_mode_off, R.string.tips_mode_info),

	GpsMode_Internal(R.string.gps_mode, R.string.gps_mode_internal, R.string.gps_mode_info),
	GpsMode_Bluetooth(R.string.gps_mode, R.string.gps_mode_bluetooth, R.string.gps_mode_info),

	UnitsMode_Metric(R.string.units_mode, R.string.units_mode_metric, R.string.units_mode_info), 
	UnitsMode_English(R.string.units_mode, R.string.units_mode_english, R.string.units_mode_info), 

	DelayedStartTime_15SEC(R.string.delayed_start_time, R.string.delayed_start_time_15sec, R.string.delayed_start_time_info), 
	DelayedStartTime_30SEC(R.string.delayed_start_time, R.string.delayed_start_time_30sec, R.string.delayed_start_time_info), 
	DelayedStartTime_60SEC(R.string.delayed_start_time, R.string.delayed_start_time_60sec, R.string.delayed_start_time_info),

	LappingMode_On(R.string.lapping_mode, R.string.lapping_mode_on, R.string.lapping_mode_info), 
	LappingMode_Off(R.string.lapping_mode, R.string.lapping_mode_off, R.string.lapping_mode_info),

	TwitterMode_On(R.string.twitter_mode, R.string.twitter_mode_on, R.string.twitter_mode_info), 
	TwitterMode_Off(R.string.twitter_mode, R.string.twitter_mode_off, R.string.twitter_mode_info),

	PocketMode_On(R.string.pocket_mode, R.string.pocket_mode_on, R.string.pocket_mode_info), 
	PocketMode_Off(R.string.pocket_mode, R.string.pocket_mode_off, R.string.pocket_mode_info), 

	TimeLimitMode_On(R.string.time_limit_mode, R.string.time_limit_mode_on, R.string.time_limit_mode_info), 
	TimeLimitMode_Off(R.string.time_limit_mode, R.string.time_limit_mode_off, R.string.time_limit_mode_info),

	LoggerLayout_Default(R.string.logger_layout, R.string.logger_layout_default, R.string.logger_layout_info); 
	

	/**
	 * Title resource id: the key that groups constants into one setting and that getOptions
	 * branches on.
	 */
	private int nameId;
	/**
	 * Resource id of the label for this particular option.
	 */
	private int valueId;
	/**
	 * Resource id of the setting's explanatory text; it is the same for all constants of one
	 * setting.
	 */
	private int infoId;

	/**
	 * Each constant stores its three ids once, when the enum is initialised; the getters only
	 * return them.
	 */
	Settings(int nameId, int valueId, int infoId)
	{
		this.nameId = nameId;
		this.valueId = valueId;
		this.infoId = infoId;
	}

	public int getNameId()
	{
		return nameId;
	}

	public int getValueId()
	{
		return valueId;
	}

	public int getInfoId()
	{
		return infoId;
	}

	/**
	 * Builds a new array of the constants that share this constant's title id, so callers can
	 * change it without affecting later calls; for example, AudioMode_Beep.getOptions() yields the
	 * four AudioMode constants.
	 */
	public Settings[] getOptions()
	{
		Settings[] options;

		if (nameId == R.string.orientation_mode)
		{
			options = new Settings[] {
			  	OrientationMode_Vertical,
			  	OrientationMode_Horizontal,
			  	OrientationMode_Sensor
			};
		}
		else if (nameId == R.string.audio_mode)
		{
			options = new Settings[] {
			  	AudioMode_Speech,
			  	AudioMode_SpeechLapsOnly,
			  	AudioMode_Beep,
			  	AudioMode_Off 
			};
		}
		else if (nameId == R.string.gps_mode)
		{
			options = new Settings[] {
			  	GpsMode_Internal,
			  	GpsMode_Bluetooth 
			};
		}
		else if (nameId == R.string.logger_layout)
		{
			// A setting with a single option still gets a one-element array.
			options = new Settings[] {
			  	LoggerLayout_Default 
			};
		}
		else if (nameId == R.string.tips_mode)
		{
			options = new Settings[] {
			  	TipsMode_On,
			  	TipsMode_Off 
			};
		}
		else if (nameId == R.string.time_limit_mode)
		{
			options = new Settings[] {
			  	TimeLimitMode_On,
			  	TimeLimitMode_Off 
			};
		}
		else if (nameId == R.string.pocket_mode)
		{
			options = new Settings[] {
			  	PocketMode_On,
			  	PocketMode_Off 
			};
		}
		else if (nameId == R.string.lapping_mode)
		{
			options = new Settings[] {
			  	LappingMode_On,
			  	LappingMode_Off 
			};
		}
		else if (nameId == R.string.twitter_mode)
		{
			options = new Settings[] {
			  	TwitterMode_On,
			  	TwitterMode_Off 
			};
		}
		else if (nameId == R.string.units_mode)
		{
			options = new Settings[] {
			  	UnitsMode_Metric,
			  	UnitsMode_English 
			};
		}
		else if (nameId == R.string.delayed_start_time)
		{
			// Delayed start times are offered shortest first, in the same order as they are
			// declared.
			options = new Settings[] {
			  	DelayedStartTime_15SEC, 
			  	DelayedStartTime_30SEC, 
			  	DelayedStartTime_60SEC
			};
		}
		else
		{
			// Any title id not matched above lands here, which in practice means the start mode
			// constants. Their options come back in the order Immediate, Movement, Delayed,
			// SplitMarker, not in declaration order.
			options = new Settings[] { 
				StartMode_Immediate, 
				StartMode_Movement, 
				StartMode_Delayed, 
				StartMode_SplitMarker, 
			};
		}

		return options;
	}

}
