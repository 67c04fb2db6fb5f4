// Stand-in for the weather server that WeatherGetter calls (an outside web service that can't be
// had here). A small HTTP server on loopback: it answers GET ?weather=,,,{latE6},{lonE6} with the
// current conditions of the nearest station in its data file (stations.csv beside this file).
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class WeatherServer {

	/** The data file, relative to the project directory. */
	public static final File STATIONS = new File("stubs/weatherserver/stations.csv");

	private final List<String[]> stations = new ArrayList<String[]>();
	private final HttpServer server;

	/** Loads the stations and starts serving on 127.0.0.1 at a free port. */
	public WeatherServer(File stationsFile) throws IOException {
		for (String line : Files.readAllLines(stationsFile.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				stations.add(line.split(","));
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/ig/api", this::answer);
		server.start();
	}

	/** The address to give WeatherGetter (system property trackmaster.weather.url). */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ig/api";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String[] place = query == null || !query.startsWith("weather=") ? new String[0] : query.substring(8).split(",");
		int status = 400;
		String body = "<xml_api_reply><weather><problem_cause data=\"\"/></weather></xml_api_reply>";
		if (place.length == 5) {
			String[] station = nearest(Long.parseLong(place[3]) / 1E6, Long.parseLong(place[4]) / 1E6);
			status = 200;
			body = "<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather>"
					+ "<forecast_information><city data=\"" + station[0] + "\"/></forecast_information>"
					+ "<current_conditions><condition data=\"" + station[3] + "\"/><temp_c data=\"" + station[4]
					+ "\"/><humidity data=\"" + station[5] + "\"/><wind_condition data=\"" + station[6]
					+ "\"/></current_conditions></weather></xml_api_reply>";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The station with the least great-circle distance to the place. */
	private String[] nearest(double lat, double lon) {
		String[] best = null;
		double bestDist = Double.MAX_VALUE;
		for (String[] station : stations) {
			double la1 = Math.toRadians(lat), la2 = Math.toRadians(Double.parseDouble(station[1]));
			double dLon = Math.toRadians(Double.parseDouble(station[2]) - lon);
			double d = Math.acos(Math.min(1, Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dLon)));
			if (d < bestDist) {
				bestDist = d;
				best = station;
			}
		}
		return best;
	}
}
