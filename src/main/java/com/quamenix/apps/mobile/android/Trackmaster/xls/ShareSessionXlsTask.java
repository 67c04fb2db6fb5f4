/*
 * Reloads a session from the app database and hands it to the XLS share export, with a file name,
 * subject and body. It reports progress, then cancelled, finished or a failure through the Task
 * notifications.
 */
package com.quamenix.apps.mobile.android.Trackmaster.xls;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.util.Task;

public class ShareSessionXlsTask extends Task {

	private Context context;
	private Session session;
	private String filename;
	private String subject;
	private String body;
	
	public ShareSessionXlsTask(Context context, Session session, String filename, String subject, String body) {
		this.context = context;
		this.session = session;
		this.filename = filename;
		this.subject = subject;
		this.body = body;
	}
	
	@Override
	public void run() {
		try {
			SQLiteDatabase db = new TrackmasterDatabase(context).getReadableDatabase();
			session.refresh(db);
			db.close();
			// The data count is taken after the refresh above, so it reflects the reloaded
			// session.
			fireStarted(session.getDataCount());
			XLSUtil.shareXlsSession(context, session, filename, subject, body, this);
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
			// An OutOfMemoryError is not an Exception, so it is caught separately and reported
			// without the error object.
			fireOutOfMemoryErrorOccurred();
		}
	}
}
