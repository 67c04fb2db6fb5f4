/*
 * Background task that snapshots a view and starts a share activity for it with the given subject
 * and body. The outcome is reported through the inherited fire callbacks, and OutOfMemoryError is
 * caught apart from other exceptions.
 */
package com.quamenix.apps.mobile.android.Trackmaster.image;

import android.content.Context;
import android.view.View;

import com.quamenix.apps.mobile.android.Trackmaster.util.Task;

public class ShareViewAsImageTask extends Task {
	
	private View view;
	
	private Context c;
	
	private String filename;
	
	private String subject;
	
	private String body;
	
	public ShareViewAsImageTask(Context c,View v, String filename, String subject, String body){
		this.c = c;
		this.view = v;
		this.filename = filename;
		this.subject = subject;
		this.body = body;
	}
	
	@Override
	public void run() {

		try {
			
			fireStarted(100);
			
			// The filename doubles as the image title that the media store entry displays.
			ImageUtil.shareViewAsImage(c, view, subject, body, filename, this);
			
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
