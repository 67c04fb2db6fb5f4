/*
 * An indeterminate progress bar with a satellite icon painted at its centre. Every constructor
 * runs init, which turns on indeterminate mode and caches the icon and its natural size for draw.
 */
package com.quamenix.apps.mobile.android.Trackmaster.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.quamenix.apps.mobile.android.Trackmaster.R;

public class AcquiringGpsSignalProgress extends ProgressBar {
	
	private Drawable satelliteDrawable;
	private int satWidth;
	private int satHeight;
	
	public AcquiringGpsSignalProgress(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public AcquiringGpsSignalProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public AcquiringGpsSignalProgress(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setIndeterminate(true);
		
		this.satelliteDrawable = context.getResources().getDrawable(R.drawable.satellite_24);
		satWidth = satelliteDrawable.getIntrinsicWidth();
		satHeight = satelliteDrawable.getIntrinsicHeight();
	}
	
	
	@Override
	public void draw(Canvas canvas) {
		// The bar is drawn first so the icon lands on top of it.
		super.draw(canvas);
		
		int cx = getWidth() / 2;
		int cy = getHeight() / 2;
		
		// Half sizes use integer division, so an odd icon size loses a pixel; a 24x24 icon on a
		// 100x60 view gets bounds 38,18 to 62,42.
		satelliteDrawable.setBounds(cx - (satWidth / 2), cy - (satHeight / 2), cx + (satWidth / 2), cy + (satHeight / 2));
		satelliteDrawable.draw(canvas);
	}

}
