/*
 * Draws a recorded lap on a map: a blue line through its points, red and green runs where the
 * acceleration passes the brake or accel threshold, start and end flags, a tappable item at the
 * end of each split, and a rotated pointer at the current data point. setLap must be called first.
 * It copies the lap's splits and calls populate, which builds one item per split through size and
 * createItem, so item i always matches split i. Tapping an item or stepping with showNextSplit or
 * showPrevSplit fills the bubble view and selects a split, which draw highlights with a wide
 * translucent line; touching the bubble clears the selection. setDataPointIndex and
 * setRawDataCurrent move the pointer between redraws.
 */
package com.quamenix.apps.mobile.android.Trackmaster.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.quamenix.apps.mobile.android.Trackmaster.R;
import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Data;
import com.quamenix.apps.mobile.android.Trackmaster.data.DataLabelUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Split;

import java.util.ArrayList;
import java.util.Date;

public class LapDataOverlay extends ItemizedOverlay<LapDataOverlayItem> implements View.OnTouchListener
{
  /**
   * Each segment takes the acceleration of its later point: at or above this value it joins the
   * green path, at or below BRAKE_THRESHOLD the red one, and in between it joins neither.
   */
  private final static float ACCEL_THRESHOLD =  0.025492905f;
  private final static float BRAKE_THRESHOLD =  -0.025492905f;

  // define the static vars
  private static Split selectedSplit = null;
  /**
   * Static like selectedSplit and bearing, so every LapDataOverlay instance shares one selection
   * and one pointer bearing; -1 means no split has been stepped to yet.
   */
  private static int selectedSplitIndex = -1;
  /**
   * Holds 180 minus the data bearing; draw undoes this by rotating by 180 minus this value.
   */
  private static float bearing = 0f;

  private Context context;
  /**
   * Pointer position in microdegrees; it stays at (0, 0) until setLap or one of the setters moves
   * it.
   */
  private GeoPoint currDataLoc = new GeoPoint(0, 0);

  /**
   * Reused on every draw as output targets for Projection.toPixels.
   */
  private Point currScreenLoc = new Point();
  private Point screenLoc = new Point();
  private Point lastScreenLoc = new Point();

  private Lap lap;

  private Paint pathPaint = new Paint();
  private Paint selectedPathPaint = new Paint();
  private Paint brakePaint = new Paint();
  private Paint accelPaint = new Paint();

  /**
   * All four paths are reset and rebuilt in every draw call; selectionPath carries only the
   * highlighted split.
   */
  private Path path = new Path();
  private Path brakePath = new Path();
  private Path accelPath = new Path();
  private Path selectionPath = new Path();

  private TextView bubbleView;

  private Drawable vehiclePointer;
  
  private Drawable startFlag;
  private Drawable endFlag;

  /**
   * Index into the lap of the point the pointer shows; setLap resets it to 0.
   */
  private int dataPointIndex = 0;
  private ArrayList<Split> splits = new ArrayList<Split>();
  
  private boolean drawStartFlag = true;
  private boolean drawEndFlag = true;  

  /**
   * marker is the item drawable. bubbleView shows the text of a tapped split and gets this overlay
   * as its touch listener. The pointer starts as a bundled resource and setVehiclePointer can
   * replace it.
   */
  public LapDataOverlay(Context context, Drawable startFlag, Drawable endFlag, Drawable marker, TextView bubbleView)
  {
    super(marker);
    this.context = context;

    this.bubbleView = bubbleView;
    this.bubbleView.setOnTouchListener(this);

    this.vehiclePointer = context.getResources().getDrawable(R.drawable.vehicle_pointer_32);

    marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

    boundCenter(marker); // snaps the overlay item center to the lat/lng point

    pathPaint.setColor(Color.BLUE);
    pathPaint.setStrokeWidth(3);
    pathPaint.setStyle(Paint.Style.STROKE);    
    pathPaint.setPathEffect(new CornerPathEffect( 20 ));
    pathPaint.setAntiAlias(true);

    brakePaint.setColor(Color.RED);
    brakePaint.setAlpha(125);
    brakePaint.setStrokeWidth(10);
    brakePaint.setStyle(Paint.Style.STROKE);    
    brakePaint.setPathEffect(new CornerPathEffect( 20 ));
    brakePaint.setAntiAlias(true);


    accelPaint.setColor(Color.GREEN);
    accelPaint.setAlpha(125);
    accelPaint.setStrokeWidth(10);
    accelPaint.setStyle(Paint.Style.STROKE);    
    accelPaint.setPathEffect(new CornerPathEffect( 20 ));
    accelPaint.setAntiAlias(true);

    selectedPathPaint.setColor(Color.BLUE);
    selectedPathPaint.setAlpha(75);
    selectedPathPaint.setStrokeWidth(15);
    selectedPathPaint.setStyle(Paint.Style.STROKE);    
    selectedPathPaint.setPathEffect(new CornerPathEffect( 20 ));
    selectedPathPaint.setAntiAlias(true);

    this.startFlag = startFlag;
    this.endFlag = endFlag;
  }

  public void setVehiclePointer(Drawable vehiclePointer)
  {
    this.vehiclePointer = vehiclePointer;
  }
  
  public boolean isDrawStartFlag() {
    return drawStartFlag;
  }
  
  public void setDrawStartFlag( boolean drawStartFlag) {
    this.drawStartFlag = drawStartFlag;
  }
  
  public boolean isDrawEndFlag() {
    return drawEndFlag;
  }
  
  public void setDrawEndFlag( boolean drawEndFlag) {
    this.drawEndFlag = drawEndFlag;
  }

  /**
   * Any touch on the bubble hides it and drops the highlight. Returning false leaves the event
   * unconsumed. selectedSplitIndex is kept, so stepping resumes from the last split.
   */
  public boolean onTouch(View view, MotionEvent motionEvent) {
    // hide the bubble
    bubbleView.setVisibility(View.GONE);

    selectedSplit = null;
    
    return false;
  }
  
  /**
   * index is an item position. Because createItem builds item i from splits.get(i), the same index
   * picks the matching split to highlight.
   */
  public void showSplit(int index)
  {
    LapDataOverlayItem item = getItem(index);
    bubbleView.setText(item.getSnippet());
    bubbleView.setVisibility(View.VISIBLE);

    selectedSplitIndex = index;
    selectedSplit = splits.get(selectedSplitIndex);
  }

  public void showNextSplit()
  {
    // Wraps around. After the last split comes index 0, and with nothing selected (-1) the first
    // split is shown. A lap without splits has nothing to show.
    if (splits.isEmpty())
    {
      return;
    }
    selectedSplitIndex = (selectedSplitIndex >= splits.size()-1) ? 0 : selectedSplitIndex + 1;

    LapDataOverlayItem item = getItem(selectedSplitIndex);
    bubbleView.setText(item.getSnippet());
    bubbleView.setVisibility(View.VISIBLE);

    selectedSplit = splits.get(selectedSplitIndex);
  }

  public void showPrevSplit()
  {
    if (splits.isEmpty())
    {
      return;
    }
    // Wraps the other way: with 3 splits, index 0 or -1 goes to 2, and 2 goes to 1.
    selectedSplitIndex = (selectedSplitIndex <= 0) ?  splits.size()-1 : selectedSplitIndex - 1;
    
    LapDataOverlayItem item = getItem(selectedSplitIndex);
    bubbleView.setText(item.getSnippet());
    bubbleView.setVisibility(View.VISIBLE);

    selectedSplit = splits.get(selectedSplitIndex);
  }
  
  public Split getSelectedSplit()
  {
    return selectedSplit;
  }
  

  public Lap getLap()
  {
    return lap;
  }

  /**
   * Order matters here: splits must be refilled before populate, because populate calls size and
   * createItem, and both read splits. The selection and bubble are cleared, but bearing keeps its
   * old value.
   */
  public void setLap(Lap lap)
  {
    this.lap = lap;

    selectedSplitIndex = -1;
    bubbleView.setVisibility(View.GONE);

    // reset data point index
    dataPointIndex = 0;

    selectedSplit = null;
    splits.clear();
    splits.addAll(lap.getSplits());

    // tell android to refresh the overlay items
    populate();
    
    // Degrees are scaled by 1E6 to the integer microdegrees GeoPoint takes, so a latitude of 51.5
    // becomes 51500000; the cast drops any further fraction.
    currDataLoc = new GeoPoint((int)(lap.get(dataPointIndex).getLatitude()*1E6), (int)(lap.get(dataPointIndex).getLongitude()*1E6));
  }

  public int getDataPointIndex()
  {
    return dataPointIndex;
  }

  /**
   * Reads the point from the current lap, so setLap must have been called first. Nothing here
   * triggers a repaint.
   */
  public void setDataPointIndex(int dataPointIndex)
  {
    this.dataPointIndex = dataPointIndex;

    Data d = lap.get(dataPointIndex);
    
    // For a data bearing of 30 this stores 150, and draw then rotates by 180 - 150 = 30.
    bearing = 180-d.getBearing();

    // create current location marker
    currDataLoc = new GeoPoint((int)(d.getLatitude()*1E6), (int)(d.getLongitude()*1E6));
  }
  
  /**
   * Same as setDataPointIndex, but the point is passed in rather than read from the lap.
   */
  public void setRawDataCurrent(Data d, int dataPointIndex)
  {
    this.dataPointIndex = dataPointIndex;
    
    bearing = 180-d.getBearing();

    // create current location marker
    currDataLoc = new GeoPoint((int)(d.getLatitude()*1E6), (int)(d.getLongitude()*1E6));    
  }

  /**
   * A tap on an item opens its split; returning false reports the tap to ItemizedOverlay as not
   * handled.
   */
  protected boolean onTap(int i)
  {
    showSplit(i);

    return(false);
  }

  /**
   * Rebuilds the items from the current splits and hides the bubble with INVISIBLE rather than
   * GONE; selectedSplit is not cleared, so the highlight stays.
   */
  public void refresh()
  {
    this.populate();
    bubbleView.setVisibility(View.INVISIBLE);
  }

  /**
   * Builds item i from splits.get(i) as a five-line snippet: name, speed and large distance
   * converted through ConversionUtil, then split and elapsed time formatted from milliseconds. The
   * item is anchored at the split's end location.
   */
  protected LapDataOverlayItem createItem(int i)
  {
    Split split = splits.get(i);
    DataLabelUtil dataLabelUtil = DataLabelUtil.getInstance(context);
    
    StringBuffer sb = new StringBuffer();
    sb.append(dataLabelUtil.getSplitLabel()).append(split.getName()).append("\n");
    sb.append(dataLabelUtil.getSpeedLabel()).append(FormatUtil.getSpeedFormat().format( ConversionUtil.convertToSpeed( context, split.getSpeed() ) )).append(" ").append(ConversionUtil.getSpeedUnits( context)).append("\n");
    sb.append(dataLabelUtil.getDistanceLabel()).append(FormatUtil.getTwoDecimalFormat().format( ConversionUtil.convertToDistanceLarge( context, split.getDistance() ) )).append(" ").append(ConversionUtil.getDistanceLargeUnits(context)).append("\n");    
    sb.append(dataLabelUtil.getSplitTimeLabel()).append(FormatUtil.getTimerFormat().format(new Date(split.getSplitTime())) ).append("\n");
    sb.append(dataLabelUtil.getElapsedTimeLabel()).append(FormatUtil.getTimerFormat().format(new Date(split.getElapsedTime())));

    return( new LapDataOverlayItem(split.getEndLocation(), split.getName(), sb.toString()) );
  }

  public int size()
  {
    return(splits.size());
  }

  /**
   * Does nothing when the lap is null or empty. Each point from index 1 on is paired with its
   * predecessor, so n points give n - 1 segments, and a one-point lap draws only the items and the
   * pointer. The blue line comes first, then the red and green runs, then the items, and the
   * pointer goes on top.
   */
  public void draw(Canvas canvas, MapView mapView, boolean shadow)
  {
    Projection projection = mapView.getProjection();

    if( lap != null && lap.size() > 0)
    {
      path.reset();
      brakePath.reset();
      accelPath.reset();
      selectionPath.reset();

      for (int index = 1; index < lap.size(); index++)
      {
        Data data = lap.get(index);

        // get the last projected data location for the line to start
        Data lastData = lap.get(index - 1);

        projection.toPixels(data.getLocation(), screenLoc);
        projection.toPixels(lastData.getLocation(), lastScreenLoc);

        setAccelBrakePath(lastData.getAccel(), data.getAccel(), screenLoc, lastScreenLoc);

        // begin
        if (index == 1 && drawStartFlag)
        {          
          // move to current location
          path.moveTo(lastScreenLoc.x, lastScreenLoc.y);
          
          // move to next location
          path.lineTo(screenLoc.x, screenLoc.y);

          // draw flag
          int h = startFlag.getIntrinsicHeight();
          int w = startFlag.getIntrinsicWidth();
          // The flag's bottom edge sits on the first point, with that point a quarter width from
          // the flag's right edge: for w = 32 it spans x - 24 to x + 8.
          startFlag.setBounds(lastScreenLoc.x - (3*w)/4, lastScreenLoc.y - h,
              lastScreenLoc.x + w / 4, lastScreenLoc.y);
          startFlag.draw(canvas);
        }

        // end
        else
        if (index == lap.size() - 1 && drawEndFlag)
        {
          // Reached only when the start branch did not run, so with two points and both flags on,
          // only the start flag is drawn. This branch does not add the final segment to the blue
          // line. The flag begins a quarter width left of the point: for w = 32 it spans x - 8 to
          // x + 24.
          int h = endFlag.getIntrinsicHeight();
          int w = endFlag.getIntrinsicWidth();
          endFlag.setBounds(screenLoc.x-w/4, screenLoc.y - h, screenLoc.x + (3*w)/4, screenLoc.y);
          endFlag.draw(canvas);
        }
        // middle
        else
        {
          if (path.isEmpty())
          {
            // Without the start flag the first segment starts here.
            path.moveTo(lastScreenLoc.x, lastScreenLoc.y);
          }
          path.lineTo(screenLoc.x, screenLoc.y);
        }
        
        // The highlight restarts each time a segment begins at the selected split's start
        // location, which discards segments appended before it. It is drawn when a segment ends at
        // the split's end location. Matching uses equals, so if no lap point equals the end
        // location, nothing is highlighted.
        if(selectedSplit != null && lastData.getLocation().equals( selectedSplit.getStartLocation()))
        {
          // restart the selection path at the start of the selected split
          selectionPath.reset();
          
          // move to current location
          selectionPath.moveTo(lastScreenLoc.x, lastScreenLoc.y);
          
          // move to next location
          selectionPath.lineTo(screenLoc.x, screenLoc.y);          
        }
        else if(selectedSplit != null && data.getLocation().equals( selectedSplit.getEndLocation()))
        {
          selectionPath.lineTo(screenLoc.x, screenLoc.y);
          canvas.drawPath(selectionPath, selectedPathPaint);
          
        }
        else if( selectedSplit != null )
        {
          // Between start and end, each segment extends the highlight. Segments after the end keep
          // extending it, but it is not drawn again this frame.
          selectionPath.lineTo(screenLoc.x, screenLoc.y);
        }
      }

      canvas.drawPath(path, pathPaint); // draw the path on the canvas
      canvas.drawPath(brakePath, brakePaint); // draw the path on the canvas
      canvas.drawPath(accelPath, accelPaint); // draw the path on the canvas
      
      // Draws the split items over the paths, with shadow forced to false.
      super.draw(canvas, mapView, false);

      // draw the vehicle pointer
      mapView.getProjection().toPixels(currDataLoc, currScreenLoc);
      // Centres the pointer on its point: for w = 32 it spans x - 16 to x + 16.
      int h = vehiclePointer.getIntrinsicHeight();
      int w = vehiclePointer.getIntrinsicWidth();
      vehiclePointer.setBounds(currScreenLoc.x - w / 2, currScreenLoc.y - h / 2,
          currScreenLoc.x + w / 2, currScreenLoc.y + h / 2);

      // Rotates by the data bearing around the pointer. The second rotate adds 180 + bearing, so
      // the two turns total 360 degrees and later drawing on this canvas is upright again.
      canvas.rotate(180-bearing, currScreenLoc.x, currScreenLoc.y );
      vehiclePointer.draw(canvas);
      canvas.rotate(180+bearing, currScreenLoc.x, currScreenLoc.y );
    }
  }
 
  /**
   * Adds the segment from lastScreenLoc to screenLoc to the red or green path. It calls moveTo to
   * start a new run when the earlier point was not past the same threshold or the path is empty,
   * so separate runs stay unjoined. For example, accels -0.03, -0.04, 0.0, -0.05 give a red run p0
   * to p1, nothing for p1 to p2, and a new run p2 to p3.
   */
  private void setAccelBrakePath( float lastAccel, float accel, Point screenLoc, Point lastScreenLoc )
  {
    if( accel <= BRAKE_THRESHOLD)
    {
      if( lastAccel >= BRAKE_THRESHOLD || brakePath.isEmpty() )
      {
        brakePath.moveTo(lastScreenLoc.x, lastScreenLoc.y);
      }
      brakePath.lineTo(screenLoc.x, screenLoc.y);
    }
    else if( accel >= ACCEL_THRESHOLD )
    {
      if( lastAccel <= ACCEL_THRESHOLD  || accelPath.isEmpty() )
      {
        accelPath.moveTo(lastScreenLoc.x, lastScreenLoc.y);
      }
      accelPath.lineTo(screenLoc.x, screenLoc.y);
    }    
    
  }
}
