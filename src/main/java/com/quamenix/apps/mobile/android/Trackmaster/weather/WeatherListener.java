/*
 * Callback for weather results, which runs off the UI thread, so an implementation that touches
 * views must post back itself.
 */
package com.quamenix.apps.mobile.android.Trackmaster.weather;

/**
 * Told of each result of WeatherGetter.retrieveWeather, on WeatherGetter's own thread.
 */
public interface WeatherListener {

	public void onWeatherUpdate(Weather weather);

}
