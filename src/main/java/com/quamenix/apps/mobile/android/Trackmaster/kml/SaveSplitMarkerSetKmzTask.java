/*
 * Writes a split marker set to a KMZ file under the given name, using the set's size as the
 * progress total, then reports cancellation, completion or a failure.
 */
package com.quamenix.apps.mobile.android.Trackmaster.kml;

import android.content.Context;

import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.util.Task;

public class SaveSplitMarkerSetKmzTask extends Task {

	private Context context;
	private SplitMarkerSet splitMarkerSet;
	private String filename;
	
	public SaveSplitMarkerSetKmzTask(Context context, SplitMarkerSet splitMarkerSet, String filename) {
		this.context = context;
		this.splitMarkerSet = splitMarkerSet;
		this.filename = filename;
	}
	
	@Override
	public void run() {
		try {
			fireStarted(splitMarkerSet.size());
			KmlExportUtil.saveKmzSplitMarkerSet(context, splitMarkerSet, filename, this);
			// The cancelled flag is read only after the export returns, so a cancel during the
			// export still ends in fireCancelled rather than fireFinished.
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
