/*
 * Produces PNG images for sharing in one of two ways: a snapshot of an on-screen view with a
 * caption stamped along its bottom edge, or a lap-times slip drawn from a session's data over a
 * background bitmap. Each save method renders onto an ARGB_8888 bitmap and writes it to
 * Constants.SYSTEM_TRACKMASTER_DIR under the given title, replacing any file of that name. Each
 * share method first calls its matching save method. It then registers the file in the device
 * media store and starts an ACTION_SEND activity that carries the returned content Uri.
 */
package com.quamenix.apps.mobile.android.Trackmaster.image;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.view.View;

import com.quamenix.apps.mobile.android.Trackmaster.ActivityUtil;
import com.quamenix.apps.mobile.android.Trackmaster.Constants;
import com.quamenix.apps.mobile.android.Trackmaster.R;
import com.quamenix.apps.mobile.android.Trackmaster.bitmap.BitmapUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.util.ProgressListener;
import com.quamenix.apps.mobile.android.Trackmaster.views.CaptureView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ImageUtil {

	/**
	 * Saves the view through saveViewAsImage, then shares it; any file or media store failure
	 * propagates before an activity is started.
	 */
	public static void shareViewAsImage(Context c, View v, String subject, String text, String title, ProgressListener listener) throws FileNotFoundException, IOException {
		
		File imgFile = saveViewAsImage(c,v,title,listener);
		
		ContentValues values = new ContentValues(7);
	    values.put(Images.Media.TITLE, title);
	    values.put(Images.Media.DISPLAY_NAME, title);
	    values.put(Images.Media.DATE_TAKEN, new Date().getTime());
	    values.put(Images.Media.MIME_TYPE, "image/png");
	    // The bucket id is the hash of the full file path, so images saved to the same path get
	    // the same bucket id.
	    values.put(Images.ImageColumns.BUCKET_ID, imgFile.getPath().hashCode());
	    values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, title);
	    // The raw "_data" column points the media store entry at the PNG just written rather than
	    // copying its bytes.
	    values.put("_data", imgFile.getPath());
	    Uri photoUri = c.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
	    
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    // The receiving app gets read access to the Uri for this one intent only.
	    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
	    shareIntent.putExtra(Intent.EXTRA_TEXT,text);
	    shareIntent.putExtra(Intent.EXTRA_STREAM,photoUri);
	    shareIntent.setType("image/png");
	    c.startActivity(shareIntent);
		
	}
	
	/**
	 * Draws the slip header, session details and one row per lap, then writes the PNG and returns
	 * its File; heights and offsets are in raw pixels of the background bitmap.
	 */
	public static File saveLapTimesAsImage(Context c, Session s, String title, ProgressListener listener) throws IOException {
		
		Drawable d = c.getResources().getDrawable(R.drawable.timeslip_logo);
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Disabling density scaling keeps the bitmap at its stored pixel size, so the fixed pixel
		// offsets below land in the same place on every screen.
		options.inScaled = false;
		
		Bitmap timeslip = BitmapFactory.decodeResource(c.getResources(), R.drawable.timeslip, options);
		int ts_width = timeslip.getWidth();
		int ts_height = timeslip.getHeight();
		int labelrows = 0;
		int marginx = 20;
		int marginy = 50;
		int lapcnt = s.size();
		
		// the timeslip background holds eight laps; extra laps stretch it by one row each
		if(lapcnt > 8)
			labelrows = lapcnt - 8;
		
		
		// Example: with 10 laps, labelrows is 2, so the canvas is 40 px taller than the
		// background.
		Bitmap canvasBitmap = Bitmap.createBitmap(ts_width, ts_height + (labelrows * 20), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBitmap);
		
		// With 7 or 8 laps labelrows is still 0, so the stretched branch draws at the original
		// size anyway.
		if(lapcnt < 7) {
			canvas.drawBitmap(timeslip, 0, 0, null);
		} else {
			Rect src = new Rect(0,0,ts_width,ts_height);
			Rect dst = new Rect(0,0,ts_width,ts_height + (labelrows * 20));
			canvas.drawBitmap(timeslip, src, dst, null);
		}
		
		if(s.getVehicle() != null && s.getVehicle().getVehicleUri() != null) {
	        try {
	        	
		        Bitmap b = BitmapUtil.getScaledBitmap(c, s.getVehicle().getVehicleUri(), 200F);
		        BitmapDrawable bm = new BitmapDrawable(b);
		        // Alpha 100 out of 255 draws the vehicle photo faded, so the text drawn later
		        // stays readable over it.
		        bm.setAlpha(100);
		        // If the vehicle image fails to load or runs out of memory, the catches below
		        // leave it out and the rest of the slip is still drawn.
		        bm.setBounds(ts_width/2 + 20, ts_height/8 + marginx, ts_width/2 + marginx + bm.getIntrinsicWidth(), ts_height/8 + marginx + bm.getIntrinsicHeight());
		        bm.draw(canvas);
	        
	        } catch(Exception e) {
	        	
	        } catch(OutOfMemoryError e) {
	        	
	        }
		}
		
		AssetManager am = c.getAssets();
		Typeface tf = Typeface.createFromAsset(am, "fonts/DOTMATRI.TTF");
		
		Paint cstr = new Paint();
		cstr.setTextAlign(Paint.Align.CENTER);
		cstr.setStrokeWidth(2);
		cstr.setAntiAlias(true);
		cstr.setTextSize(18);
		cstr.setColor(Color.BLACK);
		cstr.setTypeface(tf);

		Paint lstr = new Paint();
		lstr.setTextAlign(Paint.Align.LEFT);
		lstr.setStrokeWidth(2);
		lstr.setAntiAlias(true);
		lstr.setTextSize(18);
		lstr.setColor(Color.BLACK);
		lstr.setTypeface(tf);
		
		// The logo is pinned 65 px in from the right edge and 5 px down from the top.
		d.setBounds(ts_width-65, 5, (ts_width-65) + d.getIntrinsicWidth(), 5 + d.getIntrinsicHeight());
		d.draw(canvas);
		
		canvas.drawText(c.getResources().getString(R.string.laps_image_title), ts_width/2, 25, cstr);
		// The footer baseline moves down by 20 px for every extra lap row, so it stays 25 px above
		// the stretched bottom edge.
		canvas.drawText(c.getResources().getString(R.string.trackmaster_web_url), ts_width/2, (ts_height - 25) + (labelrows * 20), cstr);

		String sessionname = s.getName();
		
		// Names longer than 25 characters keep their first 26 characters.
		if(sessionname.length() > 25)
			sessionname = sessionname.substring(0,26);
		
		canvas.drawText(c.getResources().getString(R.string.session_label) + " " + sessionname, marginx, marginy, lstr);
		canvas.drawText(c.getResources().getString(R.string.recorded_label) + ": " + FormatUtil.getShortDateFormat().format(new Date(s.getTime())), marginx, marginy + 20, lstr);
		
		// Weather, wind and humidity rows have fixed slots, so a missing value leaves a gap rather
		// than shifting the lines below it up.
		if(s.getWeather() != null) {
			canvas.drawText(c.getResources().getString(R.string.weather_label) + ": " + s.getWeather(), marginx, marginy + 40, lstr);
		}
		
		if(s.getWind() != null) {
			canvas.drawText(c.getResources().getString(R.string.wind_label) + ": " + s.getWind(), marginx, marginy + 60, lstr);
		}

		if(s.getHumidity() != null) {
			canvas.drawText(c.getResources().getString(R.string.humidity_label) + ": " + s.getHumidity(), marginx, marginy + 80, lstr);
		}
		
		canvas.drawText(c.getResources().getString(R.string.temperature_label) + ": " + ConversionUtil.convertToTemp(s.getTemp()) + " " + ConversionUtil.getTemperatureUnits(c), marginx, marginy + 100, lstr);
		// Pressure is derived from the session temperature and the altitude of the first lap's
		// first data point, so the session must hold at least one lap.
		canvas.drawText(c.getResources().getString(R.string.pressure_label) + ": " + FormatUtil.getOneDecimalFormat().format(ConversionUtil.convertToPressure(c, s.getTemp(), (float) s.get(0).getFirstDataPoint().getAltitude())) + " " + ConversionUtil.getPressureUnits(c), marginx, marginy + 120, lstr);
								
		if(s.getVehicle() != null) {
			canvas.drawText(c.getResources().getString(R.string.edit_session_vehicle_label) + " " + s.getVehicle().getVehicle(), marginx, marginy + 150, lstr);
			canvas.drawText(c.getResources().getString(R.string.edit_vehicle_weight_label) + " " + FormatUtil.getTwoDecimalFormat().format(ConversionUtil.convertToWeight(c, s.getVehicle().getWeight())) + " " + ConversionUtil.getWeightUnits(c), marginx, marginy + 170, lstr);
		}

		// Column x positions are 20, 100 and 250 px, and the lap rows below use the same
		// positions.
		canvas.drawText(c.getResources().getString(R.string.laps_list_label_lap), marginx, marginy + 200, lstr);
		canvas.drawText(c.getResources().getString(R.string.laps_list_label_top_speed), marginx + 80, marginy + 200, lstr);
		canvas.drawText(c.getResources().getString(R.string.laps_list_label_time), marginx + 230, marginy + 200, lstr);
		
		for(int i = 0; i < lapcnt; i++) {
					
			Lap l = s.get(i);
			String topspeed = FormatUtil.getTwoDecimalFormat().format(ConversionUtil.convertToSpeed(c, l.getTopSpeed())) + " " + ConversionUtil.getSpeedUnits(c);
			String laptime = FormatUtil.getTimerFormat().format(new Date(l.getLapTime()));

			// Lap i is drawn at baseline 280 + 20i; for example, the tenth lap (i = 9) lands at
			// 460.
			canvas.drawText(l.getLapName(), marginx, (i*20) + (marginy + 230), lstr);
			canvas.drawText(topspeed, marginx + 80, (i*20) + (marginy + 230), lstr);
			canvas.drawText(laptime, marginx + 230, (i*20) + (marginy + 230), lstr);
		
		}
		
		ActivityUtil.TrackmasterDirectoryCheck(true);
		File photo = new File(Constants.SYSTEM_TRACKMASTER_DIR,title);
	    // FileOutputStream truncates an existing file with the same title.
	    FileOutputStream fout = new FileOutputStream(photo);
	    
	    canvasBitmap.compress(Bitmap.CompressFormat.PNG,100, fout);
	    fout.flush();
	    fout.close();
	    
	    return photo;
	}
	
	/**
	 * Saves the lap slip through saveLapTimesAsImage, then publishes and shares it the same way as
	 * shareViewAsImage.
	 */
	public static void shareLapTimesAsImage(Context c, Session s, String subject, String text, String title, ProgressListener listener) throws IOException {
		
		File imgFile = saveLapTimesAsImage(c,s,title,listener);
		
		ContentValues values = new ContentValues(7);
	    values.put(Images.Media.TITLE, title);
	    values.put(Images.Media.DISPLAY_NAME, title);
	    values.put(Images.Media.DATE_TAKEN, new Date().getTime());
	    values.put(Images.Media.MIME_TYPE, "image/png");
	    values.put(Images.ImageColumns.BUCKET_ID, imgFile.getPath().hashCode());
	    values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, title);
	    values.put("_data", imgFile.getPath());
	    Uri photoUri = c.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
	    
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
	    shareIntent.putExtra(Intent.EXTRA_TEXT,text);
	    shareIntent.putExtra(Intent.EXTRA_STREAM,photoUri);
	    shareIntent.setType("image/png");
	    c.startActivity(shareIntent);
		
	}
	
	/**
	 * The bitmap takes the view's measured size, so the view must already have been measured; a
	 * zero width or height makes createBitmap throw.
	 */
	public static File saveViewAsImage(Context c, View v, String title, ProgressListener listener) throws FileNotFoundException, IOException {
		
		Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    
	    // A CaptureView renders through its own drawCapture; any other view is drawn as it appears
	    // on screen.
	    if(v instanceof CaptureView) {
	    	((CaptureView) v).drawCapture(canvas);
	    } else {
	    	v.draw(canvas);
	    }
	    
	    // The caption is drawn after the content so that it sits on top of it.
	    drawBrand(c, canvas);
		
	    ActivityUtil.TrackmasterDirectoryCheck(true);
	    
		File photo = new File(Constants.SYSTEM_TRACKMASTER_DIR,title);
	    FileOutputStream fout = new FileOutputStream(photo);
	    
	    bitmap.compress(Bitmap.CompressFormat.PNG,100, fout);
	    fout.flush();
	    fout.close();
	    
	    return photo;
	    
	}
	
	/**
	 * Writes the caption string centred horizontally near the bottom edge in light grey with a
	 * dark grey shadow.
	 */
	private static void drawBrand(Context c, Canvas canvas){
		
		Paint textPaint = new Paint();
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setStrokeWidth(1);
		textPaint.setTypeface(Typeface.SANS_SERIF);
		textPaint.setAntiAlias(true);
	    textPaint.setTextSize(dip2px(c, 12));
	    textPaint.setColor(Color.LTGRAY);
	 	textPaint.setShadowLayer(2, 2, 2, Color.DKGRAY);
	 	
		// The baseline sits half a text height above the bottom; for example, a 800 px tall canvas
		// with 24.5 px text gets a baseline at 787.75.
		canvas.drawText(c.getResources().getString(R.string.logged_by_trackmaster), canvas.getWidth()/2, canvas.getHeight()-(textPaint.getTextSize()/2), textPaint);
	    
	}
	
	/**
	 * Converts density-independent units to pixels and adds 0.5; for example, 12 dip at density
	 * 2.0 gives 24.5.
	 */
	public static float dip2px(Context c, float dip){
	    float scale = c.getResources().getDisplayMetrics().density;
	    return dip * scale + 0.5f;
	}
	
}
