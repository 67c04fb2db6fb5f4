/*
 * Imports a file handed to the app by an intent. A KMZ archive becomes a split marker set or a
 * session, and an XLS worksheet becomes a setup. onCreate picks a confirmation dialog from the
 * intent's MIME type. Confirming locks orientation, shows a read progress dialog and starts a
 * worker thread that reads the intent's data URI. The worker swaps that dialog for a convert
 * progress dialog and reports progress and checks cancellation through ProgressListener callbacks
 * backed by the shared progressDialog field and cancel flag. On success it starts the matching
 * screen and finishes; failures show the import error dialog, whose OK button finishes the
 * activity.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.kml.ImportException;
import com.quamenix.apps.mobile.android.Trackmaster.kml.IncorrectDataTypeException;
import com.quamenix.apps.mobile.android.Trackmaster.kml.KmlImportUtil;
import com.quamenix.apps.mobile.android.Trackmaster.ui.Multi3AlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ProgressListener;
import com.quamenix.apps.mobile.android.Trackmaster.xls.XLSUtil;
import com.quamenix.apps.mobile.android.Trackmaster.xml.StripperInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This activity handles import operations.  It supports the following types:
 * <ul>
 * <li>KMZ Session File</li>
 * <li>XLS Setup Worksheet File</li>
 * <li>KMZ Split Marker File</li>
 * </ul>
 */
public class ImportActivity extends AbstractActivity
        implements DialogInterface.OnCancelListener {

    /** Import Intent Id for a session file */
    public static final int IMPORT_SESSION = 0;
    
    /** Import Intent Id for a setup worksheet file */
    public static final int IMPORT_SETUP = 1;
    
    /** Import Intent Id for a split marker file */
    public static final int IMPORT_SPLIT_MARKER = 2;
    
    /**
     * Chooses the path in ConvertKmzThread.run: IMPORT_SPLIT_MARKER tries a split marker set first
     * and falls back to a session, while any other value goes straight to session import. The XLS
     * worker never reads it.
     */
    private int importType = IMPORT_SPLIT_MARKER;
    
    /**
     * Ids passed to showDialog and switched on in onCreateDialog; each must stay distinct, because
     * the activity keys the dialogs it creates by id.
     */
    private static final int DIALOG_DOWNLOAD_CONFIRM_KMZ = 0;
    private static final int DIALOG_CONVERT_FILE = 1;
    private static final int DIALOG_IMPORT_ERROR = 2;
    private static final int DIALOG_READ_FILE = 3;
    private static final int DIALOG_DOWNLOAD_PROMPT_XLS = 4;
    private static final int DIALOG_DOWNLOAD_CONFIRM_SESSION_XLS = 5;
    private static final int DIALOG_DOWNLOAD_CONFIRM_SETUP_XLS = 6;

    /**
     * Held so the inner thread classes can reach the content resolver, open the database and pass
     * a Context to the import utilities.
     */
    private Context context;
    
    /**
     * The progress dialog onCreateDialog built most recently, for either the read or the convert
     * step; worker threads dismiss it and feed it progress, so they act on whatever dialog this
     * field names at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by onCancel when a progress dialog is cancelled; workers read it through isCancelled and
     * after a run to decide whether to report errors or results. Nothing ever sets it back to
     * false.
     */
    private boolean cancel = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;
        setContentView(R.layout.launch);
        
        TextView bannerBottomView = (TextView) findViewById(R.id.splash_bottom_banner_view);
        bannerBottomView.setText(ActivityUtil.getAppVersion(this));

        // Get the MIME type of the intent
        String contentType = getIntent().getType();
        
        // Use passed in extra as the type of file to import
        if (getIntent().hasExtra("import")) {
            // The "import" extra overrides the default. For example, an extra of 0
            // (IMPORT_SESSION) sends a KMZ straight to session import, while no extra keeps the
            // split marker attempt first.
            importType = getIntent().getIntExtra("import", IMPORT_SPLIT_MARKER);
        }

        // Only the MIME type picks the dialog: a KMZ type asks to confirm the KMZ import, an Excel
        // type asks to confirm a setup import, and any other type shows the error dialog at once.
        if (contentType.equals("application/vnd.google-earth.kmz")) {
            // Ask the user to confirm the KMZ import
            showDialog(DIALOG_DOWNLOAD_CONFIRM_KMZ); 
        } else if (contentType.equals("application/vnd.ms-excel")) {
            // Ask the user to confirm the setup worksheet import
            showDialog(DIALOG_DOWNLOAD_CONFIRM_SETUP_XLS);
        } else {
            showDialog(DIALOG_IMPORT_ERROR);
        }
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        // Registered on both progress dialogs in onCreateDialog, so backing out of either one
        // raises the flag the running import polls.
        this.cancel = true;    
    }
    
    /**
     * Start the conversion of the KMZ file to a session.
     */
    private void convertKmz() {
        // Orientation stays locked from here until the worker's finally block unlocks it, covering
        // the whole life of the import.
        lockOrientation();
        // The read dialog comes first; the worker dismisses it once the file is open and replaces
        // it with the convert dialog.
        showDialog(DIALOG_READ_FILE);
        Uri kmzUri = getIntent().getData();
        ConvertKmzThread convertKmzThread = new ConvertKmzThread();   
        convertKmzThread.setKmzUri(kmzUri);
        convertKmzThread.start();
    }
    
    /**
     * Start the conversion of the XLS file to a session.
     */
    private void convertSessionXls() {
        // Same steps as convertSetupXls: ConvertXlsThread always imports through
        // XLSUtil.importSetupFromWorksheet, so this path also produces a setup.
        lockOrientation();
        showDialog(DIALOG_READ_FILE);
        Uri xlsUri = getIntent().getData();
        ConvertXlsThread convertXlsThread = new ConvertXlsThread();   
        convertXlsThread.setXlsUri(xlsUri);
        convertXlsThread.start();
    }
    
    /**
     * Start the conversion of the XLS file to a setup.
     */
    private void convertSetupXls() {
        lockOrientation();
        showDialog(DIALOG_READ_FILE);
        Uri xlsUri = getIntent().getData();
        ConvertXlsThread convertXlsThread = new ConvertXlsThread();   
        convertXlsThread.setXlsUri(xlsUri);
        convertXlsThread.start();
    }
 
    /**
     * Create the KMZ download confirmation dialog.
     * 
     * @return the confirmation dialog
     */
    private Dialog createDownloadConfirmKmzDialog() {
        // OK starts the KMZ conversion; Cancel finishes the activity without importing anything.
        return new OkCancelAlertDialog(this, R.string.import_confirm_dialog_title,
        		R.string.import_confirm_dialog_text,
        		new View.OnClickListener() {

                    public void onClick(View v)
                    {
                    	convertKmz();
                    }},
                    new View.OnClickListener() {

                        public void onClick(View v)
                        {
                        	finish();
                        }});
    }
   
    /**
     * Create the XLS download confirmation dialog.
     * 
     * @return the confirmation dialog
     */
    private Dialog createDownloadConfirmSessionXlsDialog() {
        return new OkCancelAlertDialog(this, R.string.import_confirm_dialog_title,
        		R.string.import_confirm_dialog_text,
        		new View.OnClickListener() {

                    public void onClick(View v)
                    {
                    	convertSessionXls();
                    }},
                    new View.OnClickListener() {

                        public void onClick(View v)
                        {
                        	finish();
                        }});
    }
   
    /**
     * Create the XLS download confirmation dialog.
     * 
     * @return the confirmation dialog
     */
    private Dialog createDownloadConfirmSetupXlsDialog() {
        return new OkCancelAlertDialog(this, R.string.import_confirm_dialog_title,
        		R.string.import_confirm_dialog_text,
        		new View.OnClickListener() {

                    public void onClick(View v)
                    {
                    	convertSetupXls();
                    }},
                    new View.OnClickListener() {

                        public void onClick(View v)
                        {
                        	finish();
                        }});
    }
    
    private Dialog createDownloadPromptXlsDialog() {

        // Three-button prompt. The button labelled for KMZ runs convertSetupXls and the one
        // labelled for XLS runs convertSessionXls, and both start the same ConvertXlsThread.
        Multi3AlertDialog multiAlertDialog
                = new Multi3AlertDialog(this, R.string.import_confirm_dialog_title,
                        R.string.import_prompt_xls_dialog_text);
        
        // Set up button 1
        multiAlertDialog.setButton1Icon(R.drawable.google_earth_24);
        multiAlertDialog.setButton1Text(R.string.save_file_dialog_kmz);
        // Only the first button gets an explicit text size, 11 density-independent pixels.
        multiAlertDialog.setButton1TextSize(
                TypedValue.COMPLEX_UNIT_DIP, 11);
        multiAlertDialog.setButton1Listener(new OnClickListener() {
            public void onClick(View v) {
                convertSetupXls();
            }
        });
        
        // Set up button 2
        multiAlertDialog.setButton2Icon(R.drawable.spreadsheet_24);
        multiAlertDialog.setButton2Text(R.string.save_file_dialog_xls);
        multiAlertDialog.setButton2Listener(new OnClickListener() {
            public void onClick(View v) {
                convertSessionXls();
            }
        });
        
        multiAlertDialog.setButton3Icon(R.drawable.dialog_cancel_24);
        multiAlertDialog.setButton3Text(R.string.dialog_cancel);
        multiAlertDialog.setButton3Listener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        return multiAlertDialog;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        String message;
        // The activity calls this the first time each id is shown and reuses the returned dialog
        // for later showDialog calls with that id, so progressDialog is reassigned only when one
        // of the two progress dialogs is first built.
        switch(id) {
            case DIALOG_DOWNLOAD_CONFIRM_KMZ:
                dialog = createDownloadConfirmKmzDialog();
                break;
            case DIALOG_CONVERT_FILE:
                message = getResources().getString(
                        R.string.import_convert_progress_dialog_message);
                progressDialog = ActivityUtil.createProgressDialog(this,
                        R.string.import_progress_dialog_title, message);
                progressDialog.setOnCancelListener(this);
                dialog = progressDialog;
                break;
            case DIALOG_IMPORT_ERROR:
                dialog = createImportErrorDialog();
                break;
            case DIALOG_READ_FILE:
                message = getResources().getString(
                        R.string.import_read_progress_dialog_message);
                progressDialog = ActivityUtil.createIndeterminateProgressDialog(this,
                        R.string.import_progress_dialog_title, message);
                progressDialog.incrementProgressBy(1);
                progressDialog.setOnCancelListener(this);
                dialog = progressDialog;
                break;
            case DIALOG_DOWNLOAD_PROMPT_XLS:
                dialog = createDownloadPromptXlsDialog();
                break;
            case DIALOG_DOWNLOAD_CONFIRM_SESSION_XLS:
                dialog = createDownloadConfirmSessionXlsDialog();
                break;
            case DIALOG_DOWNLOAD_CONFIRM_SETUP_XLS:
                dialog = createDownloadConfirmSetupXlsDialog();
                break;
            // Unknown ids fall back to the KMZ confirmation dialog.
            default:
                dialog = createDownloadConfirmKmzDialog();
                break;
        }
        
        return dialog;
    }
  
    /**
     * Create the import error dialog.
     * 
     * @return the import error dialog
     */
    private Dialog createImportErrorDialog() {
        return new OkAlertDialog(this, R.string.import_convert_error_dialog_title,
        		R.string.import_convert_error_dialog_text,
        		new View.OnClickListener() {

                    public void onClick(View v)
                    {
                    	finish();
                    }});
    }
    
    /**
     * Background worker for KMZ archives. It is also the ProgressListener the KML importer calls
     * back, which ties the importer's progress and cancellation to the activity's progressDialog
     * and cancel fields.
     */
    class ConvertKmzThread extends Thread implements ProgressListener {
        
        private Uri kmzUri = null;

        private int progress = 0;
        
        public void setKmzUri(Uri kmzUri) {
            this.kmzUri = kmzUri;
        }
        
        public void incrementProgress() {
            // Post-increment: after setMaxValue(10) the first call sets 0 and the tenth sets 9, so
            // the bar shows one step fewer than the number of calls.
            progressDialog.setProgress(progress++);
        }
        
        public boolean isCancelled() {
            // The importer polls this so it can stop early once the user cancels a progress
            // dialog.
            return cancel;
        }
        
        public void setMaxValue(int value) {
            progressDialog.setMax(value);
        }
        
        @Override
        public void run() {
            progress = 0;
            // Open the database
            TrackmasterDatabase dbHelper = new TrackmasterDatabase(context);
            // One writable connection serves the whole run, including the session fallback after a
            // failed marker import, and the finally block below closes it.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                if(importType == IMPORT_SPLIT_MARKER) {
                    importSplitMarkerSet(db);
                } else {
                    importSession(db);
                }                
            } finally {
                // Runs whether the import succeeded, failed or fell back, and also if an exception
                // the import methods do not catch escapes them. The dialog is dismissed, the
                // database closed and orientation unlocked in each case.
                progressDialog.dismiss();
                db.close();
                unlockOrientation();
            }
            
        }
        
        private void importSession(SQLiteDatabase db) {
            ZipInputStream zin = null;
            try {
                // Opens the intent's content URI as a zip archive; only the first entry is read.
                zin = new ZipInputStream(
                        context.getContentResolver().openInputStream(kmzUri));

                // This sets the input stream to the next entry
                if (zin.getNextEntry() == null) {
                    // An archive with no entries is treated as a bad file and reported through the
                    // ImportException handler below.
                    progressDialog.dismiss();
                    throw new ImportException();
                }

                progressDialog.dismiss();
                // Replaces the read dialog with the convert dialog, which the importer advances
                // through this listener.
                showDialogOnUiThread(DIALOG_CONVERT_FILE);
                // The zip stream, positioned at its first entry, reaches the KML importer wrapped
                // in a StripperInputStream; the returned id names the new session.
                long sessionId = KmlImportUtil.importSession(context,
                        new StripperInputStream(zin), db, this);
                progressDialog.dismiss();

                showToastOnUiThread(R.string.import_toast_message_to_session);

                // The new session's id goes to the analysis screen in the session_id extra, and
                // then this activity finishes.
                Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.SESSION_ANALYSIS");
                intent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.session_id", sessionId);

                startActivity(intent);

                finish();
            } catch (IncorrectDataTypeException e) {
                // A file that is not a session ends here with the error dialog; session import is
                // the last attempt and has no further fallback.
                showDialogOnUiThread(DIALOG_IMPORT_ERROR);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                showDialogOnUiThread(DIALOG_IMPORT_ERROR);
            } catch (IOException e) {
                e.printStackTrace();
                showDialogOnUiThread(DIALOG_IMPORT_ERROR);
            } catch (ImportException e) {
                e.printStackTrace();
                showDialogOnUiThread(DIALOG_IMPORT_ERROR);
            } catch (SAXException e) {
                // do not display if cancelling
                if(!cancel) {
                    e.printStackTrace();
                    showDialogOnUiThread(DIALOG_IMPORT_ERROR);
                }
            } catch (OutOfMemoryError e) {
                // Running out of memory while parsing a large file is caught, so the user sees the
                // error dialog and the thread returns normally.
                e.printStackTrace();
                showDialogOnUiThread(DIALOG_IMPORT_ERROR);
            }

            try {
                // Runs after success or any handled failure. If opening the stream failed, zin is
                // still null, and the exception from close is swallowed by the empty catch.
                zin.close();
            } catch (Exception ex) {
            }
        }
        
        /**
         * Tries the archive as a split marker set. If the importer throws
         * IncorrectDataTypeException, it calls importSession with the same database, which reopens
         * the URI from the start. Apart from that fallback, it differs from importSession only in
         * the importer, the toast and the target screen.
         */
        private void importSplitMarkerSet(SQLiteDatabase db) {
            ZipInputStream zin = null;
            try {
                zin = new ZipInputStream(
                        context.getContentResolver().openInputStream(kmzUri));

                // This sets the input stream to the next entry
                if (zin.getNextEntry() == null) {
                    progressDialog.dismiss();
                    throw new ImportException();
                }

                progressDialog.dismiss();
                showDialogOnUiThread(DIALOG_CONVERT_FILE);
                // Unlike the session importer, this call takes no Context; the returned id names
                // the new marker set.
                long markerSetId = KmlImportUtil.importSplitMarkerSet(
                        new StripperInputStream(zin), db, this);
                progressDialog.dismiss();

                showToastOnUiThread(R.string.import_toast_message_to_split_markers);

                // Opens the split marker screen on the new set, passing its id in the
                // marker_set_id extra.
                Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.SPLIT_MARKER");
                intent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.marker_set_id", markerSetId);

                startActivity(intent);

                finish();
            } catch (IncorrectDataTypeException e) {
                // Not a split marker file; try importing it as a session
                importSession(db);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                showDialogOnUiThread(DIALOG_IMPORT_ERROR);
            } catch (IOException e) {
                e.printStackTrace();
                showDialogOnUiThread(DIALOG_IMPORT_ERROR);
            } catch (ImportException e) {
                e.printStackTrace();
                showDialogOnUiThread(DIALOG_IMPORT_ERROR);
            } catch (SAXException e) {
                // do not display if cancelling
                if(!cancel) {
                    e.printStackTrace();
                    showDialogOnUiThread(DIALOG_IMPORT_ERROR);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                showDialogOnUiThread(DIALOG_IMPORT_ERROR);
            }

            try {
                // Also reached after the session fallback. That fallback opened and closed its own
                // stream from the same URI, so this closes only the marker attempt's stream.
                zin.close();
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Background worker for XLS worksheets. Like ConvertKmzThread it doubles as the importer's
     * ProgressListener, but it has a single import path and no fallback.
     */
    class ConvertXlsThread extends Thread implements ProgressListener {
        
        private Uri xlsUri = null;

        private int progress = 0;
        
        public void setXlsUri(Uri xlsUri) {
            this.xlsUri = xlsUri;
        }
        
        public void incrementProgress() {
            // Same post-increment scheme as the KMZ worker: the first call sets progress 0.
            progressDialog.setProgress(progress++);
        }
        
        public boolean isCancelled() {
            return cancel;
        }
        
        public void setMaxValue(int value) {
            progressDialog.setMax(value);
        }
        
        @Override
        public void run() {
            progress = 0;
            // Open the database
            TrackmasterDatabase dbHelper = new TrackmasterDatabase(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            InputStream input = null;
            try {
                // If the URI cannot be opened, the catch-all Exception handler below shows the
                // error dialog.
                input = context.getContentResolver().openInputStream(xlsUri);

                progressDialog.dismiss();
                showDialogOnUiThread(DIALOG_CONVERT_FILE);
                
                // The code below treats any id of zero or above as the new setup and a negative id
                // as a failed import.
                long setupId = XLSUtil.importSetupFromWorksheet(
                        context, input, db, this);

                progressDialog.dismiss();
                
                // Cancellation is checked first, so a cancelled run finishes quietly even if a
                // valid id came back.
                if(cancel) {
                    finish();
                } else if(setupId >= 0) {

                    showToastOnUiThread(R.string.import_toast_message_to_setup);

                    // Opens the setup editor on the new setup, passing its id in the setup_id
                    // extra.
                    Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.EDIT_SETUP");
                    intent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.setup_id", setupId);

                    startActivity(intent);

                    finish();
                } else {
                    showDialogOnUiThread(DIALOG_IMPORT_ERROR);
                }
            } catch (Exception e) {
                // Catches every checked and runtime exception from opening, reading or storing the
                // worksheet, so any failure ends in the error dialog.
                e.printStackTrace();
                showDialogOnUiThread(DIALOG_IMPORT_ERROR);
            } catch (OutOfMemoryError me) {
                me.printStackTrace();
                showDialogOnUiThread(DIALOG_IMPORT_ERROR);
            } finally {
                // Cleanup matches the KMZ worker's. Closing the stream sits in its own try, so a
                // null input left by a failed open cannot keep orientation locked.
                progressDialog.dismiss();
                db.close();
                try {
                    input.close();
                } catch (Exception ex) {
                }
                unlockOrientation();
            }
        }
    }
}
