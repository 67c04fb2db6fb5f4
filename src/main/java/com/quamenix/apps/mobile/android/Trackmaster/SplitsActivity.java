/*
 * Shows the splits of one lap of a stored session, using the session id and lap index passed in
 * the launching intent. onCreate loads the Session once and hands the same object to the
 * SplitsAdapter. prevLap and nextLap move the session's current lap, then requery the adapter and
 * retitle the screen. Horizontal flings and the D-pad left and right keys both route to those two
 * methods. Tapping a split starts the session analysis screen for that split.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitsAdapter;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;

/**
 * Displays detailed split data.
 */
public class SplitsActivity extends AbstractListActivity {
   
   private Session session;
   private SplitsAdapter splitsAdapter;
   private String titlePrefix;
   private GestureDetector gestureDetector;
   private View.OnTouchListener gestureListener;
   /**
    * A fling counts only when horizontal travel exceeds 120 pixels and horizontal speed exceeds
    * 200 pixels per second, so a 150 px fling at 180 px/s is ignored.
    */
   private static final int SWIPE_MIN_DISTANCE = 120;
   private static final int SWIPE_THRESHOLD_VELOCITY = 200;

   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);
      // Launch session analysis for the clicked split
      Intent analysisIntent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.SESSION_ANALYSIS");
      // The lap index is read from the session at click time, so it reflects any lap change made
      // by flinging since the screen opened.
      analysisIntent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.session_id", session.getId());
      analysisIntent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.lap_index", session.getCurrentLapIndex());
      // The split index is the adapter's row id narrowed to int, not the list position.
      analysisIntent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.split_index", (int)id);
      startActivity(analysisIntent);
   }
   
   private void prevLap() {
      session.prevLap();
      // The adapter was built on this same Session object, so requerying after moving the lap
      // makes it read the new current lap's splits.
      splitsAdapter.requery();
      splitsAdapter.notifyDataSetChanged();
      // Produces a title such as the prefix followed by " Lap 3", using the lap's own number
      // rather than its index.
      setTitle(titlePrefix + " Lap " + session.getCurrentLap().getLapNo());
   }
   
   private void nextLap() {
      session.nextLap();
      splitsAdapter.requery();
      splitsAdapter.notifyDataSetChanged();
      setTitle(titlePrefix + " Lap " + session.getCurrentLap().getLapNo());
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // Get the session ID
      long sessionId = getIntent().getExtras().getLong("com.quamenix.apps.mobile.android.Trackmaster.session_id", -1L);
      // Both extras are read through getExtras(), so the launching intent must carry an extras
      // bundle; a missing session id becomes -1 and a missing lap index becomes 0.
      int lapIndex = getIntent().getExtras().getInt("com.quamenix.apps.mobile.android.Trackmaster.lap_index", 0);
      
      setContentView(R.layout.splits);
      
      // The speed and distance unit headings have to be set programmatically because they depend on user's choice of units
      TextView speedUnits = (TextView)findViewById(R.id.speed_units);
      speedUnits.setText("(" + ConversionUtil.getSpeedUnits(this) + ")");
      TextView distanceUnits = (TextView)findViewById(R.id.distance_units);
      distanceUnits.setText("(" + ConversionUtil.getDistanceLargeUnits(this) + ")");
      
      TrackmasterDatabase dbHelper = new TrackmasterDatabase(this);
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      session = Session.getSessionById(sessionId, db);
      db.close();
      
      // finish() does not end onCreate, so all further setup sits in the else branch.
      if (session == null) {
         // Something went wrong.  We shouldn't be here
         finish();
      }
      else {
         // The lap is chosen before the title and adapter are built, so both start on the
         // requested lap.
         session.setCurrentLapIndex(lapIndex);
         titlePrefix = getResources().getString(R.string.splits_activity_title);
         setTitle(titlePrefix + " Lap " + session.getCurrentLap().getLapNo());
         splitsAdapter = new SplitsAdapter(this, session);
         setListAdapter(splitsAdapter);
         
         gestureDetector = new GestureDetector(new LapGestureDetector());
         gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
         };
         // The list would otherwise consume touches over its rows, so this listener feeds them to
         // the detector for fling recognition.
         getListView().setOnTouchListener(gestureListener);
         
         // The fling hint appears only when session.size() is above 1.
         if (session.size() > 1) {
            showToastOnUiThread(R.string.splits_fling_laps);
         }
      }
   }
   
   class LapGestureDetector extends GestureDetector.SimpleOnGestureListener {
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
         boolean retval = false;
         // e1 is the down event and e2 the up event; for example, a drag from x=400 to x=250 gives
         // 150 > 120, which is a left fling and shows the next lap. Vertical flings match neither
         // branch and return false.
         if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            // Fling left, show next lap
            nextLap();
            retval = true;
         }
         else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            // Fling right, show previous lap
            prevLap();
            retval = true;
         }
         return retval;
      }
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Starts as true so both D-pad branches report the key as handled without a separate
      // assignment.
      boolean retval = true; 

      // D-pad right and left are always consumed and change the lap. Every other key goes to the
      // superclass.
      if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
         nextLap();
      }
      else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
         prevLap();
      }
      else {
         retval = super.onKeyDown(keyCode, event);
      }
      
      return retval;
   }
   
   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Touches that land outside the list view reach the detector through this override.
      return gestureDetector.onTouchEvent(event);
   }
}
