/*
 * A checked exception with no message or cause, so callers must catch it or declare it.
 */
package com.quamenix.apps.mobile.android.Trackmaster.kml;

/**
 * Thrown by KmlImportUtil when a parsed file gives no session or split marker set to store.
 */
public class ImportException extends Exception {

	public ImportException() {
		super();
	}

}
