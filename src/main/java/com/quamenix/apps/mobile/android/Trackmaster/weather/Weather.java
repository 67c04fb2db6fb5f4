/*
 * Result of one weather request. The four-argument constructor marks success. The empty
 * constructor leaves success false, every string null and tempC at 0.
 */
package com.quamenix.apps.mobile.android.Trackmaster.weather;

/**
 * Current conditions at a place: the weather text, the temperature in °C, the humidity and the
 * wind. A failed request gives a Weather with isSuccess() false and no values.
 */
public class Weather {

	private boolean success;
	private String weather;
	private int tempC;
	private String humidity;
	private String wind;

	/**
	 * Used for every failure. Because tempC then reads as 0, a caller must check isSuccess()
	 * before trusting any value.
	 */
	public Weather() {
	}

	public Weather(String weather, int tempC, String humidity, String wind) {
		this.success = true;
		this.weather = weather;
		this.tempC = tempC;
		this.humidity = humidity;
		this.wind = wind;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getWeather() {
		return weather;
	}

	public int getTempC() {
		return tempC;
	}

	public String getHumidity() {
		return humidity;
	}

	public String getWind() {
		return wind;
	}

}
