/*
 * Implemented by views that render their content onto a canvas the caller supplies.
 */
package com.quamenix.apps.mobile.android.Trackmaster.views;

import android.graphics.Canvas;

public interface CaptureView {
	public void drawCapture(Canvas canvas);
}
