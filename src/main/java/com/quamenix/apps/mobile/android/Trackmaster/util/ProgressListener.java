/*
 * Callbacks for setting a progress total, advancing progress and polling for cancellation.
 */
package com.quamenix.apps.mobile.android.Trackmaster.util;

public interface ProgressListener {
	
	public void setProgressTotal(int total);
	
	public void incrementProgress();

	public boolean isCancelled();
}
