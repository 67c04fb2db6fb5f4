package com.quamenix.apps.mobile.android.Trackmaster.kml;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ProgressListener;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Utility to import a KML file into a Session object.
 * 
 */
public final class KmlImportUtil {

	/**
	 * Imports the given XML stream of KLM data into the database.
	 * 
	 * @param context
	 * @param in
	 *            InputStream to the KLM XML file
	 * @param db
	 *            SQLite database
	 * @param progressListener
	 *            progress listener
	 * @return ID of the new imported session
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws ImportException
	 * @throws IncorrectDataTypeException
	 * @throws SAXException
	 */
	public static long importSession(Context context, InputStream in, SQLiteDatabase db,
			ProgressListener progressListener) throws ParserConfigurationException, IOException,
			ImportException, IncorrectDataTypeException, SAXException {

		// The handler is created outside the try so the catch block can still read its status
		// after parsing aborts.
		SessionParserHandler parser = new SessionParserHandler(context, db, progressListener);

		try {
			/* Get a SAXParser from the SAXPArserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();

			/* Disable external entities where the reader supports it. */
			try {
				// These stop the reader from fetching external entities. A reader that does not
				// recognise a feature throws a SAXException subclass, which is caught so parsing
				// still goes ahead.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// Feature not supported by this reader
			}

			/* Create a new ContentHandler and apply it to the XML-Reader */
			xr.setContentHandler(parser);

			/* Parse the xml-data from the stream. */
			InputSource is = new InputSource(in);
			xr.parse(is);

			// A parse that finishes but yields no session, or a session whose size() is zero, is
			// reported as ImportException rather than returning an ID.
			Session session = parser.getNewSession();
			if (session != null && session.size() > 0) {
				return session.getId();

			} else {
				/*
				 * This should only happen if the XML is largely incorrect, this
				 * is a last case check to make sure it isn't.
				 */
				throw new ImportException();
			}

		} catch (SAXException e) {
			// The handler aborts by throwing a bare SAXException, so its status is the only way to
			// tell a wrong data type from other aborts. Cancelled and error aborts rethrow the
			// original exception.
			if (parser.getStatus() == SessionParserHandler.STATUS_INCORRECT_DATA_TYPE) {
				throw new IncorrectDataTypeException();

			} else {
				throw e;
			}
		}

	}

	/**
	 * Imports the given XML stream of KLM data into the database.
	 * 
	 * @param in
	 *            InputStream to the KLM XML file
	 * @param db
	 *            SQLite database
	 * @param progressListener
	 *            progress listener
	 * @return ID of the new imported split marker set
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws ImportException
	 * @throws IncorrectDataTypeException
	 * @throws SAXException
	 */
	public static long importSplitMarkerSet(InputStream in, SQLiteDatabase db,
			ProgressListener progressListener) throws ParserConfigurationException, IOException,
			ImportException, IncorrectDataTypeException, SAXException {

		// Created outside the try so its status is readable in the catch block.
		SplitMarkerSetParserHandler parser = new SplitMarkerSetParserHandler(db, progressListener);

		try {
			/* Get a SAXParser from the SAXPArserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();

			/* Disable external entities where the reader supports it. */
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// Feature not supported by this reader
			}

			/* Create a new ContentHandler and apply it to the XML-Reader */
			xr.setContentHandler(parser);

			/* Parse the xml-data from the stream. */
			InputSource is = new InputSource(in);
			xr.parse(is);

			// A set with no markers is treated as a failed import, the same as a null set.
			SplitMarkerSet markers = parser.getNewSplitMarkerSet();
			if (markers != null && markers.size() > 0) {
				return markers.getId();

			} else {
				/*
				 * This should only happen if the XML is largely incorrect, this
				 * is a last case check to make sure it isn't.
				 */
				throw new ImportException();
			}

		} catch (SAXException e) {
			// The handler sets this status when it meets a SessionType element, meaning the file
			// holds a session rather than split markers.
			if (parser.getStatus() == SplitMarkerSetParserHandler.STATUS_INCORRECT_DATA_TYPE) {
				throw new IncorrectDataTypeException();

			} else {
				throw e;
			}
		}

	}

}
