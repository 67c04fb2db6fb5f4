/*
 * Converts between metric values (meters, m/s, kilograms, Celsius, pascals) and display units, and
 * returns the matching unit labels from string resources. Most methods read the units mode through
 * SettingsHelper on every call. The convertFrom speed, weight and distance methods take the mode
 * as an argument instead. Temperature ignores the units mode and follows the default locale, using
 * Fahrenheit when the display country matches the US.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.Context;

import com.quamenix.apps.mobile.android.Trackmaster.R;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.Settings;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.SettingsHelper;

import java.util.Locale;

public final class ConversionUtil {

	/**
	 * Returns Fahrenheit when the default locale's display country matches that of Locale.US;
	 * otherwise returns the Celsius input unchanged.
	 */
	public static int convertToTemp(int tempCelsius) {
		Locale locale = Locale.getDefault();
        String country = locale.getDisplayCountry();        
        if (country.equals(Locale.US.getDisplayCountry())) {        	
        	// Rounded, so 21 °C gives 69.8 and returns 70, which converts back to 21.
        	return Math.round(tempCelsius * 9.f / 5.f + 32.f);
        }
        
        return tempCelsius;
	}
	
	public static float convertToWeight(Context context, float kilograms) {		
		Settings unitsMode = SettingsHelper.getInstance(context).getUnitsMode();
		// Pounds in English mode: 10 kg gives 22.05.
		if (unitsMode == Settings.UnitsMode_English) {
			return kilograms * 2.2046225f;
		} else {
			return kilograms;
		}
	}
	
	public static float convertToPressure( Context context, int tempCelsius, float altitudeMeters) {        
		// Uses the standard-atmosphere barometric formula with a 0.0065 K/m lapse rate and the
		// given temperature in kelvin. At altitude 0 the ratio is 1 and pascal is 101325.
		float ratio = 1.f - (0.0065f * altitudeMeters)/(tempCelsius + 273.15f);
		float pascal = 101325 * (float)Math.pow(ratio, 5.257);
        
		Settings unitsMode = SettingsHelper.getInstance(context).getUnitsMode();
		// English mode gives psi, so 101325 Pa becomes about 14.70. Metric mode gives kPa, here
		// 101.325.
		if (unitsMode == Settings.UnitsMode_English) {
			return pascal * 0.00014503773f;
		} else {
			return pascal / 1000.f;
		}
	}
	
	/**
	 * The inverse of convertToTemp for the given locale. For example, 70 becomes 21.1 and is
	 * rounded to 21.
	 */
	public static int convertFromTemp(int fahrenheit, Locale locale) {
		String country = locale.getDisplayCountry();
		if (country.equals(Locale.US.getDisplayCountry())) {
			return Math.round((fahrenheit - 32) * 5.f / 9.f);
		}
		
		return fahrenheit;
	}

	/**
	 * Decides by comparing system to the units_temperature_us string rather than checking the
	 * locale; any other string returns the input unchanged.
	 */
	public static int convertFromTemp(Context context, int fahrenheit, String system) {
		String english = context.getResources().getString(R.string.units_temperature_us);
		if (system.equals(english)) {
			return Math.round((fahrenheit - 32) * 5.f / 9.f);
		}
		
		return fahrenheit;
	}
	
	public static float convertFromPressure( Context context, float pressure, String system) {
		String english = context.getResources().getString(R.string.units_pressure_english);
		// Only input labelled with the English pressure string is converted, and only when the
		// units mode is metric: 30 psi becomes 206.85 kPa. Everything else passes through
		// unchanged.
		if (system.equals(english)) {
			Settings unitsMode = SettingsHelper.getInstance(context).getUnitsMode();
			if (unitsMode == Settings.UnitsMode_English) {
				return pressure;
			} else {
				return pressure * 6.8950000f;
			}			
		} else {
			return pressure;
		}
	}

	// m/s -> mph (english) OR km/h (metric)
	public static float convertToSpeed(Context context, float metersPerSecond) {	
		// For example, 10 m/s gives 22.37 mph or 36 km/h.
		Settings unitsMode = SettingsHelper.getInstance(context).getUnitsMode();
		if (unitsMode == Settings.UnitsMode_English) {
			return metersPerSecond * 2.2369363f;
		} else {
			return metersPerSecond * 3.6f;
		}
	}
		
	public static float convertToDistanceLarge(Context context, float meters) {		
		Settings unitsMode = SettingsHelper.getInstance(context).getUnitsMode();
		// 1000 m gives 0.621 miles in English mode or 1 km in metric.
		if (unitsMode == Settings.UnitsMode_English) {
			return meters * 0.0006213712f;
		} else {
			return meters / 1000.f;
		}
	}
	
	public static float convertToDistanceSmall(Context context, float meters) {
		Settings unitsMode = SettingsHelper.getInstance(context).getUnitsMode();
		// Feet in English mode: 100 m gives 328.08 ft.
		if (unitsMode == Settings.UnitsMode_English) {
			return meters * 3.28084f;
		} else {
			return meters;
		}
	}
	
	// mph (english) OR km/h (metric) -> m/s
	public static float convertFromSpeed(Context context, float speed, Settings mode) {	
		// Uses the passed mode, not the saved setting: 60 mph gives 26.82 m/s, and 36 km/h gives
		// 10 m/s.
		if (mode == Settings.UnitsMode_English) {
			return speed * 0.44704f;
		} else {
			return speed * (1.0f / 3.6f);
		}
	}
	
	public static float convertFromWeight(Context context, float pounds, Settings mode) {
		if (mode == Settings.UnitsMode_English) {
			// 10 lb gives 4.536 kg; metric input is returned as it is.
			return pounds * 0.45359236f;
		} else {
			return pounds;
		}
	}
	
	public static float convertFromDistanceLarge(Context context, float milesOrKms, Settings mode) {
		if (mode == Settings.UnitsMode_English) {
			// 1 mile gives 1609.344 m, and 1 km gives 1000 m.
			return milesOrKms * 1609.344f;
		} else {
			return milesOrKms * 1000.0f;
		}
	}
	
	public static float convertFromDistanceSmall(Context context, float feetOrMeters, Settings mode) {
		if (mode == Settings.UnitsMode_English) {
			// 100 ft gives 30.48 m; metric input is returned as it is.
			return feetOrMeters * 0.3048f;
		} else {
			return feetOrMeters;
		}
	}
	
	/**
	 * Each unit-label getter reads the units mode again, so the label follows the setting at the
	 * time of the call.
	 */
	public static String getSpeedUnits(Context context) {
		if (SettingsHelper.getInstance(context).getUnitsMode() == Settings.UnitsMode_English) {
			return context.getResources().getString(R.string.units_speed_english); 
		} else {
			return context.getResources().getString(R.string.units_speed_metric); 
		}		
	}

	public static String getWeightUnits(Context context) {
		if (SettingsHelper.getInstance(context).getUnitsMode() == Settings.UnitsMode_English) {
			return context.getResources().getString(R.string.units_weight_english); 
		} else {
			return context.getResources().getString(R.string.units_weight_metric); 
		}
	}

	/**
	 * Spoken counterpart of getSpeedUnits, taken from separate speech string resources.
	 */
	public static String getSpeechSpeedUnits(Context context) {
		if (SettingsHelper.getInstance(context).getUnitsMode() == Settings.UnitsMode_English) {
			return context.getResources().getString(R.string.speech_units_speed_english); 
		} else {
			return context.getResources().getString(R.string.speech_units_speed_metric); 
		}		
	}

	public static String getPressureUnits(Context context) {
		if (SettingsHelper.getInstance(context).getUnitsMode() == Settings.UnitsMode_English) {
			return context.getResources().getString(R.string.units_pressure_english); 
		} else {
			return context.getResources().getString(R.string.units_pressure_metric); 
		}		
	}

	/**
	 * Time labels do not depend on the units mode.
	 */
	public static String getTimeUnitsMins(Context context) {
		return context.getResources().getString(R.string.units_time_mins); 
	}

	public static String getTimeUnitsSecs(Context context) {
		return context.getResources().getString(R.string.units_time_secs); 
	}

	public static String getSpeechTimeMinutesUnits(Context context) {
		return context.getResources().getString(R.string.speech_units_time_minutes); 
	}

	public static String getSpeechTimeSecondsUnits(Context context) {
		return context.getResources().getString(R.string.speech_units_time_seconds); 
	}

	public static String getDistanceSmallUnits(Context context) {
		if (SettingsHelper.getInstance(context).getUnitsMode() == Settings.UnitsMode_English) {
			return context.getResources().getString(R.string.units_distance_small_english); 
		} else {
			return context.getResources().getString(R.string.units_distance_small_metric); 
		}
	}

	/**
	 * Uses the same locale test as convertToTemp, so the label matches the converted value
	 * whatever the units mode is.
	 */
	public static String getTemperatureUnits(Context context) {
		Locale locale = Locale.getDefault();
		String country = locale.getDisplayCountry();		
		if (country.equals(Locale.US.getDisplayCountry())) {		
			return context.getResources().getString(R.string.units_temperature_us); 
		} else {
			return context.getResources().getString(R.string.units_temperature_world);
		}		
	}

	public static String getSpeechDistanceSmallUnits(Context context) {
		if (SettingsHelper.getInstance(context).getUnitsMode() == Settings.UnitsMode_English) {
			return context.getResources().getString(R.string.speech_units_distance_small_english); 
		} else {
			return context.getResources().getString(R.string.speech_units_distance_small_metric); 
		}		
	}

	/**
	 * Large distance labels go with convertToDistanceLarge, and small ones with
	 * convertToDistanceSmall.
	 */
	public static String getDistanceLargeUnits(Context context) {
		if (SettingsHelper.getInstance(context).getUnitsMode() == Settings.UnitsMode_English) {
			return context.getResources().getString(R.string.units_distance_large_english);
		} else {
			return context.getResources().getString(R.string.units_distance_large_metric);
		}		
	}

	public static String getSpeechDistanceLargeUnits(Context context) {
		if (SettingsHelper.getInstance(context).getUnitsMode() == Settings.UnitsMode_English) {
			return context.getResources().getString(R.string.speech_units_distance_large_english); 
		} else {
			return context.getResources().getString(R.string.speech_units_distance_large_metric); 
		}		
	}
}
