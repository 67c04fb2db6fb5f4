/*
 * Reloads a session from the app database, then writes it as a KMZ file under the given name. It
 * reports start, then cancellation or completion, or a failure, through the Task notifications.
 */
package com.quamenix.apps.mobile.android.Trackmaster.kml;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.util.Task;

public class SaveSessionKmzTask extends Task {

	private Context context;
	private Session session;
	private String filename;
	
	public SaveSessionKmzTask(Context context, Session session, String filename) {
		this.context = context;
		this.session = session;
		this.filename = filename;
	}
	
	@Override
	public void run() {
		try {
			// The handle is opened only for the refresh and closed in finally, even if refresh
			// throws. That exception then reaches the catch below without fireStarted being sent.
			SQLiteDatabase db = new TrackmasterDatabase(context).getReadableDatabase();
			try {
				session.refresh(db);
			}
			finally {
				db.close();
			}
			fireStarted(session.getDataCount());
			KmlExportUtil.saveKmzSession(context, session, filename, this);
			if (cancelled) {
				fireCancelled();
			}
			else {
				fireFinished();
			}
		}
		catch (Exception e) {
			fireExceptionOccurred(e);
		} 
		catch (OutOfMemoryError e) {
			// An OutOfMemoryError is not an Exception, so it is caught on its own and reported
			// without the error object.
			fireOutOfMemoryErrorOccurred();
		}
	}
}
