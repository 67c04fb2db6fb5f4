/*
 * Contract for reporting bounded progress step by step and polling for cancellation.
 */
package com.quamenix.apps.mobile.android.Trackmaster.ui;

public interface ProgressListener {
	public void setMaxValue(int maxProgress);
	public void incrementProgress();
	public boolean isCancelled();
}
