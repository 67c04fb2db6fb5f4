/*
 * Each retrieveWeather call starts a new thread that runs fetch and hands the single resulting
 * Weather to every listener. fetch builds the request address, opens the connection with
 * ten-second timeouts, parses the XML reply and reads each field through value. Any failure
 * becomes an unsuccessful Weather instead of an exception: a timeout, a parse error or a
 * non-numeric temperature. Listeners therefore get exactly one call per request.
 */
package com.quamenix.apps.mobile.android.Trackmaster.weather;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches the current conditions for a place over HTTP, off the UI thread, and tells the
 * listeners. The request is GET {url}?weather=,,,{latitude E6},{longitude E6}; the answer is
 * &lt;current_conditions&gt; with &lt;condition&gt;, &lt;temp_c&gt;, &lt;humidity&gt; and
 * &lt;wind_condition&gt; elements, each holding its value in a data attribute. The server address
 * is the setting "trackmaster.weather.url" (a system property).
 */
public class WeatherGetter {

	public static final String URL_SETTING = "trackmaster.weather.url";
	public static final String DEFAULT_URL = "http://www.google.com/ig/api";

	/**
	 * This list has no synchronisation, so add listeners before calling retrieveWeather, because
	 * the worker thread copies it.
	 */
	private ArrayList<WeatherListener> weatherListeners = new ArrayList<WeatherListener>();

	public void addWeatherListener(WeatherListener weatherListener) {
		weatherListeners.add(weatherListener);
	}

	public void retrieveWeather(final double latitude, final double longitude) {
		new Thread() {
			public void run() {
				Weather weather = fetch(latitude, longitude);
				// Iterates over a copy, so a listener added during delivery does not disturb this
				// loop.
				for (WeatherListener listener : new ArrayList<WeatherListener>(weatherListeners)) {
					listener.onWeatherUpdate(weather);
				}
			}
		}.start();
	}

	private Weather fetch(double latitude, double longitude) {
		HttpURLConnection connection = null;
		try {
			// Coordinates are sent as rounded integer millionths of a degree: latitude 51.5 and
			// longitude -0.12 give ",,,51500000,-120000".
			URL url = new URL(System.getProperty(URL_SETTING, DEFAULT_URL) + "?weather=,,,"
					+ Math.round(latitude * 1E6) + "," + Math.round(longitude * 1E6));
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			in.close();
			Element current = (Element) document.getElementsByTagName("current_conditions").item(0);
			if (current == null) {
				return new Weather();
			}
			return new Weather(value(current, "condition"),
					Integer.parseInt(value(current, "temp_c")),
					value(current, "humidity"),
					value(current, "wind_condition"));
		} catch (Exception e) {
			e.printStackTrace();
			return new Weather();
		} finally {
			// Runs on success and on failure alike; the connection is still null when the address
			// itself could not be built.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Returns the data attribute of the first descendant with that tag, or null when the tag is
	 * absent. A missing temp_c therefore makes parseInt throw, and the whole result fails.
	 */
	private static String value(Element parent, String tag) {
		Element element = (Element) parent.getElementsByTagName(tag).item(0);
		return element == null ? null : element.getAttribute("data");
	}

}
