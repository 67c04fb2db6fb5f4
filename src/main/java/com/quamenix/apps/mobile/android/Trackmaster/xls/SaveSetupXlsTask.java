/*
 * Saves a setup as an XLS file under the given name with a fixed progress total of 40, then
 * reports cancelled, finished or a failure.
 */
package com.quamenix.apps.mobile.android.Trackmaster.xls;

import android.content.Context;

import com.quamenix.apps.mobile.android.Trackmaster.data.Setup;
import com.quamenix.apps.mobile.android.Trackmaster.util.Task;

public class SaveSetupXlsTask extends Task {

	private Context context;
	private Setup setup;
	private String filename;
	
	public SaveSetupXlsTask(Context context, Setup setup, String filename) {
		this.context = context;
		this.setup = setup;
		this.filename = filename;
	}
	
	@Override
	public void run() {
		try {
			fireStarted(40);
			XLSUtil.saveXlsSetup(context, setup, filename, this);
			// Cancellation is checked only once the export has returned.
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
