/*
 * Draws a line graph of one or more data series on a square area, with an x axis numbered by data
 * index, a primary y axis on the left, a secondary y axis on the right, and a legend box holding
 * series names and free-form notes. Callers set the axes, series and notes through the setters.
 * The draw method then renders the axes, each series in list order and the legend, after applying
 * the user's pan and zoom; drawCapture does the same without pan or zoom, centred on a given
 * canvas. The paints are shared across the drawing methods, which change colour or alignment as
 * they go, so a method resets these before relying on them.
 */
package com.quamenix.apps.mobile.android.Trackmaster.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quamenix.apps.mobile.android.Trackmaster.ActivityUtil;

import java.util.ArrayList;

/**
 * Keeps the pan offset (dx, dy) and the zoom scale as view state separate from the graph data, so
 * zooming and panning only change where the same drawing lands on screen.
 */
public class GraphDataView extends View implements CaptureView, View.OnTouchListener {
	
	/**
	 * Each zoom step multiplies or divides scale by ZOOM_FACTOR; starting from 1.0, seven steps
	 * out reach about 0.513 and twenty-nine steps in reach about 15.86, the furthest these bounds
	 * allow.
	 */
	private static final float MIN_SCALE = 0.5f;
	private static final float MAX_SCALE = 16.0f;
	private static final float ZOOM_FACTOR = 1.1f;
	
	private String xTitle = "X Axis Title";
	private String notes;
	/**
	 * Accumulated pan offset in screen pixels, applied before scaling in draw.
	 */
	private float dx;
	private float dy;
	/**
	 * These sizes start in density-independent units and are converted to pixels once in init.
	 */
	private float tickLength = 10;
	private float margins = 50;
	private float cornerRadius = 10;
	private Paint textPaint;
	private Paint titlePaint;
	private Paint tickTextPaint;
	private Paint axisPaint;
	private Paint gridPaint;
	private Paint dataPointPaint;
	private Paint plotDataPaint;
	private ArrayList<GraphData> plotDataSet;
	private Drawable textBackground;
	/**
	 * Side of the square drawing area in pixels; init replaces this default with the larger screen
	 * dimension.
	 */
	private int screenDim = 500;
	private float scale;
	
	/**
	 * Both axes start with min and max of zero, so drawing relies on the setters being called
	 * first with max different from min and a positive interval.
	 */
	private float primaryYAxisMin;
	private float primaryYAxisMax;
	private float primaryYAxisInterval;
	private String primaryYAxisTitle;
	
	private float secondaryYAxisMin;
	private float secondaryYAxisMax;
	private float secondaryYAxisInterval;
	private String secondaryYAxisTitle;
	
	public GraphDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GraphDataView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Runs after the field initializers, so the dp defaults of cornerRadius, margins and
     * tickLength are already in place when they are converted below.
     */
    private void init(Context context, AttributeSet attrs) {

    	this.textPaint = new Paint();
    	this.titlePaint = new Paint();
    	this.tickTextPaint = new Paint();
    	this.axisPaint = new Paint();
    	this.gridPaint = new Paint();
    	this.dataPointPaint = new Paint();
    	this.plotDataPaint = new Paint();
    	this.plotDataSet = new ArrayList<GraphData>();
    	this.scale = 1.0f;
    	this.primaryYAxisMin = 0.0f;
    	this.primaryYAxisMax = 0.0f;
    	this.primaryYAxisInterval = 10.0f;
    	this.primaryYAxisTitle = null;
    	this.secondaryYAxisMin = 0.0f;
    	this.secondaryYAxisMax = 0.0f;
    	this.secondaryYAxisInterval = 10.0f;
    	this.secondaryYAxisTitle = null;
    	
    	this.cornerRadius = ActivityUtil.dip2px(context, this.cornerRadius);
    	this.margins = ActivityUtil.dip2px(context, this.margins);
        this.tickLength = ActivityUtil.dip2px(context, this.tickLength);
    	this.screenDim = ActivityUtil.getMaximumScreenDimension(context);
    	// Semi-transparent frame behind the legend, with alpha 200 out of 255.
    	this.textBackground = context.getResources().getDrawable(android.R.drawable.toast_frame);
    	this.textBackground.setAlpha(200);
    	
    	this.axisPaint.setColor(Color.WHITE);
    	this.axisPaint.setStrokeWidth(4);
    	this.axisPaint.setStyle(Paint.Style.STROKE);
    	this.axisPaint.setAntiAlias(true);
    	
    	this.gridPaint.setColor(Color.WHITE);
    	this.gridPaint.setStrokeWidth(1);
    	this.gridPaint.setStyle(Paint.Style.STROKE);
    	this.gridPaint.setAntiAlias(true);
    	
    	this.dataPointPaint.setColor(Color.WHITE);
    	this.dataPointPaint.setStrokeWidth(1);
    	this.dataPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    	this.dataPointPaint.setAntiAlias(true);
    	this.dataPointPaint.setShadowLayer(1, 1, 1, Color.GRAY);
    	
    	// The colour set here is overwritten by drawPlotData with each series' own colour.
    	this.plotDataPaint.setStrokeWidth(2);
    	this.plotDataPaint.setStyle(Paint.Style.STROKE);
    	this.plotDataPaint.setAntiAlias(true);
    	this.plotDataPaint.setColor(Color.GREEN);
    	this.plotDataPaint.setAlpha(100);
    	
    	this.textPaint.setTextAlign(Paint.Align.LEFT);
    	this.textPaint.setStrokeWidth(3);
    	this.textPaint.setTypeface(Typeface.SANS_SERIF);
    	this.textPaint.setAntiAlias(true);
    	this.textPaint.setTextSize(ActivityUtil.dip2px(context, 12));
    	this.textPaint.setColor(Color.WHITE);
    	
    	this.titlePaint.setTextAlign(Paint.Align.CENTER);
    	this.titlePaint.setStrokeWidth(3);
    	this.titlePaint.setTypeface(Typeface.SANS_SERIF);
    	this.titlePaint.setAntiAlias(true);
    	this.titlePaint.setTextSize(ActivityUtil.dip2px(context, 12));
    	this.titlePaint.setColor(Color.WHITE);
    	
    	this.tickTextPaint.setTextAlign(Paint.Align.RIGHT);
    	this.tickTextPaint.setStrokeWidth(3);
    	this.tickTextPaint.setTypeface(Typeface.SANS_SERIF);
    	this.tickTextPaint.setAntiAlias(true);
    	this.tickTextPaint.setTextSize(ActivityUtil.dip2px(context, 10));
    	this.tickTextPaint.setColor(Color.WHITE);
    }
    
    /**
     * Ticks go at multiples of interval from floor(min/interval) up to floor(max/interval), and
     * values are mapped so min sits at the bottom margin and max at the top margin.
     */
    public void setPrimaryYAxis(String title, float interval, float min, float max) {
    	this.primaryYAxisMin = min;
    	this.primaryYAxisMax = max;
    	this.primaryYAxisInterval = interval;
    	this.primaryYAxisTitle = title;
    }
    
    /**
     * Works like the primary axis, but the axis is drawn at the right edge with its labels to the
     * right of it.
     */
    public void setSecondaryYAxis(String title, float interval, float min, float max) {
    	this.secondaryYAxisMin = min;
    	this.secondaryYAxisMax = max;
    	this.secondaryYAxisInterval = interval;
    	this.secondaryYAxisTitle = title;
    }
    
	/**
	 * Returns false, so a touch passed to this listener is left unconsumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	/**
	 * Redraws only when the next step stays within MAX_SCALE; at the limit the call does nothing.
	 */
	public void zoomIn() {
		if (this.canZoomIn()) {
			this.setScale(this.scale * GraphDataView.ZOOM_FACTOR);
			this.invalidate();
		}
	}
	
	public void zoomOut() {
		if (this.canZoomOut()) {
			this.setScale(this.scale / GraphDataView.ZOOM_FACTOR);
			this.invalidate();
		}
	}
	
	private void setScale(float scale) {
		this.scale = scale;
	}
	
	/**
	 * Offsets add up across calls, so this pans by a delta rather than to a position.
	 */
	public void translate(float dx, float dy) {
		this.dx += dx;
		this.dy += dy;
		this.invalidate();
	}
	
	/**
	 * Checks the scale the next step would produce, so a false result means zoomIn would be
	 * ignored.
	 */
	public boolean canZoomIn() {
		return (this.scale * GraphDataView.ZOOM_FACTOR <= GraphDataView.MAX_SCALE);
	}
	
	public boolean canZoomOut() {
		return (this.scale / GraphDataView.ZOOM_FACTOR >= GraphDataView.MIN_SCALE);
	}
	
	/**
	 * Ignores the parent's constraints and always requests a square of screenDim pixels, so the
	 * graph may extend past its container.
	 */
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(this.screenDim, this.screenDim);
	}
	
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Translating before scaling keeps the pan offset in screen pixels at any zoom, and the
        // zoom pivots on the centre of the screenDim square.
        canvas.translate(dx, dy);
    	canvas.scale(this.scale, this.scale, this.screenDim/2, this.screenDim/2);
    	if (this.plotDataSet != null) {
    		// Draw X axis
    		this.drawXAxis(canvas);
    		
    		// Draw primary Y axis
    		this.drawPrimaryYAxis(canvas);
    		
    		// Draw secondary Y axis
    		this.drawSecondaryYAxis(canvas);
    		
    		// Draw all plot data
    		for (int i = 0; i < this.plotDataSet.size(); i ++) {
				// The series index decides which side of each point its labels are placed on.
				this.drawPlotData(this.plotDataSet.get(i), canvas, i);
			}
    		
    		// Draw legend
        	this.drawLegend(canvas);
    	}
    }
    
    @Override
    public void drawCapture(Canvas canvas) {
        super.draw(canvas);
        // Centres the view's area within the capture canvas; no pan or zoom is applied, so the
        // capture shows the unzoomed graph.
        int tdx = (canvas.getWidth() - this.getWidth()) / 2;
        int tdy = (canvas.getHeight() - this.getHeight()) / 2;
        canvas.translate(tdx, tdy);
    	if (this.plotDataSet != null) {
    		// Draw X axis
    		this.drawXAxis(canvas);
    		
    		// Draw primary Y axis
    		this.drawPrimaryYAxis(canvas);
    		
    		// Draw secondary Y axis
    		this.drawSecondaryYAxis(canvas);
    		
    		// Draw all plot data
    		for (int i = 0; i < this.plotDataSet.size(); i ++) {
				this.drawPlotData(this.plotDataSet.get(i), canvas, i);
			}
    		
    		// Draw legend
        	this.drawLegend(canvas);
    	}
    }

	/**
	 * Needs notes set before drawing, since the text is split into lines here. The box is anchored
	 * at the bottom-right margin and sized for the series names, one blank row and the note lines;
	 * with two series, three note lines and a row height of 20, lines is 6 and top is bottom minus
	 * 180.
	 */
	private void drawLegend(Canvas canvas) {
		String[] noteLines = this.notes.split("\n");
		
		int lines = noteLines.length + this.plotDataSet.size() + 1;
		
		float height = this.textPaint.getTextSize() + 2;
		float maxLineLength = this.getMaxLineLength(this.notes);
		
		// Width is the longest note line plus 2*height of padding on each side; series names do
		// not widen it.
		int left = (int) ((this.screenDim - this.margins) - maxLineLength - 2 * 2 * height);
		int top = (int) ((this.screenDim - this.margins) - 2 * height - (height * lines) - height);
		int right = (int) (this.screenDim - this.margins);
		int bottom = (int) (this.screenDim - this.margins);
		
		this.textBackground.setBounds(left, top, right, bottom);
		this.textBackground.draw(canvas);
		
		int i = 0;
		for (i = 0; i < this.plotDataSet.size(); i ++) {
			this.textPaint.setColor(this.plotDataSet.get(i).getColor());
			// Row i has its baseline at top + 2*height + i*height.
			canvas.drawText(this.plotDataSet.get(i).getName(), left + 2 * height, top + (i * height) + 2 * height, this.textPaint);
		}
		
		// Skips one row so a blank line separates the series names from the notes.
		i ++;
		
		// Resets the colour because the series loop left textPaint in the last series' colour.
		this.textPaint.setColor(Color.WHITE);
		for (String line : noteLines) {
			canvas.drawText(line, left + 2 * height, top + (i * height) + 2 * height, this.textPaint);
			i ++;
		}
	}

	/**
	 * Picks the line with the most characters, then sums the measured widths of its characters. A
	 * one-character line never replaces the starting "0", so when no line is longer than that, the
	 * width of "0" is returned.
	 */
	private float getMaxLineLength(String text) {
		String[] lines = this.notes.split("\n");
		String longestLine = "0";
		
		for (int i = 0; i<lines.length; i++) {
			if (lines[i].length() > longestLine.length()) {
				longestLine = lines[i];
			}
		}
		
		float[] charWidths = new float[longestLine.length()];
		float length = 0;
		
		this.textPaint.getTextWidths(longestLine, charWidths);
		
		for (int i = 0; i<charWidths.length; i++) {
			length += charWidths[i];
		}
		
		return length;
	}

	/**
	 * Maps each series into its own vertical band, from 2*margins down to screenDim - 4*margins,
	 * scaled by that series' min and max rather than by either y axis. With screenDim 1000 and
	 * margins 50 the band runs from 100 to 800; a series with min 10 and max 80 gets 10 pixels per
	 * unit, so a value of 45 is drawn at y = 800 - 350 = 450.
	 */
	private void drawPlotData(GraphData plotData, Canvas canvas, int dsIndex) {
		float plotMin = plotData.getMin();
		float plotMax = plotData.getMax();
		
		float plotValueRange = plotMax - plotMin;
		
		float plotPixelMin = 2 * this.margins;
		float plotPixelMax = this.screenDim - 4 * this.margins;
		float plotPixelRange = plotPixelMax - plotPixelMin;
		
		// A flat series (min equals max) has no range to scale, so it lies along the band's bottom.
		float pixelsPerUnit = plotValueRange == 0 ? 0 : plotPixelRange / plotValueRange;
		
		Path line = new Path();
		
		int dataPoints = plotData.getData().size();
		// Points are spread across the width inside the margins according to this series' own
		// count; with screenDim 1000, margins 50 and ten points the spacing is 90, putting points
		// at x = 75, 165 and so on.
		float lineSpace = (this.screenDim - 2 * this.margins) / dataPoints;
		lineSpace = lineSpace == 0 ? 1 : lineSpace;
		
		this.plotDataPaint.setColor(plotData.getColor());
		this.textPaint.setColor(plotData.getColor());
		
		for (int i = 0; i < dataPoints; i ++) {
			float unitValue = plotData.getData().get(i).floatValue() - plotMin;
			float value = unitValue * pixelsPerUnit;
			float xPos = 1.5f * this.margins + (i * lineSpace);
			if (i == 0) {
				line.moveTo(xPos, plotPixelMax - value);
			} else {
				line.lineTo(xPos, plotPixelMax - value);
			}
			canvas.drawCircle(xPos, plotPixelMax - value, 3, this.dataPointPaint);
			// When labels are present, the list is indexed by data position and needs an entry for
			// every point.
			if (plotData.getLabels() != null) {
				String label = plotData.getLabels().get(i);
				float labelOffset = this.textPaint.getTextSize();
				
				// Alternate label placement between data sets
				if (dsIndex % 2 == 1) {
					labelOffset = -this.textPaint.getTextSize();
				}
				
				// Even-indexed series put labels one text size to the left of and below the point;
				// odd-indexed series put them to the right of and above it.
				float xLabel = xPos - labelOffset;
				float yLabel = (plotPixelMax - value) + labelOffset;
				canvas.drawText(label, xLabel, yLabel, this.textPaint);
			}
		}
		
		// The path is stroked once after all points, with its joints rounded by cornerRadius; the
		// dots were drawn first, so the line lies over them.
		this.plotDataPaint.setPathEffect(new CornerPathEffect(cornerRadius));
		canvas.drawPath(line, this.plotDataPaint);
	}

	/**
	 * Tick count and spacing come from the first series only, so at least one series must be added
	 * before drawing. Each tick gets a vertical grid line and a 1-based index label just below the
	 * axis.
	 */
	private void drawXAxis(Canvas canvas) {
		canvas.drawLine(this.margins, this.screenDim - this.margins, this.screenDim - this.margins, this.screenDim - this.margins, this.axisPaint);
		int dataPoints = this.plotDataSet.get(0).getData().size();
		
		float lineSpace = (this.screenDim - 2 * this.margins) / dataPoints;
		lineSpace = lineSpace == 0 ? 1 : lineSpace;
		// The previous frame's secondary axis left the shared tick paint LEFT-aligned.
		this.tickTextPaint.setTextAlign(Paint.Align.RIGHT);
		
		for (int i = 0; i < dataPoints; i ++) {
			float xpos = 1.5f * this.margins + (i * lineSpace);
			canvas.drawLine(xpos, this.screenDim - this.margins, xpos, this.margins, this.gridPaint);
			canvas.drawText(Integer.toString(i+1), xpos, this.screenDim - this.margins + this.tickTextPaint.getTextSize(), this.tickTextPaint);
		}
		
		// The title is centred horizontally, two title text sizes below the axis line.
		canvas.drawText(this.xTitle, this.screenDim / 2, this.screenDim - this.margins + (2 * this.titlePaint.getTextSize()), this.titlePaint);
	}
	
	/**
	 * Horizontal grid lines reuse the x spacing and the first series' point count rather than the
	 * axis tick interval.
	 */
	private void drawPrimaryYAxis(Canvas canvas) {
		this.drawYAxis(canvas, this.primaryYAxisMin, this.primaryYAxisMax, this.primaryYAxisInterval, this.primaryYAxisTitle, true);
		int dataPoints = this.plotDataSet.get(0).getData().size();
		float lineSpace = (this.screenDim - 2 * this.margins) / dataPoints;
		lineSpace = lineSpace == 0 ? 1 : lineSpace;
		for (int i = 0; i < dataPoints; i ++) {
			float ypos = 1.5f * this.margins + (i * lineSpace);
			canvas.drawLine(this.screenDim - this.margins, ypos, this.margins, ypos, this.gridPaint);
		}
	}
	
	private void drawSecondaryYAxis(Canvas canvas) {
		this.drawYAxis(canvas, this.secondaryYAxisMin, this.secondaryYAxisMax, this.secondaryYAxisInterval, this.secondaryYAxisTitle, false);
	}

	/**
	 * For the primary axis, the line, tick labels and title sit at the left margin; otherwise they
	 * mirror to the right edge.
	 */
	private void drawYAxis(Canvas canvas, float min, float max, float interval, String yAxisTitle, boolean isPrimary) {
		float valueRange = max - min;
		float pixelMin = this.margins;
		float pixelMax = this.screenDim - this.margins;
		float pixelRange = pixelMax - pixelMin;
		
		float pixelsPerUnit = pixelRange / valueRange;
		
		// Ticks start and end at multiples of interval, rounded down; for min 3, max 47 and
		// interval 10 they run 0, 10, 20, 30, 40, and tick 0 falls slightly below the axis base
		// because it is under min.
		float realMin = (float) Math.floor(min/interval)*interval;
		float realMax = (float) Math.floor(max/interval)*interval;
		
		float startX = this.margins;
		float markX = startX + this.tickLength;
		float textX = this.margins - this.tickLength;
		// The title sits three tick-text heights outside the axis line, clear of the tick labels.
		float titleX = startX - 3*this.tickTextPaint.getTextSize();
		
		// Right alignment makes the labels end just left of the primary axis; the secondary branch
		// switches to left alignment so they start just right of it.
		this.tickTextPaint.setTextAlign(Paint.Align.RIGHT);
		
		if (!isPrimary) {
			startX = this.screenDim - this.margins;
			markX = startX - this.tickLength;
			textX = startX + this.tickLength;
			titleX = startX + 3*this.tickTextPaint.getTextSize();
			this.tickTextPaint.setTextAlign(Paint.Align.LEFT);
		}
		
		canvas.drawLine(startX, this.screenDim - this.margins, startX, this.margins, this.axisPaint);
		
		for (float i = realMin; i <= realMax; i += interval) {
			float value = (i - min) * pixelsPerUnit;
			
			canvas.drawText(Integer.toString((int) i), textX, pixelMax - value, this.tickTextPaint);
			// The lowest tick gets a label but no mark, since it lies at or below the axis base.
			if (i != realMin) {
				canvas.drawLine(startX, pixelMax - value, markX, pixelMax - value, this.gridPaint);
			}
		}
		
		if (yAxisTitle != null) {
			// Rotating the canvas -90 degrees around the title point makes the centred title read
			// from bottom to top; the rotation is undone right after so later drawing is
			// unaffected.
			canvas.rotate(-90, titleX, this.screenDim / 2);
    		canvas.drawText(yAxisTitle, titleX, this.screenDim / 2, this.titlePaint);
    		canvas.rotate(90, titleX, this.screenDim / 2);
		}
	}

	public String getXTitle() {
		return xTitle;
	}

	public void setXTitle(String xTitle) {
		this.xTitle = xTitle;
	}
	
	/**
	 * Series are drawn and listed in the legend in the order they are added, and the first one
	 * sets the x axis tick count.
	 */
	public void addPlotData(GraphData plotData) {
		plotDataSet.add(plotData);
	}
	
	/**
	 * After clearing, a series must be added before the next draw, since the axes read the first
	 * series.
	 */
	public void clearPlotData() {
		this.plotDataSet.clear();
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
	}
}
