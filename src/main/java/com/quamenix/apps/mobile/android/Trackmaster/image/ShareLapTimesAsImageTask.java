/*
 * Background task that refreshes a session from the database, renders its lap-times slip, and
 * hands it to a share activity with the given subject and body. The database connection is closed
 * before fireStarted. Exceptions and OutOfMemoryError are reported through separate callbacks.
 */
package com.quamenix.apps.mobile.android.Trackmaster.image;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.util.Task;

public class ShareLapTimesAsImageTask extends Task {
	
	private Session session;
	
	private Context c;
	
	private String filename;
	
	private String subject;
	
	private String body;
	
	public ShareLapTimesAsImageTask(Context c,Session session, String filename, String subject, String body){
		this.c = c;
		this.session = session;
		this.filename = filename;
		this.subject = subject;
		this.body = body;
	}
	
	@Override
	public void run() {

		try {
			
			TrackmasterDatabase db = new TrackmasterDatabase(c);
			
			SQLiteDatabase sdb = db.getReadableDatabase();
			try {
				session.refresh(sdb);
			} finally {
				sdb.close();
			}
			
			fireStarted(100);
			
			// The filename is passed as the image title, so it also becomes the media store title
			// and display name.
			ImageUtil.shareLapTimesAsImage(c, session, subject, body, filename, this);
			
			// The share activity has already been started by the time this flag is read, so
			// cancelling here only changes which callback fires.
			if(cancelled) {
				fireCancelled();
			} else {
				fireFinished();
			}
			
		} catch(Exception e) {
			fireExceptionOccurred(e);
		} catch(OutOfMemoryError e) {
			fireOutOfMemoryErrorOccurred();
		}
		
	}

}
