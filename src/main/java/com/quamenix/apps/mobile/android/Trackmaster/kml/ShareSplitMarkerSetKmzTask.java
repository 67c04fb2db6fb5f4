/*
 * Passes a split marker set to the KMZ share export with a file name, subject and body, using the
 * set's size as the progress total. It then reports cancelled, finished or a failure.
 */
package com.quamenix.apps.mobile.android.Trackmaster.kml;

import android.content.Context;

import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.util.Task;

public class ShareSplitMarkerSetKmzTask extends Task {

	private Context context;
	private SplitMarkerSet splitMarkerSet;
	private String filename;
	private String subject;
	private String body;
	
	public ShareSplitMarkerSetKmzTask(Context context, SplitMarkerSet splitMarkerSet, String filename, String subject, String body) {
		this.context = context;
		this.splitMarkerSet = splitMarkerSet;
		this.filename = filename;
		this.subject = subject;
		this.body = body;
	}
	
	@Override
	public void run() {
		try {
			fireStarted(splitMarkerSet.size());
			KmlExportUtil.shareKmzSplitMarkerSet(context, splitMarkerSet, filename, subject, body, this);
			// Checked once, after the export returns; an Exception or OutOfMemoryError raised
			// before this point skips both outcomes and goes to the catches.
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
