/*
 * Reloads a session from the app database and hands it to the KMZ share export, with a file name,
 * subject and body. It reports the progress total, then cancelled, finished or a failure through
 * the Task notifications.
 */
package com.quamenix.apps.mobile.android.Trackmaster.kml;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.util.Task;

public class ShareSessionKmzTask extends Task {

	private Context context;
	private Session session;
	private String filename;
	private String subject;
	private String body;
	
	public ShareSessionKmzTask(Context context, Session session, String filename, String subject, String body) {
		this.context = context;
		this.session = session;
		this.filename = filename;
		this.subject = subject;
		this.body = body;
	}
	
	@Override
	public void run() {
		try {
			// Opened only for the refresh and closed in finally, so the handle is released before
			// the export and also when refresh throws.
			SQLiteDatabase db = new TrackmasterDatabase(context).getReadableDatabase();
			try {
				session.refresh(db);
			}
			finally {
				db.close();
			}
			// The total is the data count as loaded by the refresh above, so the refresh must come
			// first.
			fireStarted(session.getDataCount());
			KmlExportUtil.shareKmzSession(context, session, filename, subject, body, this);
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
			fireOutOfMemoryErrorOccurred();
		}
	}
}
