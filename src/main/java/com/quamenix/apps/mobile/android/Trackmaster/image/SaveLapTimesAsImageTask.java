/*
 * Background task that reloads a session from the database and saves its lap-times slip as a PNG
 * under a given file name. The session is refreshed and the connection closed before fireStarted,
 * so a database failure is reported without any start event. Any Exception, or OutOfMemoryError,
 * ends in the matching fire callback.
 */
package com.quamenix.apps.mobile.android.Trackmaster.image;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.util.Task;

public class SaveLapTimesAsImageTask extends Task {
	
	private Session session;
	
	private Context c;
	
	private String filename;
	
	public SaveLapTimesAsImageTask(Context c,Session session, String filename){
		this.c = c;
		this.session = session;
		this.filename = filename;
	}
	
	@Override
	public void run() {

		try {
			
			TrackmasterDatabase db = new TrackmasterDatabase(c);
			
			SQLiteDatabase sdb = db.getReadableDatabase();
			try {
				// The refresh happens here so the slip reflects stored data; the finally block
				// closes the connection even when the refresh throws.
				session.refresh(sdb);
			} finally {
				sdb.close();
			}
			
			fireStarted(100);
			
			ImageUtil.saveLapTimesAsImage(c, session, filename, this);
			
			// The cancelled flag is checked only after the image has been written, so a cancelled
			// run still leaves the file on disk.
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
