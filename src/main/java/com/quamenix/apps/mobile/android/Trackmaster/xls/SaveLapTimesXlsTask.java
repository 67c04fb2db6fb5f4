/*
 * Reloads a session from the app database and saves its lap times as an XLS file under the given
 * name. It reports progress, then cancelled, finished or a failure through the Task notifications.
 */
package com.quamenix.apps.mobile.android.Trackmaster.xls;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.util.Task;

public class SaveLapTimesXlsTask extends Task {

	private Context context;
	private Session session;
	private String filename;
	
	public SaveLapTimesXlsTask(Context context, Session session, String filename) {
		this.context = context;
		this.session = session;
		this.filename = filename;
	}
	
	@Override
	public void run() {
		try {
			SQLiteDatabase db = new TrackmasterDatabase(context).getReadableDatabase();
			session.refresh(db);
			db.close();
			// The total is the session size plus 5, read after the refresh; a session of size 12
			// reports 17.
			fireStarted(session.size() + 5);
			XLSUtil.saveXlsLapTimes(context, session, filename, this);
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
