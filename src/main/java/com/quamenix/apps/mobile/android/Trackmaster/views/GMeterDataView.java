/*
 * Plots acceleration samples as spokes from the centre of a square view, with each sample's
 * lateral acceleration setting x and its acceleration setting y, at 128 px per G. Behind the
 * spokes are rings every 32 px (0.25 G), axes out to 320 px (2.5 G) and a centred vehicle icon. On
 * screen, draw applies the pan accumulated by translate and the zoom set by zoomIn and zoomOut,
 * kept within 0.75 to 16. drawCapture ignores both and centres the plot on the given canvas. Only
 * the background appears until setData supplies a list.
 */
package com.quamenix.apps.mobile.android.Trackmaster.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.quamenix.apps.mobile.android.Trackmaster.ActivityUtil;
import com.quamenix.apps.mobile.android.Trackmaster.R;
import com.quamenix.apps.mobile.android.Trackmaster.data.Data;

import java.util.ArrayList;
import java.util.Iterator;

public class GMeterDataView extends View implements CaptureView {

	/**
	 * Starting size, replaced in init by the largest screen dimension; the plot's centre is always
	 * at half this value.
	 */
	private int screenDim = 500;
	
	private Drawable vehicleDrawable;

	private ArrayList<Data> plotData;
	
	private Paint textPaint = new Paint();
	private Paint footerTextPaint = new Paint();
	private Paint dataPaint = new Paint();
	private Paint axisPaint = new Paint();
	private Paint gridPaint = new Paint();
	
	private static final float MAX_SCALE = 16f;
	private static final float MIN_SCALE = 0.75f;
	private static final float ZOOM_FACTOR = 1.1f;
	
	/**
	 * Zoom applied about the plot centre; it changes only in ZOOM_FACTOR steps and stays within
	 * MIN_SCALE and MAX_SCALE.
	 */
	private float scale = 1f;
	
	/**
	 * Pan offset in pixels, summed over every translate call and applied before scaling.
	 */
	private float dx;
	private float dy;
	
	public GMeterDataView(Context context) {
		super(context);
		init(context);
	}
	
	public GMeterDataView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public GMeterDataView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		screenDim = ActivityUtil.getMaximumScreenDimension(context);
		vehicleDrawable = getResources().getDrawable(R.drawable.vehicle_gmeter);
		
		dataPaint.setStrokeWidth(3);
		dataPaint.setStyle(Style.STROKE);
		dataPaint.setAntiAlias(true);		
		dataPaint.setColor(Color.GREEN);
		dataPaint.setAlpha(200);
		
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setStrokeWidth(1);
		textPaint.setTypeface(Typeface.SANS_SERIF);		
		textPaint.setAntiAlias(true);		
		textPaint.setTextSize(ActivityUtil.dip2px(context, 12));
		textPaint.setColor(Color.WHITE);
		
		footerTextPaint.setTextAlign(Align.CENTER);
		footerTextPaint.setStrokeWidth(1);
		footerTextPaint.setTypeface(Typeface.SANS_SERIF);		
		footerTextPaint.setAntiAlias(true);		
		footerTextPaint.setTextSize(ActivityUtil.dip2px(context, 10));
		footerTextPaint.setColor(Color.WHITE);
		footerTextPaint.setAlpha(125);
		
		axisPaint.setColor(Color.WHITE);		
		axisPaint.setStrokeWidth(4);
		axisPaint.setStyle(Style.STROKE);
		axisPaint.setAntiAlias(true);		
		axisPaint.setAlpha(175);
		
		gridPaint.setColor(Color.GRAY);		
		gridPaint.setStrokeWidth(2);
		gridPaint.setStyle(Style.STROKE);
		gridPaint.setAntiAlias(true);		
		gridPaint.setAlpha(175);
		
	}
	
	/**
	 * From 1.0, twenty-nine steps reach about 15.86; the next step would give about 17.45, over
	 * the limit, so zooming stops there.
	 */
	public void zoomIn()
	{		
		if(canZoomIn()) {
			setScale(scale * ZOOM_FACTOR);
			invalidate();
		}		
	}
	
	/**
	 * From 1.0, three steps reach about 0.751; a fourth would give about 0.683, below 0.75, so
	 * that is the smallest zoom.
	 */
	public void zoomOut()
	{
		if(canZoomOut()) {
			setScale(scale / ZOOM_FACTOR);
			invalidate();
		}		
	}
	
	private void setScale(float scale)
	{
		this.scale = scale;
	}
	
	public void setVehicleDrawable(Drawable vehicleDrawable)
	{
		this.vehicleDrawable = vehicleDrawable;
	}
	
	/**
	 * Offsets add up rather than replace, so callers pass the change since the last move, such as
	 * a drag delta.
	 */
	public void translate(float dx, float dy)
	{
		this.dx += dx;
		this.dy += dy;
		invalidate();
	}
	
	public boolean canZoomIn()
	{
		return ((scale * ZOOM_FACTOR) <= MAX_SCALE);
	}
	
	public boolean canZoomOut()
	{
		return ((scale / ZOOM_FACTOR) >= MIN_SCALE);		
	}
	
	/**
	 * Ignores the parent's constraints and always asks for a square of screenDim on each side, so
	 * the plot centre matches the view centre.
	 */
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{		
		setMeasuredDimension(screenDim, screenDim);				
	}	
	
	@Override 
	public void draw(Canvas canvas)
	{
		// The background is drawn before the transform, so it neither pans nor zooms.
		super.draw(canvas);		
		canvas.translate(dx, dy);
		// Scaling about screenDim/2 keeps the plot centre fixed while zooming, in the already
		// panned coordinates.
		canvas.scale(scale, scale, screenDim/2, screenDim/2);
		
		if (plotData != null) {
			drawData(plotData, canvas);
		}
	}
	
	public void drawCapture(Canvas canvas) {
		super.draw(canvas);
				
		// Centres the view's box on the canvas; a 1000x800 canvas and an 800x800 view give an
		// offset of 100, 0.
		int dx = (canvas.getWidth() - getWidth()) / 2;
		int dy = (canvas.getHeight() - getHeight()) / 2;
		canvas.translate(dx, dy);
		
		if (plotData != null) {
			drawData(plotData, canvas);
		}			
	}
	
	/**
	 * Draws, in order, the vehicle icon, the rings and axes, one spoke per sample and the G
	 * labels, so the labels sit on top of the data.
	 */
	private void drawData(ArrayList<Data> plotData, Canvas canvas)
	{		
		int vehicleHeight = vehicleDrawable.getIntrinsicHeight();
		int vehicleWidth = vehicleDrawable.getIntrinsicWidth();
		
		vehicleDrawable.setBounds(screenDim/2 - vehicleWidth/2, screenDim/2 - vehicleHeight/2,
				screenDim/2 + vehicleWidth/2, screenDim/2 + vehicleHeight/2);
		
		vehicleDrawable.draw(canvas);
		vehicleDrawable.setAlpha(200);
		
		// Radii step by 32 px, which is 0.25 G; the axis paint marks each half G and the grid
		// paint the quarters between them.
		canvas.drawCircle(screenDim/2, screenDim/2, 320, axisPaint);
		canvas.drawCircle(screenDim/2, screenDim/2, 288, gridPaint);
		canvas.drawCircle(screenDim/2, screenDim/2, 256, axisPaint);
		canvas.drawCircle(screenDim/2, screenDim/2, 224, gridPaint);
		canvas.drawCircle(screenDim/2, screenDim/2, 192, axisPaint);
		canvas.drawCircle(screenDim/2, screenDim/2, 160, gridPaint);
		canvas.drawCircle(screenDim/2, screenDim/2, 128, axisPaint);
		canvas.drawCircle(screenDim/2, screenDim/2, 96, gridPaint);
		canvas.drawCircle(screenDim/2, screenDim/2, 64, axisPaint);
		canvas.drawCircle(screenDim/2, screenDim/2, 32, gridPaint);
		
		Path xaxis = new Path();
		xaxis.moveTo(screenDim/2 - 320, screenDim/2);
		xaxis.lineTo(screenDim/2 + 320, screenDim/2);
		canvas.drawPath(xaxis, axisPaint);
		
		Path yaxis = new Path();
		yaxis.moveTo(screenDim/2, screenDim/2 - 320);
		yaxis.lineTo(screenDim/2, screenDim/2 + 320);
		canvas.drawPath(yaxis, axisPaint);
		
		Iterator<Data> iter = plotData.iterator();
		while (iter.hasNext()) {
			Data data = iter.next();
			
			float x = convertX(data.getLateralAccel());
			float y = convertY(data.getAccel());
					
			// Each spoke runs from the centre to the sample's point and ends in a circle of radius
			// 1 px, drawn with a new Path for each sample.
			Path line = new Path();			
			line.moveTo(screenDim/2, screenDim/2);
			line.lineTo(x, y);
			line.addCircle(x, y, 1, Direction.CW);
			canvas.drawPath(line, dataPaint);
		}
		
		// Each label sits 3 px right of and 3 px above its point on an axis, at the ring radius
		// for that G value.
		canvas.drawText("2.5G", screenDim/2 + 320 + 3, screenDim/2 - 3, textPaint);
		canvas.drawText("-2.5G", screenDim/2 - 320 + 3, screenDim/2 - 3, textPaint);
		canvas.drawText("2.5G", screenDim/2 + 3, screenDim/2 - 320 - 3, textPaint);
		canvas.drawText("-2.5G", screenDim/2 + 3, screenDim/2 + 320 - 3, textPaint);
						
		canvas.drawText("2G", screenDim/2 + 256 + 3, screenDim/2 - 3, textPaint);
		canvas.drawText("-2G", screenDim/2 - 256 + 3, screenDim/2 - 3, textPaint);
		canvas.drawText("2G", screenDim/2 + 3, screenDim/2 - 256 - 3, textPaint);
		canvas.drawText("-2G", screenDim/2 + 3, screenDim/2 + 256 - 3, textPaint);
		
		canvas.drawText("1.5G", screenDim/2 + 192 + 3, screenDim/2 - 3, textPaint);
		canvas.drawText("-1.5G", screenDim/2 - 192 + 3, screenDim/2 - 3, textPaint);
		canvas.drawText("1.5G", screenDim/2 + 3, screenDim/2 - 192 - 3, textPaint);
		canvas.drawText("-1.5G", screenDim/2 + 3, screenDim/2 + 192 - 3, textPaint);
		
		canvas.drawText("1G", screenDim/2 + 128 + 3, screenDim/2 - 3, textPaint);
		canvas.drawText("-1G", screenDim/2 - 128 + 3, screenDim/2 - 3, textPaint);
		canvas.drawText("1G", screenDim/2 + 3, screenDim/2 - 128 - 3, textPaint);
		canvas.drawText("-1G", screenDim/2 + 3, screenDim/2 + 128 - 3, textPaint);
		
		canvas.drawText("0.5G", screenDim/2 + 64 + 3, screenDim/2 - 3, textPaint);
		canvas.drawText("-0.5G", screenDim/2 - 64 + 3, screenDim/2 - 3, textPaint);
		canvas.drawText("0.5G", screenDim/2 + 3, screenDim/2 - 64 - 3, textPaint);
		canvas.drawText("-0.5G", screenDim/2 + 3, screenDim/2 + 64 - 3, textPaint);
	}

	private int convertX(float lateralAccel) {
		// 128 px per G, as the rings, truncated toward zero. For example, screenDim 800 and 0.5 G
		// give 400 + 64 = 464.
		return (int)((screenDim / 2.0f) + (lateralAccel * 128.0f));
	}
	
	/**
	 * Subtracts because canvas y grows downward, so positive acceleration plots toward the top.
	 */
	private int convertY(float accel) {
		// For example, screenDim 800 and 1.0 G give 400 - 128 = 272, above the centre.
		return (int)((screenDim / 2.0f) - (accel * 128.0f));
	}
	
	/**
	 * Keeps the caller's list itself and does not request a redraw, so call invalidate after
	 * setting new data for it to appear.
	 */
	public void setData(ArrayList<Data> plotData)
	{
		this.plotData = plotData;
	}

}
