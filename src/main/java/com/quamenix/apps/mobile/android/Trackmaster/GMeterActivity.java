/*
 * Shows the g-force readings of one lap of a stored session in a GMeterDataView, with the peak
 * lateral, longitudinal and combined values as text. The user can pan the view by dragging, zoom
 * with controls that hide themselves after a timeout, and save or share the view as a PNG.
 * onCreate loads the session from the id and lap index in the launching intent; onStart then
 * pushes the chosen lap into the view and the summary fields and sets the vehicle image. Save and
 * share each go through a confirm dialog, then lock orientation, show a progress dialog and run on
 * a background thread. That thread reports back through dialogs, then dismisses the progress
 * dialog and unlocks orientation.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.quamenix.apps.mobile.android.Trackmaster.bitmap.BitmapUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Data;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.views.GMeterDataView;

import java.util.Date;
import java.util.Iterator;

public class GMeterActivity extends AbstractActivity implements View.OnClickListener
{
    /**
     * Platform zoom-controls timeout, used as the delay between checks on whether to hide the zoom
     * controls.
     */
    private static final long ZOOM_CONTROLS_TIMEOUT = ViewConfiguration.getZoomControlsTimeout();

    private Runnable zoomControlRunnable;
    private ZoomControls zoomControls;
    /**
     * Last touch position, -1 until the first ACTION_DOWN; each ACTION_MOVE pans by the distance
     * from it.
     */
    private float touchX = -1;
    private float touchY = -1;

    /**
     * Ids passed to showDialog and built in onCreateDialog; DIALOG_SHARE_ERROR has no case there
     * and reaches the default branch.
     */
    private static final int DIALOG_SHARE_CONFIRM = 0;
    private static final int DIALOG_SAVE_CONFIRM = 1;
    private static final int DIALOG_SHARE_ERROR = 2;
    private static final int DIALOG_SAVE_ERROR = 3;
    private static final int DIALOG_SAVE_IMAGE_SUCCESS = 4;
    private static final int DIALOG_SAVE_IMAGE_PROGRESS = 5;
    private static final int DIALOG_SHARE_IMAGE_PROGRESS = 6;
    private static final int DIALOG_OUT_OF_MEMORY = 7;

    /**
     * Created on the UI thread, so the runnables posted to it run there.
     */
    private Handler handler = new Handler();
    private Button saveButton;
    private Button shareButton;
    private TextView lateralGsView;
    private TextView longitudinalGsView;
    private TextView totalGsView;
    private GMeterDataView gmeterView;
    private Session session;
    /**
     * Lets the inner worker threads reach resources and the helpers that need a Context.
     */
    private Context context;
    /**
     * Zero-based index into the session's laps; the title shows it plus one.
     */
    private int lapIndex = 0;
    /**
     * Holds whichever progress dialog onCreateDialog built last; the worker threads dismiss it
     * when they finish.
     */
    private ProgressDialog progressDialog;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.gmeter);
        shareButton = (Button)findViewById(R.id.gmeter_share_button);
        shareButton.setOnClickListener(this);
        saveButton = (Button)findViewById(R.id.gmeter_save_button);
        saveButton.setOnClickListener(this);
        gmeterView = (GMeterDataView)findViewById(R.id.gmeter);
        lateralGsView = (TextView)findViewById(R.id.gmeter_max_lateral_g_value);
        longitudinalGsView = (TextView)findViewById(R.id.gmeter_max_longitudinal_g_value);
        totalGsView = (TextView)findViewById(R.id.gmeter_max_total_g_value);

        zoomControls = (ZoomControls)findViewById(R.id.gmeter_zoom);
        zoomControls.setFocusable(true);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener()
        {

            /** {@inheritDoc} */
            public void onClick(View v)
            {
                gmeterView.zoomIn();
            }
        });

        zoomControls.setOnZoomOutClickListener(new View.OnClickListener()
        {

            /** {@inheritDoc} */
            public void onClick(View v)
            {
                gmeterView.zoomOut();
            }
        });

        // Hides the controls only when they lack focus; otherwise it reposts itself for another
        // timeout. Removing pending copies first keeps only one posting queued.
        zoomControlRunnable = new Runnable()
        {

            /** {@inheritDoc} */
            public void run()
            {
                if (!zoomControls.hasFocus())
                {
                    zoomControls.hide();
                }
                else
                {
                    handler.removeCallbacks(zoomControlRunnable);
                    handler.postDelayed(zoomControlRunnable,
                        ZOOM_CONTROLS_TIMEOUT);
                }
            }
        };

        // Find session.
        TrackmasterDatabase database = new TrackmasterDatabase(this);
        SQLiteDatabase db = database.getReadableDatabase();
        // Requires extras on the intent; the session id has no default, so Bundle.getLong yields 0
        // if it is absent, while the lap index defaults to 0.
        long sessionId = getIntent().getExtras().getLong(
            "com.quamenix.apps.mobile.android.Trackmaster.session_id");
        lapIndex = getIntent().getExtras().getInt(
            "com.quamenix.apps.mobile.android.Trackmaster.lap_index", 0);

        // The database is closed right after this lookup; later code in the activity uses only the
        // returned Session.
        session = Session.getSessionById(sessionId, db);
        db.close();

        // Set data.
        if (session == null)
        {
            // No such session: the activity closes without setting a title.
            finish();
        }
        else
        {
            // For a session named "Morning" and lapIndex 2, the title is the activity title,
            // "Morning", the lap prefix and 3, joined by spaces.
            setTitle(getResources().getString(R.string.gmeter_activity_title)
                + " " + session.getName() + " "
                + getResources().getString(R.string.edit_lap_name_prefix) + " "
                + (lapIndex + 1));
        }
    }

    /**
     * Hands the lap to the view, then scans its samples once for extremes. All bounds start at 0,
     * so a positive peak is never below 0 and a negative one never above 0; an empty lap shows
     * zeros everywhere.
     */
    private void setData(Lap lap)
    {
        gmeterView.setData(lap);

        float maxPosLatBound = 0, maxNegLatBound = 0, maxPosAccelBound = 0, maxNegAccelBound =
            0, maxTotalAccelBound = 0;

        Iterator<Data> iter = lap.iterator();

        while (iter.hasNext())
        {
            Data data = iter.next();

            // The else-if loses nothing: a value above the positive peak is above 0 and so cannot
            // also be below the negative peak.
            if (data.getLateralAccel() > maxPosLatBound)
            {
                maxPosLatBound = data.getLateralAccel();
            }
            else if (data.getLateralAccel() < maxNegLatBound)
            {
                maxNegLatBound = data.getLateralAccel();
            }

            if (data.getAccel() > maxPosAccelBound)
            {
                maxPosAccelBound = data.getAccel();
            }
            else if (data.getAccel() < maxNegAccelBound)
            {
                maxNegAccelBound = data.getAccel();
            }

            // Combined magnitude per sample: accel 0.6 and lateral 0.8 give 1.0. The peak total
            // can come from a sample that is not the peak of either axis.
            float totalAccelBound = (float)Math.sqrt(data.getAccel()
                * data.getAccel() + data.getLateralAccel()
                * data.getLateralAccel());

            if (totalAccelBound > maxTotalAccelBound)
            {
                maxTotalAccelBound = totalAccelBound;
            }
        }

        // Negative peak first, then positive, separated by a slash.
        lateralGsView.setText(FormatUtil.getTwoDecimalFormat().format(
            maxNegLatBound)
            + "/" + FormatUtil.getTwoDecimalFormat().format(maxPosLatBound));
        longitudinalGsView.setText(FormatUtil.getTwoDecimalFormat().format(
            maxNegAccelBound)
            + "/" + FormatUtil.getTwoDecimalFormat().format(maxPosAccelBound));

        totalGsView.setText(FormatUtil.getTwoDecimalFormat().format(
            maxTotalAccelBound));
    }

    /**
     * Orientation is locked until the thread's finally block unlocks it. Removing the dialog
     * before showing it forces onCreateDialog to build a new one, so progressDialog refers to the
     * dialog the thread will dismiss.
     */
    private void shareView()
    {
        lockOrientation();
        removeDialog(DIALOG_SHARE_IMAGE_PROGRESS);
        showDialog(DIALOG_SHARE_IMAGE_PROGRESS);
        new ShareImageThread().start();
    }

    /**
     * Same sequence as shareView, with the save progress dialog and SaveImageThread.
     */
    private void saveView()
    {
        lockOrientation();
        removeDialog(DIALOG_SAVE_IMAGE_PROGRESS);
        showDialog(DIALOG_SAVE_IMAGE_PROGRESS);
        new SaveImageThread().start();
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_SAVE_CONFIRM:
                dialog = createSaveConfirmDialog();
                break;
            case DIALOG_SAVE_ERROR:
                dialog = ActivityUtil.createSaveErrorDialog(this);
                break;
            case DIALOG_SAVE_IMAGE_SUCCESS:
                dialog = ActivityUtil.createSaveImageSuccessDialog(this);
                break;
            case DIALOG_SHARE_CONFIRM:
                dialog = createShareConfirmDialog();
                break;
            case DIALOG_SHARE_IMAGE_PROGRESS:
            {
                String msg = getResources().getString(
                    R.string.share_image_progress_dialog_message);

                // Both progress cases store the dialog in the shared field as well as returning
                // it.
                progressDialog = ActivityUtil.createIndeterminateProgressDialog(
                    this, R.string.share_image_progress_dialog_title, msg);
                progressDialog.incrementProgressBy(1);
                dialog = progressDialog;
                break;
            }
            case DIALOG_SAVE_IMAGE_PROGRESS:
            {
                String msg = getResources().getString(
                    R.string.save_image_progress_dialog_message);

                progressDialog = ActivityUtil.createIndeterminateProgressDialog(
                    this, R.string.save_image_progress_dialog_title, msg);
                progressDialog.incrementProgressBy(1);
                dialog = progressDialog;
                break;
            }
            case DIALOG_OUT_OF_MEMORY:
            {
                dialog = createOutOfMemoryDialog();
                break;
            }
            // Covers DIALOG_SHARE_ERROR and any id not listed above.
            default:
                dialog = ActivityUtil.createShareErrorDialog(this);
                break;
        }

        return dialog;
    }

    /** {@inheritDoc} */
    public void onClick(View v)
    {
        // Any clicked view other than the share button, which here is the save button, opens the
        // save confirmation.
        if (v == shareButton)
        {
            showDialog(DIALOG_SHARE_CONFIRM);
        }
        else
        {
            showDialog(DIALOG_SAVE_CONFIRM);
        }

    }

    /** {@inheritDoc} */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Runs on every start, so the view and summary fields are refilled from the stored session
        // each time.
        setData(session.get(lapIndex));
        zoomControls.show();

        // A custom icon is scaled to a maximum size given in dip and converted to pixels. Any
        // exception or out-of-memory error leaves the vehicle drawable unset; sessions without an
        // icon get the default vehicle drawable.
        if (session.getVehicle() != null
            && session.getVehicle().getIconUri() != null)
        {
            try
            {
                float vehicleIconSize = ActivityUtil.dip2px(this, Constants.MAX_DIMENSION_GMETER_VEHICLE_ICON);
                Bitmap bitmap = BitmapUtil.getScaledBitmap(this, session
                    .getVehicle().getIconUri(), vehicleIconSize);

                gmeterView.setVehicleDrawable(new BitmapDrawable(getResources(),
                    bitmap));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            catch (OutOfMemoryError oom)
            {
                // Don't crash, just leave the vehicle drawable unset.
            }
        }
        else
        {
            gmeterView.setVehicleDrawable(getResources().getDrawable(
                R.drawable.vehicle_gmeter));
        }

        // Starts the first hide check after the timeout.
        handler.postDelayed(zoomControlRunnable, ZOOM_CONTROLS_TIMEOUT);
    }

    /** {@inheritDoc} */
    public boolean onTouchEvent(MotionEvent ev)
    {
        // ACTION_DOWN records the position and restarts the hide timer; ACTION_MOVE pans by the
        // change since the last event. Down at (100, 200) then move to (110, 195) calls
        // translate(10, -5). Every event is reported as consumed.
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                touchX = ev.getX();
                touchY = ev.getY();

                // Postpone hiding the controls.
                handler.removeCallbacks(zoomControlRunnable);
                zoomControls.show();
                handler.postDelayed(zoomControlRunnable, ZOOM_CONTROLS_TIMEOUT);

                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                float dx = ev.getX() - touchX;
                float dy = ev.getY() - touchY;

                gmeterView.translate(dx, dy);
                touchX = ev.getX();
                touchY = ev.getY();

                break;
            }
        }

        return true;
    }

    /**
     * Confirming starts the share; the cancel button has no listener.
     */
    private Dialog createShareConfirmDialog()
    {
        return new OkCancelAlertDialog(
            this,
            R.string.gmeter_share_file_dialog_title,
            R.string.gmeter_share_file_dialog_text,
            new android.view.View.OnClickListener()
            {
                /** {@inheritDoc} */
                public void onClick(View v)
                {
                    shareView();
                }
            }, null);
    }

    private Dialog createSaveConfirmDialog()
    {
        return new OkCancelAlertDialog(
            this,
            R.string.gmeter_save_file_dialog_title,
            R.string.gmeter_save_file_dialog_text,
            new android.view.View.OnClickListener()
            {
                /** {@inheritDoc} */
                public void onClick(View v)
                {
                    saveView();
                }
            }, null);
    }

    /**
     * Confirming closes the activity, since the view could not be rendered.
     */
    private Dialog createOutOfMemoryDialog()
    {
        return new OkAlertDialog(
            this,
            R.string.out_of_memory_dialog_title,
            R.string.out_of_memory_dialog_text,
            new android.view.View.OnClickListener()
            {
                /** {@inheritDoc} */
                public void onClick(View v)
                {
                    GMeterActivity.this.finish();
                }
            });
    }

    /**
     * Renders the view to a timestamped PNG off the UI thread. Success shows the success dialog,
     * an exception the save error dialog, and an out-of-memory error its own dialog.
     */
    class SaveImageThread extends Thread
    {
        /** {@inheritDoc} */
        @Override
        public void run()
        {
            try
            {
                // Name is "Trackmaster_gmeter", the current time formatted by FormatUtil, then
                // ".png".
                String filename = String
                    .format("Trackmaster_gmeter%s.png", FormatUtil
                        .getSimpleShortDateFormat().format(new Date()));

                ActivityUtil.saveViewToFile(context, gmeterView, filename);
                showDialogOnUiThread(DIALOG_SAVE_IMAGE_SUCCESS);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showDialogOnUiThread(DIALOG_SAVE_ERROR);
            }
            catch (OutOfMemoryError me)
            {
                me.printStackTrace();
                showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
            }
            finally
            {
                // Runs on every path, so the progress dialog and orientation lock are always
                // released.
                progressDialog.dismiss();
                unlockOrientation();
            }
        }
    }

    /**
     * Builds a subject from a resource string plus the session name, then shares the rendered
     * view. Unlike saving, success shows no dialog, only errors do.
     */
    class ShareImageThread extends Thread
    {
        /** {@inheritDoc} */
        @Override
        public void run()
        {
            try
            {
                String subject = context
                    .getResources()
                    .getString(R.string.gmeter_share_email_subject_text)
                    + " " + session.getName();
                String body = context.getResources().getString(
                    R.string.gmeter_data_share_file_body_text);
                String filename = String
                    .format("Trackmaster_gmeter%s.png", FormatUtil
                        .getSimpleShortDateFormat().format(new Date()));

                ActivityUtil.shareView(context, gmeterView, subject, body,
                    filename);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showDialogOnUiThread(DIALOG_SHARE_ERROR);
            }
            catch (OutOfMemoryError me)
            {
                me.printStackTrace();
                showDialogOnUiThread(DIALOG_OUT_OF_MEMORY);
            }
            finally
            {
                // Runs on every path, releasing the progress dialog and orientation lock as in the
                // save thread.
                progressDialog.dismiss();
                unlockOrientation();
            }
        }
    }
}
