/*
 * Passes a setup to the XLS share export with a file name, subject and body, using a fixed
 * progress total of 40. It then reports cancelled, finished or a failure.
 */
package com.quamenix.apps.mobile.android.Trackmaster.xls;

import android.content.Context;

import com.quamenix.apps.mobile.android.Trackmaster.data.Setup;
import com.quamenix.apps.mobile.android.Trackmaster.util.Task;

public class ShareSetupXlsTask extends Task {

	private Context context;
	private Setup setup;
	private String filename;
	private String subject;
	private String body;
	
	public ShareSetupXlsTask(Context context, Setup setup, String filename, String subject, String body) {
		this.context = context;
		this.setup = setup;
		this.filename = filename;
		this.subject = subject;
		this.body = body;
	}
	
	@Override
	public void run() {
		try {
			fireStarted(40);
			XLSUtil.shareXlsSetup(context, setup, filename, subject, body, this);
			// The cancelled flag is read only after the export returns, so a cancel during the
			// export ends in fireCancelled.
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
