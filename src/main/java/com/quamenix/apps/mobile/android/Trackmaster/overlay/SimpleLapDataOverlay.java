/*
 * Draws a lap on a map without items, selection or pointer: a faint blue line through its points,
 * translucent red and green runs where the acceleration passes the brake or accel threshold, and
 * start and end flags. setLap only stores the lap. Every draw call rebuilds the three paths from
 * it, so a new lap shows on the next redraw.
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

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.quamenix.apps.mobile.android.Trackmaster.data.Data;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;

public class SimpleLapDataOverlay extends Overlay
{

  /**
   * Same rule as LapDataOverlay: a segment goes green when its later point's acceleration is at or
   * above this value, red at or below BRAKE_THRESHOLD, and neither in between.
   */
  private final static float ACCEL_THRESHOLD =   0.025492905f;
  private final static float BRAKE_THRESHOLD =  -0.025492905f;

  private Lap lap;

  private Paint pathPaint = new Paint();
  private Paint brakePaint = new Paint();
  private Paint accelPaint = new Paint();

  private Path path = new Path();
  private Path brakePath = new Path();
  private Path accelPath = new Path();
  
  private Drawable startFlag;
  private Drawable endFlag;

  private boolean drawStartFlag = true;
  private boolean drawEndFlag = true;  

  /**
   * Output targets that Projection.toPixels reuses for every segment.
   */
  private Point screenLoc = new Point();
  private Point lastScreenLoc = new Point();

  /**
   * All three paints use alpha 75, fainter than the 125 of LapDataOverlay's brake and accel
   * paints; context is not used.
   */
  public SimpleLapDataOverlay(Context context, Drawable startFlag, Drawable endFlag)
  {
    pathPaint.setColor(Color.BLUE);
    pathPaint.setAlpha( 75);
    pathPaint.setStrokeWidth(3);
    pathPaint.setStyle(Paint.Style.STROKE);    
    pathPaint.setPathEffect(new CornerPathEffect( 20 ));
    pathPaint.setAntiAlias(true);

    brakePaint.setColor(Color.RED);
    brakePaint.setAlpha( 75 );
    brakePaint.setStrokeWidth(10);
    brakePaint.setStyle(Paint.Style.STROKE);    
    brakePaint.setPathEffect(new CornerPathEffect( 20 ));
    brakePaint.setAntiAlias(true);


    accelPaint.setColor(Color.GREEN);
    accelPaint.setAlpha( 75 );
    accelPaint.setStrokeWidth(10);
    accelPaint.setStyle(Paint.Style.STROKE);    
    accelPaint.setPathEffect(new CornerPathEffect( 20 ));
    accelPaint.setAntiAlias(true);

    this.startFlag = startFlag;
    this.endFlag = endFlag;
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

  public Lap getLap()
  {
    return lap;
  }

  public void setLap(Lap lap)
  {
    this.lap = lap;
  }

  /**
   * Skips drawing for a null or empty lap. The paths are reset first so each frame starts empty,
   * then n points yield n - 1 segments, each from point index - 1 to index.
   */
  public void draw(Canvas canvas, MapView mapView, boolean shadow)
  {
    if( lap != null && lap.size() > 0)
    {
      Projection projection = mapView.getProjection();
      
      path.reset();
      brakePath.reset();
      accelPath.reset();
  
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
          // Centres the flag horizontally over the first point, with its bottom edge on it: for w
          // = 32 it spans x - 16 to x + 16.
          startFlag.setBounds(lastScreenLoc.x - w/2, lastScreenLoc.y - h, lastScreenLoc.x + w / 2, lastScreenLoc.y);
          startFlag.draw(canvas);
        }
  
        // end
        else
        if (index == lap.size() - 1  && drawEndFlag)
        {
          // Reached only when the start branch did not run. Here the final segment is not added to
          // the blue line; only the flag is drawn, centred above the last point.
          int h = endFlag.getIntrinsicHeight();
          int w = endFlag.getIntrinsicWidth();
          endFlag.setBounds(screenLoc.x-w/2, screenLoc.y - h, screenLoc.x + w / 2, screenLoc.y);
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
      }
  
      // The blue line is painted first, so the wider red and green runs cover it.
      canvas.drawPath(path, pathPaint); // draw the path on the canvas
      canvas.drawPath(brakePath, brakePaint); // draw the path on the canvas
      canvas.drawPath(accelPath, accelPaint); // draw the path on the canvas
      
      // Overlay's own draw runs last, with shadow forced to false.
      super.draw(canvas, mapView, false);
    }
  }

  /**
   * Appends each segment to the red or green path by its later point's acceleration. It starts a
   * new subpath with moveTo when the earlier point was not past the same threshold or the path is
   * empty. Segments between the two thresholds go to neither path.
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
