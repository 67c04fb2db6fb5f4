package com.quamenix.apps.mobile.android.Trackmaster.kml;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.maps.GeoPoint;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ProgressListener;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is a SAX Parser for a KML file. It creates a SplitMarkerSet
 * object.
 * 
 */
public class SplitMarkerSetParserHandler extends DefaultHandler {

	public static final int STATUS_PARSING = 0;
	public static final int STATUS_COMPLETE_VALID = 1;
	public static final int STATUS_INCORRECT_DATA_TYPE = 2;
	public static final int STATUS_CANCELLED = 3;
	public static final int STATUS_ERROR = 4;

	private SQLiteDatabase db;
	private StringBuffer textBuffer = new StringBuffer();
	private ProgressListener progressListener;
	private int status = STATUS_PARSING;

	// ----- Brand New Split Marker Set Data -----
	private SplitMarkerSet newSplitMarkerSet;

	/**
	 * Constructor for SplitMarkerSetParserHandler.
	 * 
	 * @param db
	 * @param progressListener
	 */
	public SplitMarkerSetParserHandler(SQLiteDatabase db, ProgressListener progressListener) {
		this.db = db;
		this.progressListener = progressListener;
	}

	/**
	 * Parseing the xml message to fetch what's between each element.
	 */
	public void characters(char ch[], int start, int length) throws SAXException {
		textBuffer.append(new String(ch, start, length));
	}

	/*
	 * ******************************************************************
	 * ELEMENT PARSING *******************************************************************
	 */
	/**
	 * Handles the end of an element depending on its local name.
	 */
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		// The first name element anywhere names the set, and the set is inserted at once so
		// markers have a stored set to attach to.
		if (localName.equals("name") && newSplitMarkerSet == null) {
			newSplitMarkerSet = new SplitMarkerSet(textBuffer.toString());
			newSplitMarkerSet.insert(db);
			
		} else if (localName.equals("SessionType")) {
			/*
			 * Don't support split markers from a session... This
			 * code assumes XML format from the Session file.
			 */
			newSplitMarkerSet.delete(db);
			// A SessionType element means this is a session file. The set inserted so far is
			// deleted first, and this status makes KmlImportUtil throw IncorrectDataTypeException.
			status = STATUS_INCORRECT_DATA_TYPE;
			throw new SAXException();

		} else if (localName.equals("DataCount")) {
			try {
				// An unparsable count leaves the progress maximum unchanged.
				progressListener.setMaxValue(Integer.parseInt(textBuffer.toString()));

			} catch (Exception e) {
				// Invalid count is ignored
			}

		} else if (localName.equals("coordinates")) {
			try {
				// KML coordinates are "longitude,latitude[,altitude]", scaled to microdegrees and
				// truncated. For example, "-122.084,37.422,0" gives lat 37422000 and lng
				// -122084000.
				String[] stringLatLong = textBuffer.toString().split(",");
				int lat = (int) (Double.parseDouble(stringLatLong[1]) * 1E6);
				int lng = (int) (Double.parseDouble(stringLatLong[0]) * 1E6);

				newSplitMarkerSet.addMarker(new GeoPoint(lat, lng), db);
				progressListener.incrementProgress();

			} catch (Exception e) {
				System.err.println(textBuffer.toString());
				e.printStackTrace();

				// A malformed coordinate or a failed insert stops the whole import and removes the
				// set stored so far.
				if (newSplitMarkerSet != null) {
					newSplitMarkerSet.delete(db);
				}
				status = STATUS_ERROR;
				throw new SAXException();
			}

			// Cancellation is checked after every marker and removes the set.
			if (progressListener.isCancelled()) {
				newSplitMarkerSet.delete(db);
				status = STATUS_CANCELLED;
				throw new SAXException();
			}
		}

		// Reset after every end tag, so each element sees only the text since the previous end
		// tag.
		textBuffer = new StringBuffer();
	}

	/**
	 * End of document parsed.
	 */
	public void endDocument() throws SAXException {
		// Reached only when no handler method threw, so this status means every element was
		// processed.
		status = STATUS_COMPLETE_VALID;
	}

	/**
	 * Returns SplitMarkerSetParserHandler status.
	 * 
	 * @return
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Returns new split marker set.
	 * 
	 * @return
	 */
	public SplitMarkerSet getNewSplitMarkerSet() {
		return newSplitMarkerSet;
	}

}
