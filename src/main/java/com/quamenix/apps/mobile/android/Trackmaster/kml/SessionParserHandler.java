package com.quamenix.apps.mobile.android.Trackmaster.kml;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quamenix.apps.mobile.android.Trackmaster.Constants;
import com.quamenix.apps.mobile.android.Trackmaster.R;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.Settings;
import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Data;
import com.quamenix.apps.mobile.android.Trackmaster.data.DataLabelUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ProgressListener;
import com.quamenix.apps.mobile.android.Trackmaster.xml.XmlUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is a SAX Parser for a KML file. It creates a Session object.
 * 
 */
public class SessionParserHandler extends DefaultHandler {

	/**
	 * The handler sets INCORRECT_DATA_TYPE, CANCELLED or ERROR just before throwing a
	 * SAXException, so callers read the status to learn why parsing stopped.
	 */
	public static final int STATUS_PARSING = 0;
	public static final int STATUS_COMPLETE_VALID = 1;
	public static final int STATUS_INCORRECT_DATA_TYPE = 2;
	public static final int STATUS_CANCELLED = 3;
	public static final int STATUS_ERROR = 4;

	/**
	 * The first pattern expects milliseconds and a numeric zone offset, e.g.
	 * 2010-05-01T13:45:10.250-0700. The second is tried when that fails and has no milliseconds.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	private static SimpleDateFormat dateFormatNoMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	private Context context;
	private SQLiteDatabase db;
	/**
	 * Each TimeStamp/when overwrites this. A lap takes whatever value is current when its Folder
	 * name ends.
	 */
	private long time = System.currentTimeMillis(); // Default to current time,
													// updated when KML has
	// it's own timestamp
	private Settings unitsMode = Settings.UnitsMode_English; // Default to
																// english
	private StringBuffer textBuffer = new StringBuffer();
	private ProgressListener progressListener;
	private int status = STATUS_PARSING;

	/* This stack keeps track of where we are in the xml tree. */
	private Stack<String> tagStack = new Stack<String>();

	// ----- Brand New Session Data -----
	private Session newSession;

	// ----- Current Lap Data -----
	private Lap currentLap;
	/**
	 * Counts split points in the current lap, so they are numbered 1..n in each lap as live
	 * logging numbers them.
	 */
	private int splitCount;

	/**
	 * Constructor for SessionParserHandler.
	 * 
	 * @param context
	 * @param db
	 * @param progressListener
	 */
	public SessionParserHandler(Context context, SQLiteDatabase db,
			ProgressListener progressListener) {
		this.context = context;
		this.db = db;
		this.progressListener = progressListener;
	}

	/**
	 * Parseing the xml message to fetch what's between each element.
	 */
	public void characters(char ch[], int start, int length) throws SAXException {
		// SAX may deliver one element's text in several chunks. The buffer holds all character
		// data since the last end tag and is cleared in endElement.
		textBuffer.append(new String(ch, start, length));
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXException {

		// Local names only. After the pop in endElement, the top of the stack is the parent of the
		// element that just closed.
		tagStack.push(localName);
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Popping first means peek() returns the parent. When the root closes the stack is empty
		// and nothing is handled, including the buffer reset.
		tagStack.pop();

		if (!tagStack.empty()) {
			// The first Folder name becomes the session name. Later Folder names fall through to
			// the lap branch below, so this branch must stay ahead of it.
			if (tagStack.peek().equals("Folder") && localName.equals("name") && newSession == null) {
				newSession = new Session(textBuffer.toString());

			} else if (tagStack.peek().equals("TimeStamp") && localName.equals("when")) {
				try {
					time = dateFormat.parse(textBuffer.toString()).getTime();

				} catch (Exception e) {
					// Catch exception and try other format
					try {
						time = dateFormatNoMillis.parse(textBuffer.toString()).getTime();

					} catch (Exception e1) {
						System.err.println(textBuffer.toString());
						e1.printStackTrace();
					}
				}

			} else if (localName.equals("DataType")) {
				// Any value other than the session type aborts the parse. KmlImportUtil turns this
				// into IncorrectDataTypeException.
				if (!textBuffer.toString().equals(Constants.KML_DATA_TYPE_SESSION)) {
					status = STATUS_INCORRECT_DATA_TYPE;
					throw new SAXException();
				}

			} else if (localName.equals("SessionType") && newSession != null) {
				// The session row is written here. A SessionType seen before the first Folder name
				// is ignored because newSession is still null.
				newSession.setType(textBuffer.toString());
				newSession.setTime(time); // Need to set before new session
											// inserted into DB
				newSession.insert(db);

			} else if (localName.equals("DataCount")) {
				try {
					// An unparsable count is logged and the progress maximum is left unchanged.
					progressListener.setMaxValue(Integer.parseInt(textBuffer.toString()));

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (tagStack.peek().equals("Folder") && localName.equals("description")
					&& textBuffer.toString().contains(
							context.getResources().getString(R.string.trackmaster_session_label))) {
				// A session description is recognised by containing the localised session label,
				// so matching depends on the current string resources. Failures are logged and
				// parsing continues.
				try {
					parseSessionDescription(textBuffer.toString());
					newSession.update(db);

				} catch (Exception e) {
					System.err.println(textBuffer.toString());
					e.printStackTrace();
				}

			} else if (tagStack.peek().equals("Placemark") && localName.equals("description")
					&& currentLap != null) {
				try {
					// Placemarks are stored only while currentLap is set. Those before the first
					// numeric Folder name, or inside a non-numeric one, are dropped.
					currentLap.addData(parseData(textBuffer.toString(), context, unitsMode), db);
					progressListener.incrementProgress();

				} catch (Exception e) {
					System.err.println(textBuffer.toString());
					e.printStackTrace();

					// The half-imported session is deleted before aborting so no partial session
					// is left in the database.
					newSession.delete(db);
					status = STATUS_ERROR;
					throw new SAXException();
				}

				// Cancellation is checked after every stored data point.
				if (progressListener.isCancelled()) {
					newSession.delete(db);
					status = STATUS_CANCELLED;
					throw new SAXException();
				}

			} else if (localName.equals("Units")) {
				try {
					// This only affects speed conversion for placemarks parsed after it. An
					// unknown name keeps the previous mode.
					unitsMode = Settings.valueOf(textBuffer.toString());

				} catch (Exception e) {
					System.err.println(textBuffer.toString());
					e.printStackTrace();
				}

			} else if (tagStack.peek().equals("Folder") && localName.equals("name")
					&& newSession != null) {
				/*
				 * Any Folder with a valid integer name is taken as a lap. If
				 * anything but an integer name is found, currentLap is set to
				 * null and no data is added until the next lap.
				 */
				try {
					// The parsed number itself is discarded. Laps are added in document order
					// using the current timestamp.
					Integer.parseInt(textBuffer.toString()); // Lap number
					currentLap = newSession.addLap(time, db);
					splitCount = 0;

				} catch (Exception e) {
					// Lap is not a number
					currentLap = null;
				}
			}

			textBuffer = new StringBuffer();
		}
	}

	/**
	 * Parse the description text of a placemark, and return a Data object of
	 * that information.
	 * 
	 * @return
	 * @throws Exception
	 */
	private Data parseData(String cdata, Context context, Settings unitsMode) throws Exception {
		// Set defaults to zero
		double altitude = 0;
		// Fields absent from the description keep these defaults.
		float bearing = 0;
		double latitude = 0;
		double longitude = 0;
		float speed = 0;
		long time = 0;
		float accel = 0;
		float lateralAccel = 0;
		// -1 marks a point that is not a split.
		int split = -1;

		// Only the first child of each <p> is read, and only when it is a text node.
		NodeList nodes = XmlUtil.parseStringForTags(cdata, "p");

		DataLabelUtil dataLabelUtil = DataLabelUtil.getInstance(context);

		// Iterate over all p
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i).getFirstChild();

			if (node instanceof Text) {
				Text textNode = (Text) node;
				String data = textNode.getData();

				if (data.startsWith(dataLabelUtil.getAltitudeLabel())) {
					// Altitude and speed take the text between '=' and the first space, so the
					// label must contain no space before '='. For example, "Label=123.45 ft" gives
					// 123.45.
					Number altitudeNum = (Number) FormatUtil.getTwoDecimalFormat().parseObject(
							data.substring(data.indexOf('=') + 1, data.indexOf(' ')).trim());
					altitude = altitudeNum.doubleValue();

				} else if (data.startsWith(dataLabelUtil.getBearingLabel())) {
					Number bearingNum = (Number) FormatUtil.getTwoDecimalFormat().parseObject(
							data.substring(data.indexOf('=') + 1).trim());
					bearing = bearingNum.floatValue();

				} else if (data.startsWith(dataLabelUtil.getLatitudeLabel())) {
					Number latitudeNum = (Number) FormatUtil.getPreciseLatLongFormat().parseObject(
							data.substring(data.indexOf('=') + 1).trim());
					latitude = latitudeNum.doubleValue();

				} else if (data.startsWith(dataLabelUtil.getLongitudeLabel())) {
					Number longitudeNum = (Number) FormatUtil.getPreciseLatLongFormat()
							.parseObject(data.substring(data.indexOf('=') + 1).trim());
					longitude = longitudeNum.doubleValue();

				} else if (data.startsWith(dataLabelUtil.getSpeedLabel())) {
					Number speedNum = (Number) FormatUtil.getSpeedFormat().parseObject(
							data.substring(data.indexOf('=') + 1, data.indexOf(' ')).trim());
					// The speed is converted from the file's unit mode into the stored unit.
					speed = ConversionUtil.convertFromSpeed(context, speedNum.floatValue(),
							unitsMode);

				} else if (data.startsWith(dataLabelUtil.getTimeLabel())) {
					Date dateTime = (Date) FormatUtil.getLongDateFormat().parseObject(
							data.substring(data.indexOf('=') + 1).trim());
					time = dateTime.getTime();

				} else if (data.startsWith(dataLabelUtil.getAccelLabel())) {
					Number accelNum = (Number) FormatUtil.getTwoDecimalFormat().parseObject(
							data.substring(data.indexOf('=') + 1).trim());
					accel = accelNum.floatValue();

				} else if (data.startsWith(dataLabelUtil.getLateralAccelLabel())) {
					Number lateralAccelNum = (Number) FormatUtil.getTwoDecimalFormat().parseObject(
							data.substring(data.indexOf('=') + 1).trim());
					lateralAccel = lateralAccelNum.floatValue();

				} else if (data.startsWith(dataLabelUtil.getSplitTimeLabel())) {
					split = ++splitCount;
				}
			}
		}

		return new Data(-1, altitude, bearing, latitude, longitude, speed, accel, lateralAccel,
				split, time);
	}

	/**
	 * Parse the description text of a session, and set the related details (not
	 * all set in message) into the new session object.
	 * 
	 * @throws Exception
	 */
	private void parseSessionDescription(String cdata) throws Exception {
		NodeList nodes = XmlUtil.parseStringForTags(cdata, "p");
		StringBuffer notes = new StringBuffer();

		// Iterate over all p
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i).getFirstChild();

			if (node instanceof Text) {
				Text textNode = (Text) node;
				String text = textNode.getData().trim();
				// Without a ':' indexOf gives -1, so textStart is 0 and the whole line is taken as
				// the value.
				int textStart = text.indexOf(":") + 1;

				if (text.startsWith(context.getResources().getString(R.string.weather_label))) {
					try {
						newSession.setWeather(text.substring(textStart).trim());

					} catch (Exception e) {
						System.err.println(text);
						e.printStackTrace();
					}
				} else if (text.startsWith(context.getResources().getString(R.string.wind_label))) {
					try {
						newSession.setWind(text.substring(textStart).trim());

					} catch (Exception e) {
						System.err.println(text);
						e.printStackTrace();
					}
				} else if (text.startsWith(context.getResources().getString(R.string.humidity_label))) {
					try {
						newSession.setHumidity(text.substring(textStart).trim());

					} catch (Exception e) {
						System.err.println(text);
						e.printStackTrace();
					}
				} else if (text.startsWith(context.getResources().getString(
						R.string.temperature_label))) {
					try {
						// The value runs from after the ':' to the next space past it, and the
						// unit is the final character. For example, "Label: 72 F" gives temp 72
						// and units "F".
						String value = text.substring(textStart, text.indexOf(" ", textStart + 1))
								.trim();
						int temp = Integer.parseInt(value);
						String units = text.substring(text.length() - 1).trim();

						int convertedTemp = ConversionUtil.convertFromTemp(context, temp, units);
						newSession.setTemp(convertedTemp);

					} catch (Exception e) {
						System.err.println(text);
						e.printStackTrace();
					}
				} else {
					// Lines that match no label are collected as notes, one per line.
					notes.append(text);
					notes.append("\n");
				}
			}

			// Empty note fields are not inserted, set it here outside the
			// if statement.
			if (notes.length() > 0) {
				// Notes are set again after every paragraph with the text gathered so far, so the
				// last call holds them all. An empty notes buffer never overwrites the session's
				// notes.
				newSession.setNotes(notes.toString().trim());
			}
		}

	}

	/**
	 * Returns SessionParserHandler status.
	 * 
	 * @return
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Returns new session.
	 * 
	 * @return
	 */
	public Session getNewSession() {
		return newSession;
	}

}
