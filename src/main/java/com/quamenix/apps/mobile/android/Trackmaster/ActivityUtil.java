/*
 * Provides static helpers that Android activities share: the options menu and its navigation,
 * screen orientation, dialogs, and screen metrics. It also saves and shares exports. Captured
 * views and a generated lap-times "timeslip" are written as PNG images, sessions and split marker
 * sets as KMZ zip archives, and sessions, lap times and setups as spreadsheets. Every export is
 * written into Constants.SYSTEM_TRACKMASTER_DIR after TrackmasterDirectoryCheck(true) runs. Each
 * share method first calls its matching save method, then hands the file to other apps through an
 * ACTION_SEND intent. Export methods take a ProgressListener, and each checks isCancelled() so a
 * cancelled export is never shared.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.bitmap.BitmapUtil;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.LoggerLayout;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.ProfileHelper;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.Settings;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.SettingsHelper;
import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.Setup;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.kml.KmlExportUtil;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ProgressListener;
import com.quamenix.apps.mobile.android.Trackmaster.views.CaptureView;
import com.quamenix.apps.mobile.android.Trackmaster.xls.XLSUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * Holds no instance state; every member is static and works only on the arguments passed in.
 */
public class ActivityUtil {

	/**
	 * Each menu id is also passed as the item's order in onCreateOptionsMenu, so these values fix
	 * the menu order too. They are matched again in onOptionsItemSelected, so every id must stay
	 * unique.
	 */
	private static final int MENU_LOGGER = 100;
	private static final int MENU_SESSIONS = 101;
	private static final int MENU_SPLIT_MARKERS = 102;
	private static final int MENU_PROFILE = 103;
	private static final int MENU_VEHICLES = 104;
	private static final int MENU_SETUP = 105;
	private static final int MENU_SETTINGS = 106;
	private static final int MENU_HELP = 108;
	
	private static final int MENU_MORE_APPS = 109;
	
	/**
	 * Returns true when the id is one of the menu ids above, after starting the matching screen.
	 * An unknown id returns false, so the calling activity's own handling or the framework default
	 * can run. Screens are opened through implicit intents, so each action string must match an
	 * activity's intent filter.
	 */
	public static boolean onOptionsItemSelected(MenuItem item, Activity activity) {
		switch(item.getItemId()) {
		case MENU_LOGGER:
			activity.startActivity(new Intent("com.quamenix.apps.mobile.android.Trackmaster.LOGGER"));
			return true;
		case MENU_SESSIONS:
			activity.startActivity(new Intent("com.quamenix.apps.mobile.android.Trackmaster.SESSION_MANAGEMENT"));
			return true;
		case MENU_SPLIT_MARKERS:
			activity.startActivity(new Intent("com.quamenix.apps.mobile.android.Trackmaster.SPLIT_MARKER_MANAGEMENT"));
			return true;
		case MENU_PROFILE:
			activity.startActivity(new Intent("com.quamenix.apps.mobile.android.Trackmaster.EDIT_PROFILE"));
			return true;
		case MENU_VEHICLES:
			activity.startActivity(new Intent("com.quamenix.apps.mobile.android.Trackmaster.VEHICLE_MANAGEMENT"));
			return true;
		case MENU_SETUP:
			activity.startActivity(new Intent("com.quamenix.apps.mobile.android.Trackmaster.SETUP_MANAGEMENT"));
			return true;
		case MENU_HELP:
			activity.startActivity(new Intent("com.quamenix.apps.mobile.android.Trackmaster.HELP"));
			return true;
		case MENU_SETTINGS:
			activity.startActivity(new Intent("com.quamenix.apps.mobile.android.Trackmaster.SETTINGS"));
			return true;
		case MENU_MORE_APPS:
			// Uses a VIEW intent on a web search URI, so whichever installed app handles that URI
			// opens it.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pub:\"Example Apps\"")));
			return true;
        }
		return false;
	}
	
	/**
	 * Builds the shared menu and leaves out the entry for the screen that is already showing. It
	 * detects that screen by comparing the activity's simple class name to a literal string, so
	 * renaming an activity class would bring its own entry back into its menu. The "more apps"
	 * item is added on every screen.
	 */
	public static void onCreateOptionsMenu(Menu menu, Activity activity) {
		if (!activity.getClass().getSimpleName().equals("LoggerActivity")) {
			menu.add(Menu.NONE, MENU_LOGGER, MENU_LOGGER, R.string.menu_logger).setIcon(R.drawable.menu_logger_32);
		}
		if (!activity.getClass().getSimpleName().equals("SessionManagementActivity")) {
			menu.add(Menu.NONE, MENU_SESSIONS, MENU_SESSIONS, R.string.menu_sessions).setIcon(R.drawable.menu_sessions_32);
		}
		if (!activity.getClass().getSimpleName().equals("SplitMarkerManagementActivity")) {
			menu.add(Menu.NONE, MENU_SPLIT_MARKERS, MENU_SPLIT_MARKERS, R.string.menu_split_markers).setIcon(R.drawable.menu_split_markers_32);
		}
		if (!activity.getClass().getSimpleName().equals("EditProfileActivity")) {
			menu.add(Menu.NONE, MENU_PROFILE, MENU_PROFILE, R.string.menu_profile).setIcon(R.drawable.menu_profile_32);
		}
		if (!activity.getClass().getSimpleName().equals("VehicleManagementActivity")) {
			menu.add(Menu.NONE, MENU_VEHICLES, MENU_VEHICLES, R.string.menu_vehicles).setIcon(R.drawable.menu_vehicles_32);
		}
		if (!activity.getClass().getSimpleName().equals("SetupManagementActivity")) {
			menu.add(Menu.NONE, MENU_SETUP, MENU_SETUP, R.string.menu_setup).setIcon(R.drawable.menu_setup_32);
		}
		if (!activity.getClass().getSimpleName().equals("SettingsActivity")) {
			menu.add(Menu.NONE, MENU_SETTINGS, MENU_SETTINGS, R.string.menu_settings).setIcon(R.drawable.menu_settings_32);
		}
		if (!activity.getClass().getSimpleName().equals("HelpActivity")) {
			menu.add(Menu.NONE, MENU_HELP, MENU_HELP, R.string.menu_help).setIcon(R.drawable.menu_help_32);
		}
		menu.add(Menu.NONE, MENU_MORE_APPS, MENU_MORE_APPS, R.string.menu_more_apps).setIcon(R.drawable.menu_more_apps_32);
	}
	
	/**
	 * getPackageInfo throws when the package is not installed. Any exception is caught, so every
	 * failure reads as "not present".
	 */
	public static boolean packageExists(Context context, String appPackage) {
		try {
			context.getPackageManager().getPackageInfo(appPackage, 0);
			return true;
		} catch (Exception e) { }
		return false;
	}
	
	/**
	 * Any orientation mode other than sensor or vertical, including an unrecognised value, falls
	 * back to landscape.
	 */
	public static void setOrientation(Activity activity) {
		if (SettingsHelper.getInstance(activity).getOrientationMode() == Settings.OrientationMode_Sensor) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (SettingsHelper.getInstance(activity).getOrientationMode() == Settings.OrientationMode_Vertical) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	/**
	 * Creates a spinner with no maximum for work of unknown length. The caller must show and
	 * dismiss it.
	 */
	public static ProgressDialog createIndeterminateProgressDialog(Activity activity, int title, String text) {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(title);
		progressDialog.setMessage(text);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		return progressDialog;
	}
	
	/**
	 * The maximum is 100, so callers report progress as a percentage through setProgress.
	 */
	public static ProgressDialog createProgressDialog(Activity activity, int title, String text) {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(title);
		progressDialog.setMessage(text);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		return progressDialog;
	}
	
	/**
	 * Each int button argument only acts as a flag: passing -1 leaves that button out, and any
	 * other value adds it using the matching text resource and listener. For example, passing -1
	 * for neutralButton gives a dialog with only positive and negative buttons. The message goes
	 * into the dialog_text view of the ok_cancel_dialog layout.
	 */
	public static AlertDialog createMultiDialog(Activity activity, int title, int text, int positiveButton, int positiveButtonText, DialogInterface.OnClickListener positiveButtonOnClickListener, int neutralButton, int neutralButtonText, DialogInterface.OnClickListener neutralButtonOnClickListener, int negativeButton, int negativeButtonText, DialogInterface.OnClickListener negativeButtonOnClickListener) {
		View textEntryView = LayoutInflater.from(activity).inflate(R.layout.ok_cancel_dialog, null);
		TextView dialogText = (TextView)textEntryView.findViewById(R.id.dialog_text);
		dialogText.setText(text);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
		.setIcon(R.drawable.alert_dialog_icon)
        .setView(textEntryView)
		.setTitle(title);
		if (positiveButton != -1) {
			alertDialogBuilder.setPositiveButton(positiveButtonText, positiveButtonOnClickListener);
		}
		if (neutralButton != -1) {
			alertDialogBuilder.setNeutralButton(neutralButtonText, neutralButtonOnClickListener);
		}
		if (negativeButton != -1) {
			alertDialogBuilder.setNegativeButton(negativeButtonText, negativeButtonOnClickListener);
		}
		return alertDialogBuilder.create();
	}

	/**
	 * Builds a banner such as "Demo V1.2 " followed by the by-line string; "Demo " appears only in
	 * demo mode. If the package lookup fails, the "V" stays in the text with no version after it.
	 */
	public static String getAppVersion(Context context) {
		StringBuffer bannerBottomString = new StringBuffer();
		if (SettingsHelper.getInstance(context).isDemo()) {
			bannerBottomString.append("Demo ");
		}
		try {
			bannerBottomString.append("V");
			bannerBottomString.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (Exception e) { }
		bannerBottomString.append(" ");
		bannerBottomString.append(context.getResources().getString(R.string.by_quamenix));
		return bannerBottomString.toString();
	}
	
	/**
	 * Renders the view at its measured size, so the view must already be laid out; a zero width or
	 * height makes Bitmap.createBitmap throw. A CaptureView draws itself through drawCapture
	 * instead of the normal draw. The branding footer is painted over the capture before the PNG
	 * is written, and a file of the same name is overwritten.
	 */
	public static File saveViewToFile(Context context, View view, String filename) throws FileNotFoundException, IOException {
		Bitmap capture = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(capture);
		if (view instanceof CaptureView) {
			CaptureView cv = (CaptureView)view;
			cv.drawCapture(canvas);
		} else {
			view.draw(canvas);
		}
		drawBrand(context, canvas);
		TrackmasterDirectoryCheck(true);
		File imageFile = new File(Constants.SYSTEM_TRACKMASTER_DIR, filename);
		FileOutputStream fout = new FileOutputStream(imageFile);
		try {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			capture.compress(Bitmap.CompressFormat.PNG, 100, fout);
			fout.flush();
		} finally {
			fout.close();
		}
		return imageFile;
	}
	
	/**
	 * Centres the footer text horizontally and places its baseline half a text height above the
	 * bottom edge. For example, 12 dip at density 2 gives a text size of 24.5 px, so the baseline
	 * sits at canvas height minus 12.25.
	 */
	private static void drawBrand(Context context, Canvas canvas) {
		Paint footerTextPaint = new Paint();
		footerTextPaint.setTextAlign(Align.CENTER);
		footerTextPaint.setStrokeWidth(1);
		footerTextPaint.setTypeface(Typeface.SANS_SERIF);
		footerTextPaint.setAntiAlias(true);
		footerTextPaint.setTextSize(dip2px(context, 12));
		footerTextPaint.setColor(Color.LTGRAY);
		footerTextPaint.setShadowLayer(2, 2, 2, Color.DKGRAY);
		String footerText = context.getResources().getString(R.string.logged_by_trackmaster);
		canvas.drawText(footerText, canvas.getWidth()/2, canvas.getHeight() - footerTextPaint.getTextSize()/2, footerTextPaint);
	}

	/**
	 * A KMZ here is a zip holding one KML entry written by KmlExportUtil, which also receives the
	 * listener. It returns null without touching the disk only when cancellation was requested
	 * before starting.
	 */
	public static File saveKmzSplitMarkerSet(Context context, SplitMarkerSet splitMarkerSet, String filename, ProgressListener listener) throws ParserConfigurationException, IOException {
		File kmzFile = null;
		if (listener.isCancelled()) {
			return null;
		}
		TrackmasterDirectoryCheck(true);
		kmzFile = new File(Constants.SYSTEM_TRACKMASTER_DIR, filename);
		// createNewFile does nothing if the file already exists; the FileOutputStream below
		// truncates it anyway.
		kmzFile.createNewFile();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(kmzFile));
		try {
			zos.putNextEntry(new ZipEntry("splitMarkerSet.kml"));
			KmlExportUtil.exportSplitMarkerSet(context, splitMarkerSet, zos, listener);
			zos.closeEntry();
		} finally {
			zos.close();
		}
		return kmzFile;
	}
	
	/**
	 * Returns quietly, with nothing shared, when saving produced no file or the user cancelled.
	 * The file is passed to the receiving app as a file URI with the KMZ MIME type.
	 */
	public static void shareKmzSplitMarkerSet(Context context, SplitMarkerSet splitMarkerSet, String filename, String subject, String text, ProgressListener listener) throws FileNotFoundException, IOException, ParserConfigurationException {
		File kmzFile = saveKmzSplitMarkerSet(context, splitMarkerSet, filename, listener);
		if (kmzFile == null || listener.isCancelled()) {
			return;
		}
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(kmzFile));
		intent.setType("application/vnd.google-earth.kmz");
		context.startActivity(intent);
	}
	
	/**
	 * Writes the session KML first, then adds optional profile and vehicle pictures as JPEG
	 * entries. If the KML export fails, the stream is closed and the exception rethrown, and the
	 * partly written file stays on disk.
	 */
	public static File saveKmzSession(Context context, Session currentSession, String filename, ProgressListener listener) throws FileNotFoundException, IOException, ParserConfigurationException {
		File kmzFile = null;
		if (listener.isCancelled()) {
			return null;
		}
		TrackmasterDirectoryCheck(true);
		kmzFile = new File(Constants.SYSTEM_TRACKMASTER_DIR, filename);
		kmzFile.createNewFile();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(kmzFile));
		try {
			zos.putNextEntry(new ZipEntry("session.kml"));
			KmlExportUtil.exportSession(context, currentSession, zos, listener);
			zos.closeEntry();
		} catch (Exception e) {
			zos.close();
			throw e;
		}
		// Picture entries are best effort: any exception or OutOfMemoryError while scaling or
		// compressing is swallowed, so the archive still holds the KML.
		if (ProfileHelper.getInstance(context).getProfilePic() != null) try {
			Bitmap b = BitmapUtil.getScaledBitmap(context, ProfileHelper.getInstance(context).getProfilePic(), 200f);
			zos.putNextEntry(new ZipEntry("profilePic.jpg"));
			b.compress(Bitmap.CompressFormat.JPEG, 75, zos);
			// Recycling frees the scaled bitmap's pixel memory straight after compression, which
			// lowers the chance of running out of memory on the second picture.
			b.recycle();
			zos.closeEntry();
		} catch (Exception e) {
		} catch (OutOfMemoryError oome) { }
		if (currentSession.getVehicle() != null && currentSession.getVehicle().getVehicleUri() != null) try {
			Bitmap b = BitmapUtil.getScaledBitmap(context, currentSession.getVehicle().getVehicleUri(), 200f);
			zos.putNextEntry(new ZipEntry("vehiclePic.jpg"));
			b.compress(Bitmap.CompressFormat.JPEG, 75, zos);
			b.recycle();
			zos.closeEntry();
		} catch (Exception e) {
		} catch (OutOfMemoryError oome) { }
		// Closing writes the zip central directory; without it the archive could not be read.
		zos.close();
		return kmzFile;
	}
	
	/**
	 * Like shareKmzSplitMarkerSet, it shares only a completed, uncancelled session archive.
	 */
	public static void shareKmzSession(Context context, Session currentSession, String filename, String subject, String text, ProgressListener listener) throws FileNotFoundException, IOException, ParserConfigurationException {
		File kmzFile = saveKmzSession(context, currentSession, filename, listener);
		if (kmzFile == null || listener.isCancelled()) {
			return;
		}
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(kmzFile));
		intent.setType("application/vnd.google-earth.kmz");
		context.startActivity(intent);
	}
	
	/**
	 * Unlike the KMZ savers, it checks for cancellation only after XLSUtil finishes writing. A
	 * cancelled workbook is deleted and null is returned, so callers treat null as "nothing to
	 * share".
	 */
	public static File saveXlsSession(Context context, Session currentSession, String filename, ProgressListener listener) throws RowsExceededException, FileNotFoundException, WriteException, IOException {
		TrackmasterDirectoryCheck(true);
		File xlsFile = new File(Constants.SYSTEM_TRACKMASTER_DIR, filename);
		XLSUtil.writeSessionWorkbook(context, currentSession, xlsFile, listener);
		if (listener.isCancelled()) {
			xlsFile.delete();
			xlsFile = null;
		}
		return xlsFile;
	}
	
	/**
	 * Sends the session workbook with the spreadsheet MIME type; a null file or a cancelled export
	 * stops before any intent is sent.
	 */
	public static void shareXlsSession(Context context, Session currentSession, String filename, String subject, String text, ProgressListener listener) throws RowsExceededException, FileNotFoundException, WriteException, IOException {
		File xlsFile = saveXlsSession(context, currentSession, filename, listener);
		if (xlsFile == null || listener.isCancelled()) {
			return;
		}
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(xlsFile));
		intent.setType("application/vnd.ms-excel");
		context.startActivity(intent);
	}
	
	/**
	 * Follows the same write-then-check pattern as saveXlsSession, but builds the lap-times
	 * workbook.
	 */
	public static File saveXlsLapTimes(Context context, Session currentSession, String filename, ProgressListener listener) throws RowsExceededException, FileNotFoundException, WriteException, IOException {
		TrackmasterDirectoryCheck(true);
		File xlsFile = new File(Constants.SYSTEM_TRACKMASTER_DIR, filename);
		XLSUtil.writeLapTimesWorkbook(context, currentSession, xlsFile, listener);
		if (listener.isCancelled()) {
			xlsFile.delete();
			xlsFile = null;
		}
		return xlsFile;
	}
	
	/**
	 * Shares the lap-times workbook only when saving succeeded and was not cancelled.
	 */
	public static void shareXlsLapTimes(Context context, Session currentSession, String filename, String subject, String text, ProgressListener listener) throws RowsExceededException, FileNotFoundException, WriteException, IOException {
		File xlsFile = saveXlsLapTimes(context, currentSession, filename, listener);
		if (xlsFile == null || listener.isCancelled()) {
			return;
		}
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(xlsFile));
		intent.setType("application/vnd.ms-excel");
		context.startActivity(intent);
	}
	
	/**
	 * Writes a setup instead of a session. Cancellation is again detected only after writing, and
	 * the file is then deleted.
	 */
	public static File saveXlsSetup(Context context, Setup setup, String filename, ProgressListener listener) throws RowsExceededException, FileNotFoundException, WriteException, IOException {
		TrackmasterDirectoryCheck(true);
		File xlsFile = new File(Constants.SYSTEM_TRACKMASTER_DIR, filename);
		XLSUtil.writeSetupWorkbook(context, setup, xlsFile, listener);
		if (listener.isCancelled()) {
			xlsFile.delete();
			xlsFile = null;
		}
		return xlsFile;
	}
	
	/**
	 * Shares the setup workbook using the same null and cancellation guard as the other share
	 * methods.
	 */
	public static void shareXlsSetup(Context context, Setup setup, String filename, String subject, String text, ProgressListener listener) throws RowsExceededException, FileNotFoundException, WriteException, IOException {
		File xlsFile = saveXlsSetup(context, setup, filename, listener);
		if (xlsFile == null || listener.isCancelled()) {
			return;
		}
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(xlsFile));
		intent.setType("application/vnd.ms-excel");
		context.startActivity(intent);
	}
	
	/**
	 * These dialog factories only build an OkAlertDialog with fixed title and text resources;
	 * showing it is left to the caller.
	 */
	public static Dialog createShareErrorDialog(Context context) {
		return new OkAlertDialog(context, R.string.share_error_dialog_title, R.string.share_error_dialog_text, null);
	}
	
	public static Dialog createSaveImageSuccessDialog(Context context) {
		return new OkAlertDialog(context, R.string.save_image_success_dialog_title, context.getResources().getString(R.string.save_image_success_dialog_text), null);
	}

	public static Dialog createSaveErrorDialog(Context context) {
		return new OkAlertDialog(context, R.string.save_error_dialog_title, R.string.save_error_dialog_text, null);
	}
	
	public static Dialog createSaveSuccessDialog(Context context) {
		return new OkAlertDialog(context, R.string.save_success_dialog_title, context.getResources().getString(R.string.save_success_dialog_text), null);
	}
	
	/**
	 * The metrics describe the default display in its current rotation, so width and height swap
	 * when the device rotates.
	 */
	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	
	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
	
	/**
	 * Returns the longer side whatever the rotation; a 480 by 800 display gives 800 in portrait
	 * and in landscape.
	 */
	public static int getMaximumScreenDimension(Context context) {
		int maxSize;
		
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		if (dm.heightPixels > dm.widthPixels) {
			maxSize = dm.heightPixels;
		} else {
			maxSize = dm.widthPixels;
		}
		return maxSize;
	}
	
	/**
	 * Adds 0.5 but returns a float, so rounding only happens when a caller casts to int. For
	 * example, 12 dip at density 1.5 gives 18.5, which casts to 18.
	 */
	public static float dip2px(Context context, float dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return dip * density + 0.5f;
	}
	
	/**
	 * Grants read permission on the URI so the receiving app can open the saved PNG.
	 */
	public static void shareView(Context context, View view, String subject, String text, String filename) throws FileNotFoundException, IOException {
		File imageFile = saveViewToFile(context, view, filename);
		
		Uri uri = Uri.fromFile(imageFile);
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType("image/png");
		context.startActivity(intent);
	}
	
	/**
	 * Draws the laps table over a "timeslip" background image. The background is decoded with
	 * inScaled off, so its pixel size does not depend on screen density. That keeps the fixed
	 * pixel coordinates below lined up on every device.
	 */
	public static File saveLapTimesToFile(Context context, String filename, Session currentSession) throws IOException {
		Drawable trackmasterLogo = context.getResources().getDrawable(R.drawable.trackmaster_32);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap timeslipBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.timeslip, options);
		int timeslipWidth = timeslipBitmap.getWidth();
		int timeslipHeight = timeslipBitmap.getHeight();
		int lapCount = currentSession.size();
		int extraLines = 0; 
		// Lap rows start at baseline 280 and sit 20 px apart, and the base image has room for 8 of
		// them. Each lap past 8 adds 20 px of height; for example, 10 laps give extraLines 2,
		// making the image 40 px taller.
		if (lapCount >= 9) {
			extraLines = lapCount - 8;
		}
		Bitmap lapTimesBitmap = Bitmap.createBitmap(timeslipWidth, timeslipHeight + 20*extraLines, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(lapTimesBitmap);
		// With 7 or 8 laps, extraLines is 0, so the destination rect equals the source rect and
		// the result matches a plain draw. With more than 8 laps, the background is stretched
		// vertically to fill the taller bitmap.
		if (lapCount < 7) {
			canvas.drawBitmap(timeslipBitmap, 0, 0, null);
		} else {
			Rect src = new Rect(0,0,timeslipWidth,timeslipHeight);
			Rect dst = new Rect(0,0,timeslipWidth,timeslipHeight+(20*extraLines));
			canvas.drawBitmap(timeslipBitmap, src, dst, null);
		}
		
		// Loads a dot-matrix font from the app's assets; both paints below use it.
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DOTMATRI.TTF");
		
		// The text size of 18 is in raw pixels, not dip, so it matches the unscaled background.
		// The centred paint is used for the title and footer lines, and the left-aligned paint for
		// labels and rows.
		Paint ctrTxtPaint = new Paint();
		ctrTxtPaint.setTextAlign(Align.CENTER);
		ctrTxtPaint.setStrokeWidth(2);
		ctrTxtPaint.setAntiAlias(true);
		ctrTxtPaint.setTextSize(18);
		ctrTxtPaint.setColor(Color.BLACK);
		ctrTxtPaint.setTypeface(typeface);
		
		Paint lftTxtPaint = new Paint();
		lftTxtPaint.setTextAlign(Align.LEFT);
		lftTxtPaint.setStrokeWidth(2);
		lftTxtPaint.setAntiAlias(true);
		lftTxtPaint.setTextSize(18);
		lftTxtPaint.setColor(Color.BLACK);
		lftTxtPaint.setTypeface(typeface);
		
		// Places the logo at its intrinsic size, with its left edge 65 px in from the right edge
		// and its top 5 px from the top.
		trackmasterLogo.setBounds(timeslipWidth-65, 5, timeslipWidth - 65 + trackmasterLogo.getIntrinsicWidth(), 5 + trackmasterLogo.getIntrinsicHeight());
		trackmasterLogo.draw(canvas);
		canvas.drawText(context.getResources().getString(R.string.laps_image_title), timeslipWidth/2, 25, ctrTxtPaint);
		// The footer is measured from the stretched height, so it stays 25 px above the bottom
		// however many laps are drawn.
		canvas.drawText(context.getResources().getString(R.string.trackmaster_web_url), timeslipWidth/2, (timeslipHeight+(20*extraLines))-25, ctrTxtPaint);
		String sessionName = currentSession.getName();
		// Long session names are cut so the session line stays within the slip's width.
		if (sessionName.length() > 25) {
			sessionName = sessionName.substring(0,26);
		}
		canvas.drawText(context.getResources().getString(R.string.session_label) + " " + sessionName, 20, 50, lftTxtPaint);
		canvas.drawText(context.getResources().getString(R.string.recorded_label) + ": " + FormatUtil.getShortDateFormat().format(new Date(currentSession.getTime())), 20, 70, lftTxtPaint);
		// Missing weather, wind and humidity values are shown as "-" through nullCheck.
		canvas.drawText(context.getResources().getString(R.string.weather_label) + ": " + nullCheck(currentSession.getWeather()), 20, 90, lftTxtPaint);
		canvas.drawText(context.getResources().getString(R.string.wind_label) + ": " + nullCheck(currentSession.getWind()), 20, 110, lftTxtPaint);
		canvas.drawText(context.getResources().getString(R.string.humidity_label) + ": " + nullCheck(currentSession.getHumidity()), 20, 130, lftTxtPaint);
		canvas.drawText(context.getResources().getString(R.string.temperature_label) + ": " + ConversionUtil.convertToTemp(currentSession.getTemp()) + " " + ConversionUtil.getTemperatureUnits(context), 20, 150, lftTxtPaint);
		// Pressure is derived from the session temperature and the altitude of the first data
		// point of lap 0. The session therefore needs at least one lap with a data point.
		canvas.drawText(context.getResources().getString(R.string.pressure_label) + ": " + FormatUtil.getOneDecimalFormat().format(ConversionUtil.convertToPressure(context, currentSession.getTemp(),(float)currentSession.get(0).getFirstDataPoint().getAltitude())) + " " + ConversionUtil.getPressureUnits(context), 20, 170, lftTxtPaint);
		// The vehicle and weight lines are drawn only when a vehicle is set; otherwise baselines
		// 200 and 220 stay blank.
		if (currentSession.getVehicle() != null) {
			canvas.drawText(context.getResources().getString(R.string.edit_session_vehicle_label) + " " + currentSession.getVehicle().getVehicle(), 20, 200, lftTxtPaint);
			canvas.drawText(context.getResources().getString(R.string.edit_vehicle_weight_label) + " " + FormatUtil.getTwoDecimalFormat().format(ConversionUtil.convertToWeight(context, currentSession.getVehicle().getWeight())) + " " + ConversionUtil.getWeightUnits(context), 20, 220, lftTxtPaint);
		}
		// The headers use the same x positions, 20, 100 and 250, as the lap rows below, so the
		// columns line up.
		canvas.drawText(context.getResources().getString(R.string.laps_list_label_lap), 20, 250, lftTxtPaint);
		canvas.drawText(context.getResources().getString(R.string.laps_list_label_top_speed), 100, 250, lftTxtPaint);
		canvas.drawText(context.getResources().getString(R.string.laps_list_label_time), 250, 250, lftTxtPaint);

		
		for (int i = 0 ; i < lapCount ; ++i) {
			Lap lap = currentSession.get(i);
			String lapTopSpeedText = FormatUtil.getTwoDecimalFormat().format(ConversionUtil.convertToSpeed(context, lap.getTopSpeed()))
			+ " " + ConversionUtil.getSpeedUnits(context);
			// The lap time is wrapped in a Date and formatted with the timer format, so getLapTime
			// is used as milliseconds.
			String lapTimeText = FormatUtil.getTimerFormat().format(new Date(lap.getLapTime()));
			canvas.drawText(lap.getLapName(), 20, 280 + (i*20), lftTxtPaint);
			canvas.drawText(lapTopSpeedText, 100, 280 + (i*20), lftTxtPaint);
			canvas.drawText(lapTimeText, 250, 280 + (i*20), lftTxtPaint);
		}
		
		// Writes the PNG into the export directory the same way saveViewToFile does, overwriting
		// any file with the same name.
		TrackmasterDirectoryCheck(true);
		File imageFile = new File(Constants.SYSTEM_TRACKMASTER_DIR, filename);
		FileOutputStream fout = new FileOutputStream(imageFile);
		try {
			lapTimesBitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
			fout.flush();
		} finally {
			fout.close();
		}
		return imageFile;
	}
	
	/**
	 * Renders the laps image and shares it as a PNG with a read grant on the file URI.
	 */
	public static void shareLapTimesImage(Context context, Session currentSession, String subject, String text, String filename) throws IOException {
		File imageFile = saveLapTimesToFile(context, filename, currentSession);
		
		Uri uri = Uri.fromFile(imageFile);
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType("image/png");
		context.startActivity(intent);
	}
	
	/**
	 * When makeDir is true and the directory is missing, it calls mkdir, which creates only the
	 * last path component, and returns true. In every other case it reports whether the directory
	 * exists.
	 */
	public static boolean TrackmasterDirectoryCheck(boolean makeDir) {
		File trackmasterDirectory = new File(Constants.SYSTEM_TRACKMASTER_DIR);
		if (makeDir && !trackmasterDirectory.exists()) {
			trackmasterDirectory.mkdir();
			return true;
		} else {
			return trackmasterDirectory.exists();
		}
	}
	
	/**
	 * Scans all installed packages and picks those whose name contains
	 * "Trackmaster.layouts.logger", using each one's application label as its display name. It
	 * returns an empty list when none match. Collections.sort relies on LoggerLayout's own
	 * comparison for the order.
	 */
	public static ArrayList<LoggerLayout> findLoggerLayouts(Context context) {
		ArrayList<LoggerLayout> layouts = new ArrayList<LoggerLayout>();
		
		PackageManager pm = context.getPackageManager();  
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		
		if (packages != null) {
			Iterator<PackageInfo> iter = packages.iterator();
			while (iter.hasNext()) {
				PackageInfo pi = iter.next();
				String packageName = pi.packageName;
				if (packageName.indexOf("Trackmaster.layouts.logger") >= 0) {
					String name = pi.applicationInfo.loadLabel(pm).toString();
					layouts.add(new LoggerLayout(name, packageName));
				}
			}
		}
		Collections.sort(layouts);
		return layouts;
	}
	
	/**
	 * Turns null into "-" for display; any other value, including an empty string, is returned
	 * unchanged.
	 */
	public static String nullCheck(String value) {
		if (value == null) {
			value = "-";
		}
		return value;
	}
}
