/*
 * Writes TrackMaster data as a KML 2.2 XML document into an output stream, either a whole session
 * or a set of split markers. Each public export builds its own XmlSerializer, opens the kml and
 * Document elements, writes a custom DataType tag, and then nests Folders and Placemarks through
 * small private helpers that share that serializer. Session export first declares line and icon
 * Style elements, then writes a session folder that holds an optional setup folder and one folder
 * per lap; placemarks point at those styles by "#id". The start and end helpers must be called in
 * matching pairs, so each element is closed in reverse order of opening. A ProgressListener is
 * advanced per data point or marker and polled for cancellation; after a cancel the open folders
 * and the document are still closed.
 */
package com.quamenix.apps.mobile.android.Trackmaster.kml;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import com.quamenix.apps.mobile.android.Trackmaster.Constants;
import com.quamenix.apps.mobile.android.Trackmaster.R;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.ProfileHelper;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.Settings;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.SettingsHelper;
import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Data;
import com.quamenix.apps.mobile.android.Trackmaster.data.DataLabelUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.Setup;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarker;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ProgressListener;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

/**
 * Central class for exporting TrackMaster data to KML 2.2 format.
 */
public final class KmlExportUtil
{
	// SIMPLE DATE FORMATTER
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	
	// CONSTANTS
	private static final float ACCEL_THRESHOLD = 0.025492905F;
	/**
	 * Acceleration band used by writeAccelPath. A reading at or below BRAKE_THRESHOLD counts as
	 * braking and one at or above ACCEL_THRESHOLD counts as accelerating. The two values mirror
	 * each other around zero, and anything strictly between them belongs to no highlighted run.
	 */
	private static final float BRAKE_THRESHOLD = -0.025492905F;
	
	/**
	 * Exports the specified {@link Session} to the specified {@link OutputStream}
	 * 
	 * @param context Program {@link Context}
	 * @param session {@link Session} to export
	 * @param outputStream {@link OutputStream} to export KML to
	 * @param progressListener {@link ProgressListener}
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public static void exportSession(Context context, Session session, OutputStream outputStream, ProgressListener progressListener) throws IllegalArgumentException, IllegalStateException, IOException {
		// GET WRITER
		final XmlSerializer S_WRITER = Xml.newSerializer();
		// The serializer encodes UTF-8 straight into the caller's stream and nothing here closes
		// that stream, so closing it stays with the caller.
		S_WRITER.setOutput(outputStream, "UTF-8");
		
		// START KML DOCUMENT
		S_WRITER.startDocument(null, true);
		// writeStartKml must come right after startDocument and before any other element, since
		// every later tag nests inside kml/Document; writeEndKml at the end closes both in reverse
		// order.
		writeStartKml(S_WRITER);
		
		// WRITE TRACK MASTER DATA TYPE
		writeDataType(S_WRITER, Constants.KML_DATA_TYPE_SESSION);
		
		// ADD MISC STYLES
		writeLineStyle(S_WRITER, "lineAccel", "7D00FF00", 10);
		// KML reads these 8-digit hex colors in alpha, blue, green, red order, so the first two
		// digits set opacity. Both highlight styles have width 10, while the full-lap line below
		// uses width 2.
		writeLineStyle(S_WRITER, "lineBrake", "7D0000FF", 10);
		// These three ids must match the "#lineAccel", "#lineBrake" and "#lineNormal" strings
		// hard-coded in writeAccelPath.
		writeLineStyle(S_WRITER, "lineNormal", "FFFFFFFF", 2);
		// Arguments are id, image URL, hotSpot x and y as fractions of the image, and scale.
		// pathDot is anchored at its centre (0.5, 0.5) and drawn at a quarter size for each sample
		// point.
		writeCustomIcon(S_WRITER, "pathDot", "http://www.company.example/files/pathDot.png", 0.5f, 0.5f, 0.25f);
		// A hotSpot of (0.5, 0.0) anchors the bottom centre of the image on the coordinate. The
		// start and end flags are drawn at double scale.
		writeCustomIcon(S_WRITER, "startFlag", "http://www.company.example/files/startFlag.png", 0.5f, 0.0f, 2.0f);
		writeCustomIcon(S_WRITER, "endFlag", "http://www.company.example/files/endFlag.png", 0.5f, 0.0f, 2.0f);
		// The splitMarker id and the five setup ids are referenced by string literal from writeLap
		// and writeSetup, so renaming an id here means changing those literals too.
		writeCustomIcon(S_WRITER, "splitMarker", "http://www.company.example/files/splitMarker.png", 0.5f, 0.0f, 1.0f);
		writeCustomIcon(S_WRITER, "setupGeneral", "http://www.company.example/files/setup_general.png", 0.5f, 0.0f, 1.0f);
		writeCustomIcon(S_WRITER, "setupBrakes", "http://www.company.example/files/setup_brakes.png", 0.5f, 0.0f, 1.0f);
		writeCustomIcon(S_WRITER, "setupSuspension", "http://www.company.example/files/setup_suspension.png", 0.5f, 0.0f, 1.0f);
		writeCustomIcon(S_WRITER, "setupEngine", "http://www.company.example/files/setup_engine.png", 0.5f, 0.0f, 1.0f);
		writeCustomIcon(S_WRITER, "setupTires", "http://www.company.example/files/setup_tires.png", 0.5f, 0.0f, 1.0f);
		
		// CACHE SOME OF THE DATA
		int dataCount = session.getDataCount();
		
		// WRITE SESSION INFO
		StringBuffer sessionDescription = new StringBuffer("<div><p>");
		// The session description is HTML built as plain text. writeStartFolder wraps it in CDATA,
		// so the tags and every appended value (names, notes, website) go into the output as they
		// are.
		sessionDescription.append(context.getResources().getString(R.string.trackmaster_session_label));
		sessionDescription.append("</p>");
		sessionDescription.append("<p>");
		// The session time is a millisecond epoch value, shown with the app's short date format.
		sessionDescription.append(FormatUtil.getShortDateFormat().format(new Date(session.getTime())));
		sessionDescription.append("</p>");
		
		sessionDescription.append("<p>");
		sessionDescription.append(context.getResources().getString(R.string.weather_label));
		sessionDescription.append(": ");
		// nullCheck turns a missing weather, wind or humidity value into "--". Without it,
		// StringBuffer.append would write the text "null".
		sessionDescription.append(nullCheck(session.getWeather()));
		sessionDescription.append("</p>");
		
		sessionDescription.append("<p>");
		sessionDescription.append(context.getResources().getString(R.string.wind_label));
		sessionDescription.append(": ");
		sessionDescription.append(nullCheck(session.getWind()));
		sessionDescription.append("</p>");
		
		sessionDescription.append("<p>");
		sessionDescription.append(context.getResources().getString(R.string.humidity_label));
		sessionDescription.append(": ");
		sessionDescription.append(nullCheck(session.getHumidity()));
		sessionDescription.append("</p>");
		
		sessionDescription.append("<p>");
		sessionDescription.append(context.getResources().getString(R.string.temperature_label));
		sessionDescription.append(": ");
		// The temperature is converted through ConversionUtil and followed by the unit label for
		// the current context.
		sessionDescription.append( ConversionUtil.convertToTemp(session.getTemp()) + " " + ConversionUtil.getTemperatureUnits(context) );
		sessionDescription.append("</p>");
		
		sessionDescription.append("<p>");
		sessionDescription.append(context.getResources().getString(R.string.pressure_label));
		sessionDescription.append(": ");
		// Pressure is derived from the session temperature and the altitude of the first data
		// point of the session's last lap, then shown with one decimal and the configured pressure
		// unit.
		sessionDescription.append( FormatUtil.getOneDecimalFormat().format(ConversionUtil.convertToPressure(context, session.getTemp(), (float)session.getLastLap().getFirstDataPoint().getAltitude())) + " " + ConversionUtil.getPressureUnits(context) );
		sessionDescription.append("</p>");
		
		sessionDescription.append("<p>");
		// This notes paragraph is written for every session; a null value becomes "--".
		sessionDescription.append(nullCheck(session.getNotes()));
		sessionDescription.append("</p>");
		
		try {
			// Opening the profile picture's content stream and closing it right away only tests
			// that the URI resolves and can be read. Any exception skips the image paragraph, so
			// an unset or unreadable picture is simply left out.
			context.getContentResolver().openInputStream(Uri.parse(ProfileHelper.getInstance(context).getProfilePic())).close();
			sessionDescription.append("<p>");
			// The image is referenced by the relative name profilePic.jpg, not by the content URI,
			// so it resolves against wherever the KML file is viewed from.
			sessionDescription.append("<img src=\"profilePic.jpg\"/>");
			sessionDescription.append("</p>");
		} catch(Exception e) {
			//an exception is thrown if the stream doesn't exist.
		}
		
		sessionDescription.append("<p>");
		sessionDescription.append(ProfileHelper.getInstance(context).getName());
		sessionDescription.append("</p>");
		
		sessionDescription.append("<p>");
		sessionDescription.append(nullCheck(ProfileHelper.getInstance(context).getTrackCred()));
		sessionDescription.append("</p>");
		
		// The website paragraph appears only when the value is non-null and has non-whitespace
		// content. The same string serves as both the link target and the link text.
		if (ProfileHelper.getInstance(context).getWebSite() != null && ProfileHelper.getInstance(context).getWebSite().trim().length() > 0) {
			sessionDescription.append("<p><a href=\"");
			sessionDescription.append(ProfileHelper.getInstance(context).getWebSite());
			sessionDescription.append("\">");
			sessionDescription.append(ProfileHelper.getInstance(context).getWebSite());
			sessionDescription.append("</a></p>");
		}
		
		// The vehicle name, its weight in the configured units, its picture and its notes are
		// written only when the session has a vehicle.
		if (session.getVehicle() != null) {
			sessionDescription.append("<p>");
			sessionDescription.append(session.getVehicle().getVehicle());
			sessionDescription.append("</p>");
			
			sessionDescription.append("<p>");
			sessionDescription.append( FormatUtil.getOneDecimalFormat().format(ConversionUtil.convertToWeight(context, session.getVehicle().getWeight())) + " " + ConversionUtil.getWeightUnits(context) );
			sessionDescription.append("</p>");
			
			try {
				// This is the same probe as for the profile picture: a readable vehicle URI adds a
				// relative vehiclePic.jpg image, and any failure omits it.
				context.getContentResolver().openInputStream(Uri.parse(session.getVehicle().getVehicleUri())).close();
				sessionDescription.append("<p>");
				sessionDescription.append("<img src=\"vehiclePic.jpg\"/>");
				sessionDescription.append("</p>");
			} catch(Exception e) {
				//an exception is thrown if the stream doesn't exist.
			}
			
			sessionDescription.append("<p>");
			sessionDescription.append(nullCheck(session.getVehicle().getNotes()));
			sessionDescription.append("</p>");
		}
		
		sessionDescription.append("<p><a href=\"http://www.company.example\">&copy; Example Company</a></p></div>");
		
		// The session folder opens expanded (open=1) and carries a header icon. The custom tags
		// written next (DataCount, TimeStamp, SessionType, Units, Locale) and the styleUrl all sit
		// inside this Folder element.
		writeStartFolder(S_WRITER, session.getName(), sessionDescription.toString(), "http://www.company.example/files/trackmaster_32.png", true);
		// dataCount is the session-wide total, read before the description was built.
		writeDataCount(S_WRITER, dataCount);
		writeTimeStamp(S_WRITER, session.getTime());
		writeSessionType(S_WRITER, session.getType());
		// Units holds the toString of the current units-mode Settings value.
		writeUnits(S_WRITER, SettingsHelper.getInstance(context).getUnitsMode());
		writeLocale(S_WRITER);
		writeStyleUrl(S_WRITER, "session");
		
		// The setup folder is written before the laps, and only if the session has a setup.
		if (session.getSetup() != null) {
			writeSetup(S_WRITER, context, session.getSetup(), progressListener);
		}
		
		// WRITE LAPS
		for (Lap currentLap : session) {
			// writeLap also polls cancellation per data point, and this check after each lap stops
			// further laps. The break still falls through to writeEndFolder and writeEndKml, so
			// the document stays well formed.
			writeLap(S_WRITER, context, currentLap, progressListener);
			if (progressListener.isCancelled()) {
				break;
			}
		}
		
		writeEndFolder(S_WRITER);
		
		// FINISH
		writeEndKml(S_WRITER);
		// endDocument finishes the serializer output; the caller's stream still needs closing.
		S_WRITER.endDocument();
	}
	
	/**
	 * Writes the specified {@link SplitMarkerSet} to the specified {@link OutputStream}.
	 * 
	 * @param context Program {@link Context}
	 * @param splitMarkers {@link SplitMarkerSet} to write
	 * @param outputStream {@link OutputStream} to write to
	 * @param progressListener {@link ProgressListener}
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public static void exportSplitMarkerSet(Context context, SplitMarkerSet splitMarkers, OutputStream outputStream, ProgressListener progressListener) throws IllegalArgumentException, IllegalStateException, IOException {
		// GET WRITER
		final XmlSerializer S_WRITER = Xml.newSerializer();
		S_WRITER.setOutput(outputStream, "UTF-8");
		
		// START KML DOCUMENT
		S_WRITER.startDocument(null, true);
		writeStartKml(S_WRITER);
		
		// WRITE SPLIT MARKER SET DATA TYPE
		writeDataType(S_WRITER, Constants.KML_DATA_TYPE_SPLIT_MARKER_SET);
		
		// This document writes no Style elements, and its placemarks carry no styleUrl.
		StringBuffer splitMarkerSetDescription = new StringBuffer("<div><p>");
		splitMarkerSetDescription.append(context.getResources().getString(R.string.split_marker_label));
		splitMarkerSetDescription.append("</p>");
		
		// Notes are shown only when non-null, not blank, and not the literal text "No notes.".
		if (splitMarkers.getNotes() != null && splitMarkers.getNotes().trim().length() != 0 && !splitMarkers.getNotes().equals("No notes.")) {
			splitMarkerSetDescription.append("<p>");
			splitMarkerSetDescription.append(splitMarkers.getNotes());
			splitMarkerSetDescription.append("</p>");
		}
		
		splitMarkerSetDescription.append("<p><a href=\"http://www.company.example\">&copy; Example Company</a></p></div>");
		
		// Passing null as the icon makes writeStartFolder omit the Icon element; the folder still
		// opens expanded.
		writeStartFolder(S_WRITER, splitMarkers.getName(), splitMarkerSetDescription.toString(), null, true);
		// DataCount here is the number of markers in the set.
		writeDataCount(S_WRITER, splitMarkers.size());
		writeLocale(S_WRITER);
		
		// The split label and the DataLabelUtil instance are fetched once and reused for each
		// marker.
		final String KmlSplitLabel = context.getResources().getString(R.string.split_label);
		DataLabelUtil dataLabelUtil = DataLabelUtil.getInstance(context);
		
		for (SplitMarker currentSplitMarker : splitMarkers) {
			// setMaxValue is called with the same set size on every iteration, and
			// incrementProgress below advances once per marker.
			progressListener.setMaxValue(splitMarkers.size());
			
			StringBuffer markerDescription = new StringBuffer("<div><p>");
			
			// Markers are numbered from one: index 0 is labelled "1" and index 4 is labelled "5".
			// The same text forms both the placemark name and the first description line.
			String markerLabel = Integer.toString(currentSplitMarker.getMarkerIndex() + 1);
			
			markerDescription.append(KmlSplitLabel + " " + markerLabel);
			markerDescription.append("</p>");
			
			String KmlSplitName = KmlSplitLabel + " " + markerLabel;
			
			markerDescription.append("<p>");
			markerDescription.append(dataLabelUtil.getLatitudeLabel());
			markerDescription.append(FormatUtil.getLatLongFormat().format(currentSplitMarker.getLatitude()));
			markerDescription.append("</p>");
			
			markerDescription.append("<p>");
			markerDescription.append(dataLabelUtil.getLongitudeLabel());
			markerDescription.append(FormatUtil.getLatLongFormat().format(currentSplitMarker.getLongitude()));
			markerDescription.append("</p></div>");
			// Altitude is written as 0; only latitude and longitude come from the marker.
			writePointPlacemark(S_WRITER, KmlSplitName, markerDescription.toString(), currentSplitMarker.getLatitude(), currentSplitMarker.getLongitude(), 0);
			progressListener.incrementProgress();
			// Cancellation ends the loop after the current marker has been written; the folder and
			// document are then closed as usual.
			if (progressListener.isCancelled()) {
				break;
			}
		}
		
		writeEndFolder(S_WRITER);
		
		// FINISH
		writeEndKml(S_WRITER);
		S_WRITER.endDocument();
	}
	
	/**
	 * Writes the specified {@link Setup}
	 * 
	 * @param S_WRITER {@link XmlSerializer} to write to
	 * @param context Program {@link Context}
	 * @param setup {@link Setup} to write.
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	private static void writeSetup(XmlSerializer S_WRITER, Context context, Setup setup, ProgressListener progressListener) throws IllegalArgumentException, IllegalStateException, IOException {
		// Writes a setup folder holding five icon placemarks: general, brakes, suspension, engine
		// and tires. Each placemark carries an HTML description and one of the setup style ids
		// declared in exportSession. They have no geometry; they carry only a style, a name and a
		// description.
		StringBuffer setupDescription = new StringBuffer("<div><p>");
		setupDescription.append(context.getResources().getString(R.string.menu_setup) + " " + setup.getName());
		setupDescription.append("</p></div>");
		// The folder name is the setup menu label plus the setup name, the same text as its
		// description.
		writeStartFolder(S_WRITER, context.getResources().getString(R.string.menu_setup) + " " + setup.getName(), setupDescription.toString(), "http://www.company.example/files/setup.png", true);
		writeStyleUrl(S_WRITER, "setup");
		
		// GENERAL
		StringBuffer genDescription = new StringBuffer("<div><p>");
		// String getters go through nullCheck so missing values show "--"; the other getters, such
		// as brake bias, sway bars and the per-corner values, are concatenated directly.
		genDescription.append(context.getResources().getString(R.string.edit_setup_race_engineer_label) + " " + nullCheck(setup.getRaceEngineer()) );
		genDescription.append("</p>");
		
		genDescription.append("<p>");
		genDescription.append(context.getResources().getString(R.string.edit_setup_general_notes_label) + " " + nullCheck(setup.getGeneralNotes()) );
		genDescription.append("</p></div>");
		
		writeIconPlacemark(S_WRITER, context.getResources().getString(R.string.edit_setup_general_tab_label), genDescription.toString(), "setupGeneral");
		
		// BRAKES
		StringBuffer brakeDescription = new StringBuffer("<div><p>");
		brakeDescription.append(context.getResources().getString(R.string.edit_setup_front_pads_label) + " " + nullCheck(setup.getFrontPads()));
		brakeDescription.append("</p>");
		
		brakeDescription.append("<p>");
		brakeDescription.append(context.getResources().getString(R.string.edit_setup_rear_pads_label) + " " +nullCheck(setup.getRearPads()));
		brakeDescription.append("</p>");
		
		brakeDescription.append("<p>");
		brakeDescription.append(context.getResources().getString(R.string.edit_setup_front_rotors_label) + " " + nullCheck(setup.getFrontRotors()));
		brakeDescription.append("</p>");
		
		brakeDescription.append("<p>");
		brakeDescription.append(context.getResources().getString(R.string.edit_setup_rear_rotors_label) + " " + nullCheck(setup.getRearRotors()));
		brakeDescription.append("</p>");
		
		brakeDescription.append("<p>");
		brakeDescription.append(context.getResources().getString(R.string.edit_setup_brake_bias_label) + " " + setup.getBrakeBias());
		brakeDescription.append("</p>");
		
		brakeDescription.append("<p>");
		brakeDescription.append(context.getResources().getString(R.string.edit_setup_brake_notes_label) + " " + nullCheck(setup.getBrakeNotes()));
		brakeDescription.append("</p></div>");
		
		writeIconPlacemark(S_WRITER, context.getResources().getString(R.string.edit_setup_brakes_tab_label), brakeDescription.toString(), "setupBrakes");
		
		// SUSPENSION
		StringBuffer suspensionDescription = new StringBuffer("<div><p>");
		suspensionDescription.append(context.getResources().getString(R.string.edit_setup_front_shocks_label) + " " + nullCheck(setup.getFrontShocks()));
		suspensionDescription.append("</p>");
		
		suspensionDescription.append("<p>");
		suspensionDescription.append(context.getResources().getString(R.string.edit_setup_rear_shocks_label) + " " + nullCheck(setup.getRearShocks()));
		suspensionDescription.append("</p>");
		
		suspensionDescription.append("<p>");
		suspensionDescription.append(context.getResources().getString(R.string.edit_setup_front_springs_label) + " " + nullCheck(setup.getFrontSprings()));
		suspensionDescription.append("</p>");
		
		suspensionDescription.append("<p>");
		suspensionDescription.append(context.getResources().getString(R.string.edit_setup_rear_springs_label) + " " + nullCheck(setup.getRearSprings()));
		suspensionDescription.append("</p>");
		
		suspensionDescription.append("<p>");
		// Front and rear values share one paragraph separated by spaces, giving "<label> <front>
		// <rear>".
		suspensionDescription.append(context.getResources().getString(R.string.edit_setup_sway_bars_label) + " " + setup.getFrontSway() + " " + setup.getRearSway() );
		suspensionDescription.append("</p>");
		
		suspensionDescription.append("<p>");
		suspensionDescription.append(context.getResources().getString(R.string.edit_setup_toe_label) + " " + setup.getToeFront() + " " + setup.getToeRear() );
		suspensionDescription.append("</p>");
		
		suspensionDescription.append("<p>");
		// Per-corner values follow the fixed order LF, RF, LR, RR. Rebound, caster, camber, ride
		// height and tire pressures use the same order.
		suspensionDescription.append(context.getResources().getString(R.string.edit_setup_compression_label) + " " + setup.getCompressionLF() + " " + setup.getCompressionRF() + " " + setup.getCompressionLR() + " " + setup.getCompressionRR());
		suspensionDescription.append("</p>");
		
		suspensionDescription.append("<p>");
		suspensionDescription.append(context.getResources().getString(R.string.edit_setup_rebound_label) + " " + setup.getReboundLF() + " " + setup.getReboundRF() + " " + setup.getReboundLR() + " " + setup.getReboundRR());
		suspensionDescription.append("</p>");
		
		suspensionDescription.append("<p>");
		suspensionDescription.append(context.getResources().getString(R.string.edit_setup_caster_label) + " " + setup.getCasterLF() + " " + setup.getCasterRF() + " " + setup.getCasterLR() + " " + setup.getCasterRR());
		suspensionDescription.append("</p>");
		
		suspensionDescription.append("<p>");
		suspensionDescription.append(context.getResources().getString(R.string.edit_setup_camber_label) + " " + setup.getCamberLF() + " " + setup.getCamberRF() + " " + setup.getCamberLR() + " " + setup.getCamberRR());
		suspensionDescription.append("</p>");
		
		suspensionDescription.append("<p>");
		suspensionDescription.append(context.getResources().getString(R.string.edit_setup_ride_height_label) + " " + setup.getRideHeightLF() + " " + setup.getRideHeightRF() + " " + setup.getRideHeightLR() + " " + setup.getRideHeightRR());
		suspensionDescription.append("</p>");
		
		suspensionDescription.append("<p>");
		suspensionDescription.append(context.getResources().getString(R.string.edit_setup_suspension_notes_label) + " " + nullCheck(setup.getSuspensionNotes()));
		suspensionDescription.append("</p></div>");
		
		// Each writeIconPlacemark call takes the localized tab label as its name and one of the
		// icon style ids written in exportSession.
		writeIconPlacemark(S_WRITER, context.getResources().getString(R.string.edit_setup_suspension_tab_label), suspensionDescription.toString(), "setupSuspension");
		
		// ENGINE
		StringBuffer engineDescription = new StringBuffer("<div><p>");
		engineDescription.append(context.getResources().getString(R.string.edit_setup_map_label) + " " + nullCheck(setup.getMap()));
		engineDescription.append("</p>");
		
		engineDescription.append("<p>");
		engineDescription.append(context.getResources().getString(R.string.edit_setup_air_fuel_label) + " " + setup.getAirFuel());
		engineDescription.append("</p>");
		
		engineDescription.append("<p>");
		engineDescription.append(context.getResources().getString(R.string.edit_setup_boost_label) + " " + setup.getBoost());
		engineDescription.append("</p>");
		
		engineDescription.append("<p>");
		engineDescription.append(context.getResources().getString(R.string.edit_setup_gear_ratio_label) + " " + setup.getGearRatio());
		engineDescription.append("</p>");
		
		engineDescription.append("<p>");
		engineDescription.append(context.getResources().getString(R.string.edit_setup_engine_notes_label) + " " + nullCheck(setup.getEngineNotes()));
		engineDescription.append("</p></div>");
		
		writeIconPlacemark(S_WRITER, context.getResources().getString(R.string.edit_setup_engine_tab_label), engineDescription.toString(), "setupEngine");
		
		// TIRES
		StringBuffer tiresDescription = new StringBuffer("<div><p>");
		tiresDescription.append(context.getResources().getString(R.string.edit_setup_tires_label) + " " + nullCheck(setup.getTires()));
		tiresDescription.append("</p>");
		
		tiresDescription.append("<p>");
		tiresDescription.append(context.getResources().getString(R.string.edit_setup_pressures_label) + " " + setup.getPressureLF() + " " + setup.getPressureRF() + " " + setup.getPressureLR() + " " + setup.getPressureRR());
		tiresDescription.append("</p>");
		
		tiresDescription.append("<p>");
		tiresDescription.append(context.getResources().getString(R.string.edit_setup_tire_notes_label) + " " + nullCheck(setup.getTireNotes()));
		tiresDescription.append("</p></div>");
		
		writeIconPlacemark(S_WRITER, context.getResources().getString(R.string.edit_setup_tires_tab_label), tiresDescription.toString(), "setupTires");
		
		// Closes the setup folder, so exportSession's laps follow as siblings inside the session
		// folder.
		writeEndFolder(S_WRITER);
	}
	
	/**
	 * Writes the specified {@link Lap}
	 * 
	 * @param S_WRITER {@link XmlSerializer} to write to
	 * @param context Program {@link Context}
	 * @param currentLap {@link Lap} to write
	 * @param progressListener {@link ProgressListener}
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	private static void writeLap(XmlSerializer S_WRITER, Context context, Lap currentLap, ProgressListener progressListener) throws IllegalArgumentException, IllegalStateException, IOException {
		// GET DATA LABEL UTIL
		DataLabelUtil dataLabelUtil = DataLabelUtil.getInstance(context);
		
		// WRITE LAP INFO
		StringBuffer lapDescription = new StringBuffer("<div><p>");
		// The lap folder description holds the lap time, top and average speed in the configured
		// speed unit, distance in the large distance unit with two decimals, and any real notes.
		lapDescription.append(context.getResources().getString(R.string.lap_label));
		lapDescription.append("</p>");
		
		lapDescription.append("<p>");
		lapDescription.append(context.getResources().getString(R.string.lap_time_label));
		lapDescription.append("=");
		// The lap duration in milliseconds is wrapped in a Date and printed with the timer format,
		// so it reads as a clock of that length.
		lapDescription.append(FormatUtil.getTimerFormat().format(new Date(currentLap.getLapTime())));
		lapDescription.append("</p>");
		
		lapDescription.append("<p>");
		lapDescription.append(context.getResources().getString(R.string.top_speed_label));
		lapDescription.append("=");
		lapDescription.append(FormatUtil.getSpeedFormat().format(ConversionUtil.convertToSpeed(context, currentLap.getTopSpeed())));
		lapDescription.append(" ");
		lapDescription.append(ConversionUtil.getSpeedUnits(context));
		lapDescription.append("</p>");
		
		lapDescription.append("<p>");
		lapDescription.append(context.getResources().getString(R.string.average_speed_label));
		lapDescription.append("=");
		lapDescription.append(FormatUtil.getSpeedFormat().format(ConversionUtil.convertToSpeed(context, currentLap.getAverageSpeed())));
		lapDescription.append(" ");
		lapDescription.append(ConversionUtil.getSpeedUnits(context));
		lapDescription.append("</p>");
		
		lapDescription.append("<p>");
		lapDescription.append(context.getResources().getString(R.string.distance_label));
		lapDescription.append("=");
		lapDescription.append(FormatUtil.getTwoDecimalFormat().format(ConversionUtil.convertToDistanceLarge(context, currentLap.getDistance())));
		lapDescription.append(" ");
		lapDescription.append(ConversionUtil.getDistanceLargeUnits(context));
		lapDescription.append("</p>");
		
		// This uses the same filter as split marker notes: a null value, a blank value or exactly
		// "No notes." adds no paragraph.
		if (currentLap.getNotes() != null && currentLap.getNotes().trim().length() != 0 && !currentLap.getNotes().equals("No notes.")) {
			lapDescription.append("<p>");
			lapDescription.append(currentLap.getNotes());
			lapDescription.append("</p>");
		}
		
		lapDescription.append("</div>");
		
		// OPEN FIRST LAP
		boolean openLap = false;
		// Only the lap numbered 1 opens expanded; every other lap folder is written with open=0.
		if (currentLap.getLapNo() == 1) {
			openLap = true;
		}
		
		// WRITE LAP FOLDER INFO
		writeStartFolder(S_WRITER, currentLap.getLapName(), lapDescription.toString(), "http://www.company.example/files/lap.png", openLap);
		// The lap's own time becomes its TimeStamp, and the per-point placemarks follow.
		writeTimeStamp(S_WRITER, currentLap.getTime());
		writeStyleUrl(S_WRITER, "lap");
		
		// dataIndex counts points within this lap and restarts at 0 for each lap. startTime and
		// lastSplitTime are set from the first point and drive the elapsed and split times.
		int dataIndex = 0;
		long startTime = 0;
		long lastSplitTime = 0;
		for (Data currentData : currentLap) {
			// Progress advances once per data point and before the cancel check, so the point at
			// which a cancel is noticed is still counted.
			progressListener.incrementProgress();
			
			if (progressListener.isCancelled()) {
				break;
			}
			
			// The first point fixes both references: its time becomes startTime and the first
			// lastSplitTime, so the first split is measured from the lap start.
			if (dataIndex == 0) {
				startTime = currentData.getTime();
				lastSplitTime = startTime;
			}
			
			StringBuffer dataDescription = new StringBuffer("<div><p>");
			dataDescription.append(dataLabelUtil.getDataLabel() + dataIndex);
			dataDescription.append("</p>");
			
			// The placemark name defaults to the data label plus the zero-based index, so index 3
			// gives the label followed by "3".
			String KmlDataName = dataLabelUtil.getDataLabel() + dataIndex;
			
			dataDescription.append("<p>");
			dataDescription.append(dataLabelUtil.getTimeLabel());
			dataDescription.append(FormatUtil.getLongDateFormat().format(new Date(currentData.getTime())));
			dataDescription.append("</p>");
			
			// A positive split id marks a split crossing, and the split time is the gap since the
			// previous split or the lap start. Example: a lap starting at 10000 ms with a split
			// point at 42500 ms shows 32500 ms, and lastSplitTime becomes 42500 for the next
			// split.
			if (currentData.getSplitId() > 0) {
				dataDescription.append("<p>");
				dataDescription.append(dataLabelUtil.getSplitTimeLabel());
				dataDescription.append(FormatUtil.getTimerFormat().format(new Date(currentData.getTime() - lastSplitTime)));
				dataDescription.append("</p>");
				
				lastSplitTime = currentData.getTime();
				
				// Split points are renamed to the split label plus the id minus one, so split id 1
				// is named with "0".
				KmlDataName = dataLabelUtil.getSplitLabel() + (currentData.getSplitId() - 1);
			}
			
			dataDescription.append("<p>");
			dataDescription.append(dataLabelUtil.getElapsedTimeLabel());
			// Elapsed time is measured from this lap's first point, not from the session start.
			dataDescription.append(FormatUtil.getTimerFormat().format(new Date(currentData.getTime() - startTime)));
			dataDescription.append("</p>");
			
			dataDescription.append("<p>");
			dataDescription.append(dataLabelUtil.getLatitudeLabel());
			// The description uses the precise lat/long format, while the Point geometry below
			// uses the raw double values.
			dataDescription.append(FormatUtil.getPreciseLatLongFormat().format(currentData.getLatitude()));
			dataDescription.append("</p>");
			
			dataDescription.append("<p>");
			dataDescription.append(dataLabelUtil.getLongitudeLabel());
			dataDescription.append(FormatUtil.getPreciseLatLongFormat().format(currentData.getLongitude()));
			dataDescription.append("</p>");
			
			dataDescription.append("<p>");
			dataDescription.append(dataLabelUtil.getAltitudeLabel());
			// Altitude, bearing and both acceleration values are printed with two decimals as
			// returned; among the per-point values only speed passes through ConversionUtil.
			dataDescription.append(FormatUtil.getTwoDecimalFormat().format(currentData.getAltitude()));
			dataDescription.append(" ");
			dataDescription.append(ConversionUtil.getDistanceSmallUnits(context));
			dataDescription.append("</p>");
			
			dataDescription.append("<p>");
			dataDescription.append(dataLabelUtil.getBearingLabel());
			dataDescription.append(FormatUtil.getTwoDecimalFormat().format(currentData.getBearing()));
			dataDescription.append("</p>");
			
			dataDescription.append("<p>");
			dataDescription.append(dataLabelUtil.getAccelLabel());
			dataDescription.append(FormatUtil.getTwoDecimalFormat().format(currentData.getAccel()));
			dataDescription.append("</p>");
			
			dataDescription.append("<p>");
			dataDescription.append(dataLabelUtil.getLateralAccelLabel());
			dataDescription.append(FormatUtil.getTwoDecimalFormat().format(currentData.getLateralAccel()));
			dataDescription.append("</p>");
			
			dataDescription.append("<p>");
			dataDescription.append(dataLabelUtil.getSpeedLabel());
			dataDescription.append(FormatUtil.getSpeedFormat().format(ConversionUtil.convertToSpeed(context, currentData.getSpeed())));
			dataDescription.append(" ");
			dataDescription.append(ConversionUtil.getSpeedUnits(context));
			dataDescription.append("</p></div>");
			
			// The start/end pair is used instead of writePointPlacemark so that a TimeStamp and a
			// styleUrl can be placed inside the Placemark after its Point.
			writeStartPointPlacemark(S_WRITER, KmlDataName, dataDescription.toString(), currentData.getLatitude(), currentData.getLongitude(), currentData.getAltitude());
			writeTimeStamp(S_WRITER, currentData.getTime());
			// Style precedence: the first point always gets startFlag and the last gets endFlag,
			// even when they are split points. Only interior points can show splitMarker; the rest
			// get pathDot. In a one-point lap, index 0 takes startFlag.
			if (dataIndex == 0) {
				writeStyleUrl(S_WRITER, "startFlag");
			} else if (dataIndex == currentLap.size() - 1) {
				writeStyleUrl(S_WRITER, "endFlag");
			} else if (currentData.getSplitId() > 0) {
				writeStyleUrl(S_WRITER, "splitMarker");
			} else {
				writeStyleUrl(S_WRITER, "pathDot");
			}
			writeEndPointPlacemark(S_WRITER);
			
			// dataIndex grows only after a whole placemark is written, so after a cancel break it
			// equals the number of point placemarks written.
			dataIndex++;
		}
		
		StringBuffer LAP_STR_BUF = new StringBuffer("<div><p>");
		LAP_STR_BUF.append(context.getResources().getString(R.string.lap_label));
		LAP_STR_BUF.append("</p></div>");
		// The line placemarks go inside the lap folder after all point placemarks. writeAccelPath
		// walks every point of the lap, however many point placemarks were written before a
		// cancel.
		writeAccelPath(S_WRITER, currentLap.getLapName(), LAP_STR_BUF.toString(), currentLap);
		
		// Closes the lap folder opened above, leaving the nesting balanced for exportSession's
		// next lap or its writeEndFolder.
		writeEndFolder(S_WRITER);
	}
	
	private static void writeStartKml(final XmlSerializer P_WRITER) throws IllegalArgumentException, IllegalStateException, IOException {
		// The root element carries the KML 2.2 namespace; writeEndKml passes the same namespace
		// and name so the serializer matches the end tag.
		P_WRITER.startTag("http://www.opengis.net/kml/2.2", "kml");
		P_WRITER.startTag(null, "Document");
		// flush pushes buffered output to the stream after each element group. writeStyleUrl and
		// writeTimeStamp do not flush and rely on the next helper that does.
		P_WRITER.flush();
	}
	
	private static void writeEndKml(final XmlSerializer P_WRITER) throws IllegalArgumentException, IllegalStateException, IOException {
		P_WRITER.endTag(null, "Document");
		P_WRITER.endTag("http://www.opengis.net/kml/2.2", "kml");
		
		P_WRITER.flush();
	}
	
	private static void writeLineStyle(final XmlSerializer D_WRITER, final String KmlLineId, final String KmlRgbaColor, final int KmlLineWidth) throws IllegalArgumentException, IllegalStateException, IOException {
		D_WRITER.startTag(null, "Style");
		// The id attribute is the target of the "#lineAccel", "#lineBrake" and "#lineNormal"
		// styleUrl values.
		D_WRITER.attribute(null, "id", KmlLineId);
		
		D_WRITER.startTag(null, "LineStyle");
		D_WRITER.startTag(null, "color");
		// The color is an 8-digit hex string that KML reads as alpha, blue, green, red.
		D_WRITER.text(KmlRgbaColor);
		D_WRITER.endTag(null, "color");
		
		D_WRITER.startTag(null, "width");
		D_WRITER.text(Integer.toString(KmlLineWidth));
		D_WRITER.endTag(null, "width");
		D_WRITER.endTag(null, "LineStyle");
		
		D_WRITER.endTag(null, "Style");
		D_WRITER.flush();
	}
	
	private static void writeStyleUrl(final XmlSerializer D_WRITER, final String KmlStyleId) throws IllegalArgumentException, IllegalStateException, IOException {
		D_WRITER.startTag(null, "styleUrl");
		// The "#" prefix makes the reference point at a Style id declared in this same document;
		// no flush follows here.
		D_WRITER.text("#" + KmlStyleId);
		D_WRITER.endTag(null, "styleUrl");
	}
	
	/**
	 * Opens a Folder and leaves it open after writing its name, an optional CDATA description, an
	 * optional Icon and the open flag. The caller writes the contents and then must call
	 * writeEndFolder.
	 */
	private static void writeStartFolder(final XmlSerializer L_WRITER, final String KmlName, final String KmlDescription, final String KmlIconUrl, final boolean OpenOrCloased) throws IllegalArgumentException, IllegalStateException, IOException {
		L_WRITER.startTag(null, "Folder");
		L_WRITER.startTag(null, "name");
		L_WRITER.text(KmlName);
		L_WRITER.endTag(null, "name");
		
		if (KmlDescription != null) {
			L_WRITER.startTag(null, "description");
			// CDATA keeps the description's HTML markup as written instead of escaping its < and >
			// characters.
			L_WRITER.cdsect(KmlDescription);
			L_WRITER.endTag(null, "description");
		}
		
		if (KmlIconUrl != null) {
			L_WRITER.startTag(null, "Icon");
			L_WRITER.startTag(null, "href");
			L_WRITER.text(KmlIconUrl);
			L_WRITER.endTag(null, "href");
			L_WRITER.endTag(null, "Icon");
		}
		
		L_WRITER.startTag(null, "open");
		
		// KML's open element takes 1 for expanded and 0 for collapsed.
		if (OpenOrCloased) {
			L_WRITER.text("1");
		} else {
			L_WRITER.text("0");
		}
		
		L_WRITER.endTag(null, "open");
		L_WRITER.flush();
	}
	
	private static void writeEndFolder(final XmlSerializer F_WRITER) throws IllegalArgumentException, IllegalStateException, IOException {
		// Closes only the innermost open Folder, so calls must pair one-to-one with
		// writeStartFolder.
		F_WRITER.endTag(null, "Folder");
		F_WRITER.flush();
	}
	
	private static void writeLocale(final XmlSerializer writer) throws IllegalArgumentException, IllegalStateException, IOException {
		writer.startTag(null, "Locale");
		// Writes the default locale's display name, itself rendered in the default locale, as a
		// custom Locale tag.
		writer.text(Locale.getDefault().getDisplayName());
		writer.endTag(null, "Locale");
		writer.flush();
	}
	
	/**
	 * SessionType, DataType, DataCount and Units are custom elements outside the KML schema. Each
	 * holds a single text value.
	 */
	private static void writeSessionType(XmlSerializer writer, final String SESSION_TYPE) throws IllegalArgumentException, IllegalStateException, IOException {
		writer.startTag(null, "SessionType");
		writer.text(SESSION_TYPE);
		writer.endTag(null, "SessionType");
		writer.flush();
	}
	
	private static void writeDataType(XmlSerializer writer, final String DATA_TYPE) throws IllegalArgumentException, IllegalStateException, IOException {
		writer.startTag(null, "DataType");
		writer.text(DATA_TYPE);
		writer.endTag(null, "DataType");
		writer.flush();
	}
	
	private static void writeDataCount(XmlSerializer writer, final int DATA_COUNT) throws IllegalArgumentException, IllegalStateException, IOException {
		writer.startTag(null, "DataCount");
		writer.text(Integer.toString(DATA_COUNT));
		writer.endTag(null, "DataCount");
		writer.flush();
	}
	
	private static void writeUnits(XmlSerializer writer, Settings units) throws IllegalArgumentException, IllegalStateException, IOException {
		writer.startTag(null, "Units");
		writer.text(units.toString());
		writer.endTag(null, "Units");
		writer.flush();
	}
	
	/**
	 * The when text uses the static dateFormat pattern: date, a literal T, time to milliseconds,
	 * then an offset such as +0000 with no colon, in the default time zone. There is no flush
	 * here.
	 */
	private static void writeTimeStamp(final XmlSerializer writer, final long timeMillis) throws IllegalArgumentException, IllegalStateException, IOException {
		writer.startTag(null, "TimeStamp");
		
		writer.startTag(null, "when");
		writer.text(dateFormat.format(new Date(timeMillis)));
		writer.endTag(null, "when");
		
		writer.endTag(null, "TimeStamp");
	}
	
	/**
	 * KmlIconWidth is written as the IconStyle scale, which multiplies the image size rather than
	 * setting a width.
	 */
	private static void writeCustomIcon(final XmlSerializer writer, final String KmlIconID, final String KmlIconUrl, final float KmlHotSpotX, final float KmlHotSpotY, final float KmlIconWidth) throws IllegalArgumentException, IllegalStateException, IOException {
		// CREATE STYLE
		writer.startTag(null, "Style");
		writer.attribute(null, "id", KmlIconID);
		
		writer.startTag(null, "IconStyle");
		
		writer.startTag(null, "scale");
		writer.text(Float.toString(KmlIconWidth));
		writer.endTag(null, "scale");
		
		writer.startTag(null, "hotSpot");
		writer.attribute(null, "x", Float.toString(KmlHotSpotX));
		writer.attribute(null, "y", Float.toString(KmlHotSpotY));
		// With fraction units, x and y are proportions of the image size, and y is counted from
		// the bottom edge.
		writer.attribute(null, "xunits", "fraction");
		writer.attribute(null, "yunits", "fraction");
		writer.endTag(null, "hotSpot");
		
		writer.startTag(null, "Icon");
		
		writer.startTag(null, "href");
		writer.text(KmlIconUrl);
		writer.endTag(null, "href");
		
		writer.endTag(null, "Icon");
		
		writer.endTag(null, "IconStyle");
		
		writer.endTag(null, "Style");
		
		writer.flush();
	}
	
	/**
	 * Splits a lap into braking and accelerating LineString placemarks plus one full "Drive Line".
	 * accel holds the previous point's acceleration, 0 before the first point. currentStr collects
	 * the open highlighted run, and fullyStr collects every point.
	 */
	private static void writeAccelPath(final XmlSerializer writer, final String KML_LAP_NAME, final String KML_LAP_DESCRIPTION, final ArrayList<Data> data) throws IllegalArgumentException, IllegalStateException, IOException {
		float accel = 0.0f;
		StringBuffer fullyStr = new StringBuffer();
		StringBuffer currentStr = new StringBuffer();
		
		for (Data d : data) {
			// This branch leaves a braking run: the previous point braked, this one is at or above
			// the brake threshold, and a run is open. The point is appended as the run's last
			// vertex so the line reaches it, then the run is written and reset.
			if (accel <= BRAKE_THRESHOLD && d.getAccel() >= BRAKE_THRESHOLD && currentStr.length() != 0 ) {
				currentStr.append(d.getLongitude());
				currentStr.append(",");
				currentStr.append(d.getLatitude());
				currentStr.append(",");
				currentStr.append(d.getAltitude());
				currentStr.append(" ");
				
				writeLinePlacemark(writer, "Braking", "#lineBrake", currentStr.toString());
				
				currentStr = new StringBuffer();
			} else if (accel >= ACCEL_THRESHOLD && d.getAccel() <= ACCEL_THRESHOLD && currentStr.length() != 0 ) {
				currentStr.append(d.getLongitude());
				currentStr.append(",");
				currentStr.append(d.getLatitude());
				currentStr.append(",");
				currentStr.append(d.getAltitude());
				currentStr.append(" ");
				
				writeLinePlacemark(writer, "Accelerating", "#lineAccel", currentStr.toString());
				
				currentStr = new StringBuffer();
			}
			
			// A point beyond either threshold opens or extends a run. Trace accels 0, -0.05,
			// -0.06, 0: point 1 starts a run, point 2 extends it, and point 3 closes it, giving
			// one Braking line through points 1 to 3. A jump straight from -0.05 to +0.05 closes
			// the braking run with that point and also starts the accelerating run with it.
			if (d.getAccel() <= BRAKE_THRESHOLD || d.getAccel() >= ACCEL_THRESHOLD) {
				currentStr.append(d.getLongitude());
				currentStr.append(",");
				currentStr.append(d.getLatitude());
				currentStr.append(",");
				currentStr.append(d.getAltitude());
				currentStr.append(" ");
			}
			
			// Each tuple is longitude,latitude,altitude as KML requires, and a trailing space
			// separates tuples.
			fullyStr.append(d.getLongitude());
			fullyStr.append(",");
			fullyStr.append(d.getLatitude());
			fullyStr.append(",");
			fullyStr.append(d.getAltitude());
			fullyStr.append(" ");
			
			accel = d.getAccel();
		}
		
		// A run still open at the end of the lap is written, and the last point's acceleration
		// picks the braking or accelerating style.
		if (accel <= BRAKE_THRESHOLD && currentStr.length() != 0 ) {
			writeLinePlacemark(writer, "Braking", "#lineBrake", currentStr.toString());
		} else if (accel >= ACCEL_THRESHOLD && currentStr.length() != 0 ) {
			writeLinePlacemark(writer, "Accelerating", "#lineAccel", currentStr.toString());
		}
		
		// The full drive line is written last, after all highlighted runs, and uses every point of
		// the lap.
		writeLinePlacemark(writer, "Drive Line", "#lineNormal", fullyStr.toString());
		
		writer.flush();
	}
	
	/**
	 * Writes one complete LineString placemark; tessellate set to 1 lets the line follow the
	 * terrain.
	 */
	private static void writeLinePlacemark(XmlSerializer writer, final String LAP_LINE_NAME, final String LAP_LINE_STYLE_URL, String LAP_LINE_COORDINATES) throws IllegalArgumentException, IllegalStateException, IOException {
		writer.startTag(null, "Placemark");
		
		writer.startTag(null, "name");
		writer.text(LAP_LINE_NAME);
		writer.endTag(null, "name");
		
		writer.startTag(null, "styleUrl");
		writer.text(LAP_LINE_STYLE_URL);
		writer.endTag(null, "styleUrl");
		
		writer.startTag(null, "LineString");
		
		writer.startTag(null, "tessellate");
		writer.text("1");
		writer.endTag(null, "tessellate");
		
		writer.startTag(null, "coordinates");
		writer.text(LAP_LINE_COORDINATES);
		writer.endTag(null, "coordinates");
		
		writer.endTag(null, "LineString");
		
		writer.endTag(null, "Placemark");
		
		writer.flush();
	}
	
	/**
	 * Writes a complete point placemark with nothing between the Point and the closing tag.
	 */
	private static void writePointPlacemark(final XmlSerializer writer, final String name, final String description, final double latitude, final double longitude, final double altitude) throws IllegalArgumentException, IllegalStateException, IOException {
		writeStartPointPlacemark(writer, name, description, latitude, longitude, altitude);
		writeEndPointPlacemark(writer);
	}
	
	/**
	 * Leaves the Placemark open after its Point so callers can add children;
	 * writeEndPointPlacemark must follow.
	 */
	private static void writeStartPointPlacemark(final XmlSerializer writer, final String KmlPlacemarkName, final String KmlPlacemarkDescription, final double latitude, final double longitude, final double altitude) throws IllegalArgumentException, IllegalStateException, IOException {
		writer.startTag(null, "Placemark");
		
		writer.startTag(null, "name");
		writer.text(KmlPlacemarkName);
		writer.endTag(null, "name");
		
		if (KmlPlacemarkDescription != null) {
			writer.startTag(null, "description");
			writer.cdsect(KmlPlacemarkDescription);
			writer.endTag(null, "description");
		}
		
		writer.startTag(null, "Point");
		writer.startTag(null, "coordinates");
		
		StringBuffer coords = new StringBuffer();
		// KML puts longitude first, then latitude, then altitude; StringBuffer.append(double)
		// writes Java's full double text.
		coords.append(longitude);
		coords.append(",");
		coords.append(latitude);
		coords.append(",");
		coords.append(altitude);
		
		writer.text(coords.toString());
		writer.endTag(null, "coordinates");
		writer.endTag(null, "Point");
		
		writer.flush();
	}
	
	private static void writeEndPointPlacemark(final XmlSerializer writer) throws IllegalArgumentException, IllegalStateException, IOException {
		writer.endTag(null, "Placemark");
		
		writer.flush();
	}
	
	private static void writeIconPlacemark(final XmlSerializer writer, final String KmlIconPlacemarkName, final String KmlIconPlacemarkDescription, final String KmlIconStyleUrl) throws IllegalArgumentException, IllegalStateException, IOException {
		writer.startTag(null, "Placemark");
		
		// Here styleUrl comes before name, and the placemark gets no geometry element.
		writeStyleUrl(writer, KmlIconStyleUrl);
		
		writer.startTag(null, "name");
		writer.text(KmlIconPlacemarkName);
		writer.endTag(null, "name");
		
		if (KmlIconPlacemarkDescription != null) {
			writer.startTag(null, "description");
			writer.cdsect(KmlIconPlacemarkDescription);
			writer.endTag(null, "description");
		}
		
		writer.endTag(null, "Placemark");
		
		writer.flush();
	}
	
	/**
	 * Method used to convert null values to KML friendly '--'
	 * 
	 * @param val Value that we need to check for null
	 * @return KML friendly data.
	 */
	private static String nullCheck(String val) {
		// Only null is replaced by "--"; any other value is returned as given.
		if (val == null) {
			return "--";
		}
		return val;
	}
	
}
