package com.quamenix.apps.mobile.android.Trackmaster.kml;

/**
 * Exception thrown when an incorrect type of data is being accessed.
 * 
 */
public class IncorrectDataTypeException extends Exception {

	/**
	 * Thrown by KmlImportUtil when the parser handler reports STATUS_INCORRECT_DATA_TYPE.
	 */
	public IncorrectDataTypeException() {
		super();
	}

	public IncorrectDataTypeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public IncorrectDataTypeException(String detailMessage) {
		super(detailMessage);
	}
	
	public IncorrectDataTypeException(Throwable throwable){
		super(throwable);
	}
}
