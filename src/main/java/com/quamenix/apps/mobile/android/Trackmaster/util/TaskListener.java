/*
 * Observer of a task: a start with its progress total, progress steps, then finished, cancelled or
 * failure callbacks.
 */
package com.quamenix.apps.mobile.android.Trackmaster.util;

public interface TaskListener {

	public void started(int progressTotal);
	
	public void incrementProgress();
	
	public void taskFinished();
	
	public void taskCancelled();
	
	public void exceptionOccurred(Exception e);
	
	public void outOfMemoryErrorOccurred();
}
