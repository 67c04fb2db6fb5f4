/*
 * Callback receiving add and remove events fired by the split marker overlay.
 */
package com.quamenix.apps.mobile.android.Trackmaster.overlay;

public interface SplitMarkerOverlayListener {
	public void eventOccurred(SplitMarkerOverlayEvent event);
}
