/*
 * Background task that saves a view as a PNG and reports its outcome through the inherited fire
 * callbacks. OutOfMemoryError gets its own catch because it is an Error and not an Exception.
 */
package com.quamenix.apps.mobile.android.Trackmaster.image;

import android.content.Context;
import android.view.View;

import com.quamenix.apps.mobile.android.Trackmaster.util.Task;

public class SaveViewAsImageTask extends Task {
	
	private View view;
	
	private Context c;
	
	private String filename;
	
	public SaveViewAsImageTask(Context c,View v, String filename){
		this.c = c;
		this.view = v;
		this.filename = filename;
	}
	
	@Override
	public void run() {

		try {
			
			fireStarted(100);
			
			ImageUtil.saveViewAsImage(c, view, filename, this);
			
			// Cancellation is checked only after the save returns, so a cancelled run still leaves
			// the file on disk.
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
