package com.quamenix.apps.mobile.android.Trackmaster.xls;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.quamenix.apps.mobile.android.Trackmaster.ActivityUtil;
import com.quamenix.apps.mobile.android.Trackmaster.R;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.ProfileHelper;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.Settings;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.SettingsHelper;
import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Data;
import com.quamenix.apps.mobile.android.Trackmaster.data.DataLabelUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.Setup;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * Utility class for exporting and importing session data to and from Excel XLS worksheets.
 */
public class XLSUtil 
{
	/** Return value when an error occurs */
	private static final int XLS_ERROR = -1;
	/** Return value when an operation is canceled */
	private static final int XLS_CANCEL = -2;
	
	/** Standard font for labels */
	private static WritableFont boldArial10Font = new WritableFont (WritableFont.ARIAL, 10, WritableFont.BOLD);
	/** Standard font for data */
	private static WritableFont arial10Font = new WritableFont (WritableFont.ARIAL, 10, WritableFont.NO_BOLD);
	
	/** Standard format for labels */
	private static WritableCellFormat boldArial10Format = new WritableCellFormat(boldArial10Font);
	/** Standard format for data */
	private static WritableCellFormat arial10Format = new WritableCellFormat(arial10Font);
	/** Two decimal format for data */
	private static WritableCellFormat twoDecimalArial10Format = new WritableCellFormat(arial10Font, NumberFormats.FLOAT);

	/** jxl binds fonts and formats to the first workbook that uses them, so each workbook gets new ones. */
	private static void newFormats() {
		boldArial10Font = new WritableFont (WritableFont.ARIAL, 10, WritableFont.BOLD);
		arial10Font = new WritableFont (WritableFont.ARIAL, 10, WritableFont.NO_BOLD);
		boldArial10Format = new WritableCellFormat(boldArial10Font);
		arial10Format = new WritableCellFormat(arial10Font);
		twoDecimalArial10Format = new WritableCellFormat(arial10Font, NumberFormats.FLOAT);
	}

	
	/**
	 * Returns the contents of the given worksheet cell coordinates as a string value.  If the
	 * cell can't be read, it returns the given default value <code>defVal</code>.
	 * 
	 * @param sheet workbook sheet
	 * @param col column number (0 = first column)
	 * @param row row number (0 = first row)
	 * @param defVal default value to return if the cell contents are null or an exception occurs
	 * 
	 * @return the contents of the cell or <code>defVal</code> if the cell contents are null or an 
	 * exception occurs
	 */
	private static String getCellContents (Sheet sheet, int col, int row, String defVal)
	{
		String val = null;
		try
		{
			// Any exception here ends in defVal, including the one thrown when sheet is null. A
			// workbook without the expected sheet therefore reads as all defaults.
			val = sheet.getCell(col, row).getContents();
		} 
		catch (Exception e)
		{
			// Assign null value
			val = null;
		}
		// Only null falls back to defVal. An empty string read from a blank cell is returned as it
		// is.
		if (val == null) val = defVal;
		return val;
	}
	
	/**
	 * Returns the contents of the given worksheet cell coordinates as an integer value.  If the
	 * cell is empty, it returns the given default value <code>defVal</code>.
	 * 
	 * @param sheet workbook sheet
	 * @param col column number (0 = first column)
	 * @param row row number (0 = first row)
	 * @param defVal default value to return if cell value is empty or an exception occurs
	 * 
	 * @return the contents of the cell or <code>defVal</code> if the cell is empty or an 
	 * exception occurs
	 */
	private static int getCellContents (Sheet sheet, int col, int row, int defVal)
	{
		int val = defVal;
		try
		{
			// Trimmed first, so padded text parses. Text that is not a whole number, such as
			// "12.5" or an empty cell, gives defVal.
			val = Integer.parseInt(sheet.getCell(col, row).getContents().trim());
		} 
		catch (Exception e)
		{
			// Assign default value and clear the exception
			val = defVal;
		}
		return val;
	}
	
	/**
	 * Returns the contents of the given worksheet cell coordinates as a float value.
	 * If the cell is empty, it returns the given default value <code>defVal</code>.
	 * 
	 * @param sheet workbook sheet
	 * @param col column number (0 = first column)
	 * @param row row number (0 = first row)
	 * @param defVal default value to return if cell value is empty or an exception occurs
	 * 
	 * @return the contents of the cell or <code>defVal</code> if the cell is empty or an 
	 * exception occurs
	 */
	private static float getCellContents (Sheet sheet, int col, int row, float defVal)
	{
		float val = defVal;
		try
		{
			// Accepts decimal text such as "12.5" after trimming. Empty or non-numeric text gives
			// defVal.
			val = Float.parseFloat(sheet.getCell(col, row).getContents().trim());
		} 
		catch (Exception e)
		{
			// Assign default value and clear the exception
			val = defVal;
		}
		return val;
	}
	
	/**
	 * Returns the contents of the given worksheet cell coordinates as a double value.
	 * If the cell is empty, it returns the given default value <code>defVal</code>.
	 * 
	 * @param sheet workbook sheet
	 * @param col column number (0 = first column)
	 * @param row row number (0 = first row)
	 * @param defVal default value to return if cell value is empty or an exception occurs
	 * 
	 * @return the contents of the cell or <code>defVal</code> if the cell is empty or an 
	 * exception occurs
	 */
	private static double getCellContents (Sheet sheet, int col, int row, double defVal)
	{
		double val = defVal;
		try
		{
			// Double parsing keeps full precision for latitude and longitude. As with the float
			// version, empty or non-numeric text gives defVal.
			val = Double.parseDouble(sheet.getCell(col, row).getContents().trim());
		} 
		catch (Exception e)
		{
			// Assign default value and clear the exception
			val = defVal;
		}
		return val;
	}
	
	
	/**
	 * Export session meta data and lap data to an Excel XLS workbook
	 * 
	 * @param context
	 * @param session
	 * @param file
	 * @param progressListener
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws RowsExceededException
	 * @throws WriteException
	 */
	public static void writeSessionWorkbook (Context context, Session session, File file, ProgressListener progressListener) throws IOException, FileNotFoundException, RowsExceededException, WriteException
	{
		newFormats();
		// Set XLS workbook export parameters
		WorkbookSettings workbookSettings = new WorkbookSettings();
		// Approximate size of XLS file content
		workbookSettings.setInitialFileSize (session.getDataCount()*330);
		// With a temporary file during write, cell data is buffered on external storage rather
		// than held in memory. That storage must be writable for any export to succeed.
		workbookSettings.setTemporaryFileDuringWriteDirectory (Environment.getExternalStorageDirectory());
		workbookSettings.setUseTemporaryFileDuringWrite (true);
		
		// Create the workbook for writing
		WritableWorkbook workbook = Workbook.createWorkbook (file, workbookSettings);
		
		// Add description worksheet
		addDescriptionWorksheet (context, workbook, session, progressListener);
		
		// If setup is available for the session
		if (session.getSetup() != null)
		{
			// Add setup worksheet
			addSetupWorksheet (context, workbook, session.getSetup(), progressListener);
		}
		
		// Add overview worksheet
		addLapTimesWorksheet (context, workbook, session, progressListener);
		
		// Iterate through each lap and add a worksheet for the lap
		Iterator<Lap> iter = session.iterator();
		// Lap sheets come after the description, optional setup and lap times sheets. Import finds
		// them by name rather than position, so this order matters only to the reader of the file.
		while (iter.hasNext())
		{
			Lap lap = iter.next();
			addLapWorksheet (context, workbook, lap, progressListener);
			// Cancel is checked after each whole lap sheet. The loop stops, but the workbook is
			// still written and closed, so a cancelled export still produces a file holding the
			// sheets made so far.
			if (progressListener.isCancelled()) break;
		}
		
		// Write the workbook to its file output stream
		workbook.write();

		// Close the workbook
		workbook.close();
		
		// Attempt to release the memory associated with the workbook
		System.gc();	
	}
	
	/**
	 * Export setup data to an Excel XLS workbook
	 * 
	 * @param context
	 * @param setup
	 * @param file
	 * @param progressListener
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws RowsExceededException
	 * @throws WriteException
	 */
	public static void writeSetupWorkbook (Context context, Setup setup, File file, ProgressListener progressListener) throws IOException, FileNotFoundException, RowsExceededException, WriteException
	{
		// Set XLS workbook export parameters
		WorkbookSettings workbookSettings = new WorkbookSettings();
		// Approximate size of XLS file content
		workbookSettings.setInitialFileSize (1000000);
		// Same temporary-file setting as the session export. The 1000000-byte initial size here is
		// fixed and does not depend on the setup's contents.
		workbookSettings.setTemporaryFileDuringWriteDirectory (Environment.getExternalStorageDirectory());
		workbookSettings.setUseTemporaryFileDuringWrite (true);
		
		// Create the workbook for writing
		WritableWorkbook workbook = Workbook.createWorkbook (file, workbookSettings);
		
		// Add setup worksheet
		addSetupWorksheet (context, workbook, setup, progressListener);
		
		// Write the workbook to its file output stream
		workbook.write();

		// Close the workbook
		workbook.close();
		
		// Attempt to release the memory associated with the workbook
		System.gc();	
	}

	/**
	 * Export lap times to an Excel XLS workbook
	 * 
	 * @param context
	 * @param session
	 * @param file
	 * @param progressListener
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws RowsExceededException
	 * @throws WriteException
	 */
	public static void writeLapTimesWorkbook (Context context, Session session, File file, ProgressListener progressListener) throws IOException, FileNotFoundException, RowsExceededException, WriteException
	{
		newFormats();
		// Set XLS workbook export parameters
		WorkbookSettings workbookSettings = new WorkbookSettings();
		// Approximate size of XLS file content
		workbookSettings.setInitialFileSize (1000000);
		// Same write settings as writeSetupWorkbook. This export adds no lap data sheets, so the
		// fixed initial size does not scale with the data count.
		workbookSettings.setTemporaryFileDuringWriteDirectory (Environment.getExternalStorageDirectory());
		workbookSettings.setUseTemporaryFileDuringWrite (true);
		
		// Create the workbook for writing
		WritableWorkbook workbook = Workbook.createWorkbook (file, workbookSettings);
		
		// Add description worksheet
		addDescriptionWorksheet (context, workbook, session, progressListener);
		
		// If setup is available for the session
		if (session.getSetup() != null)
		{
			// Add setup worksheet
			addSetupWorksheet (context, workbook, session.getSetup(), progressListener);
		}
		
		// Add overview worksheet
		addLapTimesWorksheet (context, workbook, session, progressListener);
		
		// Write the workbook to its file output stream
		workbook.write();

		// Close the workbook
		workbook.close();		
	}
	
	/**
	 * Adds to the given Excel workbook a Description worksheet for recording session
	 * description information.
	 * 
	 * @param context
	 * @param workbook
	 * @param session
	 * @param progressListener
	 * @throws RowsExceededException
	 * @throws WriteException
	 */
	private static void addDescriptionWorksheet (Context context, WritableWorkbook workbook, Session session, ProgressListener progressListener) throws RowsExceededException, WriteException
	{
		// Create the worksheet
		WritableSheet worksheet = workbook.createSheet (context.getResources().getString(R.string.xls_sheet_description), 0);
		
		// Label and value for Session Name
		int i = 0;
		worksheet.addCell (new Label (0, i, context.getResources().getString(R.string.trackmaster_session_label), boldArial10Format));
		// i++ moves to the next row only after the value cell is placed, so each label and its
		// value share row i.
		worksheet.addCell (new Label( 1, i++, session.getName(), arial10Format ));		
		progressListener.incrementProgress();
		
		// Label and value for Session Type
		worksheet.addCell (new Label (0, i, context.getResources().getString(R.string.type_label), boldArial10Format));
		worksheet.addCell (new Label( 1, i++, session.getType(), arial10Format ));		
		progressListener.incrementProgress();

		// Label and value for Recording Time
		worksheet.addCell (new Label (0, i, context.getResources().getString(R.string.recorded_label), boldArial10Format));
		worksheet.addCell (new Label( 1, i++, FormatUtil.getLongDateFormat().format(new Date(session.getTime())), arial10Format ));		
		progressListener.incrementProgress();
		
		// Label and value for Units Setting
		worksheet.addCell (new Label (0, i, context.getResources().getString(R.string.units_label), boldArial10Format));
		// Written as the units mode's text. Session import turns this text back into a Settings
		// value to undo the speed conversion, so the two must agree.
		worksheet.addCell (new Label( 1, i++, SettingsHelper.getInstance (context).getUnitsMode().toString() ));		
		progressListener.incrementProgress();
		
		// Label and value for Weather
		worksheet.addCell (new Label (0, i, context.getResources().getString(R.string.weather_label), boldArial10Format));
		worksheet.addCell (new Label( 1, i++, session.getWeather(), arial10Format ));		
		progressListener.incrementProgress();

		// Label and value for Wind
		worksheet.addCell (new Label (0, i, context.getResources().getString(R.string.wind_label), boldArial10Format));
		worksheet.addCell (new Label( 1, i++, session.getWind(), arial10Format ));		
		progressListener.incrementProgress();

		// Label and value for Humidity
		worksheet.addCell (new Label (0, i, context.getResources().getString(R.string.humidity_label), boldArial10Format));
		worksheet.addCell (new Label( 1, i++, session.getHumidity(), arial10Format ));		
		progressListener.incrementProgress();
		
		// Label and value for Temperature
		worksheet.addCell (new Label (0, i, context.getResources().getString(R.string.temperature_label), boldArial10Format));	
		// Written as text with a unit suffix after a space, not as a number cell.
		worksheet.addCell (new Label( 1, i++, ConversionUtil.convertToTemp (session.getTemp())+" "+ConversionUtil.getTemperatureUnits (context), arial10Format ));		
		progressListener.incrementProgress();
		
		// Label and value for Pressure
		worksheet.addCell (new Label (0, i, context.getResources().getString(R.string.pressure_label), boldArial10Format));	
		// The pressure is derived from the session temperature and the altitude of the first data
		// point of the last lap. The session must therefore have at least one lap with data when
		// this sheet is built.
		worksheet.addCell (new Label( 1, i++, FormatUtil.getOneDecimalFormat().format (ConversionUtil.convertToPressure(context, session.getTemp(), (float)session.getLastLap().getFirstDataPoint().getAltitude()))+" "+ConversionUtil.getPressureUnits (context), arial10Format ));		
		progressListener.incrementProgress();

		// Label and value for Notes
		worksheet.addCell (new Label (0, i, context.getResources().getString(R.string.edit_notes_label), boldArial10Format));
		// nullCheck is applied to the notes here before they are written.
		worksheet.addCell (new Label( 1, i++, ActivityUtil.nullCheck (session.getNotes()), arial10Format ));		
		progressListener.incrementProgress();

		// Label and value for Profile
		worksheet.addCell (new Label (0, i, context.getResources().getString(R.string.edit_profile_name_label), boldArial10Format));
		// Rows 0 to 9 are always written in this order, and importSessionFromWorksheet reads them
		// by fixed row index. The profile row and the optional rows below can move without
		// affecting import, but only if they stay after row 9.
		worksheet.addCell (new Label( 1, i++, ProfileHelper.getInstance(context).getName(), arial10Format ));		
		progressListener.incrementProgress();
		
		// If track credential is available
		if (ProfileHelper.getInstance(context).getTrackCred().trim().length() > 0)
		{
			// Label and value for Track Credential
			worksheet.addCell (new Label (0, i, context.getResources().getString(R.string.edit_profile_track_cred_label), boldArial10Format));
			// The track credential row is written only when the trimmed value is non-empty. Later
			// rows move up by one when it is skipped.
			worksheet.addCell (new Label( 1, i++, ProfileHelper.getInstance(context).getTrackCred(), arial10Format ));		
			progressListener.incrementProgress();
		}

		// If web site is available
		if (ProfileHelper.getInstance(context).getWebSite().trim().length() > 0)
		{
			// Label and value for Web Site
			worksheet.addCell (new Label (0, i, context.getResources().getString(R.string.edit_profile_web_site_label), boldArial10Format));
			worksheet.addCell (new Label( 1, i++, ProfileHelper.getInstance(context).getWebSite(), arial10Format ));		
			progressListener.incrementProgress();
		}
		
		// Vehicle rows are written only when the session has a vehicle. They come after the fixed
		// rows, so their presence does not move rows 0 to 9.
		if (session.getVehicle() != null)
		{
			// Label and value for Vehicle
			worksheet.addCell (new Label (0, i, context.getResources().getString(R.string.edit_vehicle_name_label), boldArial10Format));
			worksheet.addCell (new Label( 1, i++, session.getVehicle().getVehicle(), arial10Format ));		
			progressListener.incrementProgress();
			
			// Label and value for Vehicle weight
			worksheet.addCell (new Label (0, i, context.getResources().getString(R.string.edit_vehicle_weight_label), boldArial10Format));
			worksheet.addCell (new Label( 1, i++, FormatUtil.getOneDecimalFormat().format (ConversionUtil.convertToWeight(context, session.getVehicle().getWeight()))+" "+ConversionUtil.getWeightUnits (context), arial10Format ));		
			progressListener.incrementProgress();
			
			// Vehicle notes get a row only when they are present and not blank.
			if ((session.getVehicle().getNotes() != null) && (session.getVehicle().getNotes().trim().length() != 0))
			{
				// Label and value for Vehicle notes
				worksheet.addCell (new Label (0, i, context.getResources().getString(R.string.edit_notes_label), boldArial10Format));
				worksheet.addCell (new Label( 1, i++, session.getVehicle().getNotes(), arial10Format ));		
				progressListener.incrementProgress();		
			}
		}
	}
	
	/**
	 * Adds to the given Excel workbook an Overview worksheet for recording lap times and
	 * overview information.
	 * 
	 * @param context
	 * @param workbook
	 * @param session
	 * @param progressListener
	 * @throws RowsExceededException
	 * @throws WriteException
	 */
	private static void addLapTimesWorksheet (Context context, WritableWorkbook workbook, Session session, ProgressListener progressListener) throws RowsExceededException, WriteException
	{
		// Create the worksheet
		WritableSheet worksheet = workbook.createSheet (context.getResources().getString(R.string.xls_sheet_lap_times), workbook.getNumberOfSheets());
		
		// Label for lap
		worksheet.addCell (new Label (0, 0, context.getResources().getString(R.string.laps_list_label_lap), boldArial10Format));
		// Label for top speed
		worksheet.addCell (new Label (1, 0, context.getResources().getString(R.string.laps_list_label_top_speed)+" ("+ConversionUtil.getSpeedUnits (context)+")", boldArial10Format));
		// Label for average speed
		worksheet.addCell (new Label (2, 0, context.getResources().getString(R.string.laps_list_label_avg_speed)+" ("+ConversionUtil.getSpeedUnits (context)+")", boldArial10Format));
		// Label for distance
		worksheet.addCell (new Label (3, 0, context.getResources().getString(R.string.laps_list_label_distance)+" ("+ConversionUtil.getDistanceLargeUnits (context)+")", boldArial10Format));
		// Label for time
		worksheet.addCell (new Label (4, 0, context.getResources().getString(R.string.laps_list_label_time), boldArial10Format));
		// The header row counts as one progress step. After that, each lap row counts one.
		progressListener.incrementProgress();		
		
		// Counter to hold the index of the next row to add to the worksheet
		int i = 1;
		
		// Iterate through each session lap and write out its data
		Iterator<Lap> iter = session.iterator();
		while (iter.hasNext())
		{
			// One row per lap in iterator order, starting at row 1 under the headers.
			Lap lap = iter.next();
			// Lap number
			worksheet.addCell (new jxl.write.Number(0, i, lap.getLapNo(), boldArial10Format));
			// Top speed
			worksheet.addCell (new jxl.write.Number(1, i, ConversionUtil.convertToSpeed (context, lap.getTopSpeed()), twoDecimalArial10Format));
			// Average speed
			worksheet.addCell (new jxl.write.Number(2, i, ConversionUtil.convertToSpeed (context, lap.getAverageSpeed()), twoDecimalArial10Format));
			// Distance
			worksheet.addCell (new jxl.write.Number(3, i, ConversionUtil.convertToDistanceLarge (context, lap.getDistance()), twoDecimalArial10Format));
			// Time
			worksheet.addCell (new Label (4, i, FormatUtil.getTimerFormat().format(new Date(lap.getLapTime())), arial10Format));
						
			// One progress step per lap row.
			progressListener.incrementProgress();
			// Increment row index
			i++;
		}
	}

	/**
	 * Adds to the given XLS workbook a Setup worksheet for the given session setup.
	 * 
	 * @param context
	 * @param workbook
	 * @param setup
	 * @param progressListener
	 * @throws RowsExceededException
	 * @throws WriteException
	 * @throws Resources.NotFoundException
	 */
	private static void addSetupWorksheet (Context context, WritableWorkbook workbook, Setup setup, ProgressListener progressListener) throws RowsExceededException, WriteException, Resources.NotFoundException
	{
		// Create the worksheet
		WritableSheet worksheet = workbook.createSheet (context.getResources().getString(R.string.xls_sheet_setup), workbook.getNumberOfSheets());
		
		// Header label for general setup data
		worksheet.addCell (new Label (0, 0, context.getResources().getString(R.string.xls_sheet_setup_general), boldArial10Format));
		
		// Label and value for setup name
		worksheet.addCell (new Label (0, 1, context.getResources().getString(R.string.edit_setup_name_label), boldArial10Format));
		// Every setup value has a fixed cell. importSetupFromWorksheet reads the same coordinates,
		// so moving a row here means moving it there too. Rows 4, 12, 26 and 33 are left blank
		// between sections.
		worksheet.addCell (new Label (1, 1, setup.getName(), arial10Format));
		progressListener.incrementProgress();
		
		// Label and value for race engineer
		worksheet.addCell (new Label (0, 2, context.getResources().getString(R.string.edit_setup_race_engineer_label), boldArial10Format));
		worksheet.addCell (new Label (1, 2, setup.getRaceEngineer(), arial10Format));
		progressListener.incrementProgress();
		
		// Label and value for general notes
		worksheet.addCell (new Label (0, 3, context.getResources().getString(R.string.edit_setup_general_notes_label), boldArial10Format));
		worksheet.addCell (new Label (1, 3, setup.getGeneralNotes(), arial10Format));
		progressListener.incrementProgress();
		
		// Header label for brake setup data
		worksheet.addCell (new Label (0, 5, context.getResources().getString(R.string.xls_sheet_setup_brakes), boldArial10Format));
				
		// Label and value for front brake pads
		worksheet.addCell (new Label (0, 6, context.getResources().getString(R.string.edit_setup_front_pads_label), boldArial10Format));
		worksheet.addCell (new Label (1, 6, setup.getFrontPads(), arial10Format));
		progressListener.incrementProgress();
		
		// Label and value for rear brake pads
		worksheet.addCell (new Label (0, 7, context.getResources().getString(R.string.edit_setup_rear_pads_label), boldArial10Format));
		worksheet.addCell (new Label (1, 7, setup.getRearPads(), arial10Format));
		progressListener.incrementProgress();
		
		// Label and value for front rotors
		worksheet.addCell (new Label (0, 8, context.getResources().getString(R.string.edit_setup_front_rotors_label), boldArial10Format));
		worksheet.addCell (new Label (1, 8, setup.getFrontRotors(), arial10Format));
		progressListener.incrementProgress();
		
		// Label and value for rear rotors
		worksheet.addCell (new Label (0, 9, context.getResources().getString(R.string.edit_setup_rear_rotors_label), boldArial10Format));
		worksheet.addCell (new Label (1, 9, setup.getRearRotors(), arial10Format));
		progressListener.incrementProgress();
		
		// Label and value for brake bias
		worksheet.addCell (new Label (0, 10, context.getResources().getString(R.string.edit_setup_brake_bias_label), boldArial10Format));
		worksheet.addCell (new jxl.write.Number (1, 10, setup.getBrakeBias()));
		progressListener.incrementProgress();
		
		// Label and value for brake notes
		worksheet.addCell (new Label (0, 11, context.getResources().getString(R.string.edit_setup_brake_notes_label), boldArial10Format));
		worksheet.addCell (new Label (1, 11, setup.getBrakeNotes(), arial10Format));
		progressListener.incrementProgress();
		
		// Header label for suspension setup data
		worksheet.addCell (new Label (0, 13, context.getResources().getString(R.string.xls_sheet_setup_suspension), boldArial10Format));
		
		// Label and value for front shocks
		worksheet.addCell (new Label (0, 14, context.getResources().getString(R.string.edit_setup_front_shocks_label), boldArial10Format));
		worksheet.addCell (new Label (1, 14, setup.getFrontShocks(), arial10Format));
		progressListener.incrementProgress();
		
		// Label and value for rear shocks
		worksheet.addCell (new Label (0, 15, context.getResources().getString(R.string.edit_setup_rear_shocks_label), boldArial10Format));
		worksheet.addCell (new Label (1, 15, setup.getRearShocks(), arial10Format));
		progressListener.incrementProgress();
		
		// Label and value for front springs
		worksheet.addCell (new Label (0, 16, context.getResources().getString(R.string.edit_setup_front_springs_label), boldArial10Format));
		worksheet.addCell (new Label (1, 16, setup.getFrontSprings(), arial10Format));
		progressListener.incrementProgress();
		
		// Label and value for rear springs
		worksheet.addCell (new Label (0, 17, context.getResources().getString(R.string.edit_setup_rear_springs_label), boldArial10Format));
		worksheet.addCell (new Label (1, 17, setup.getRearSprings(), arial10Format));
		progressListener.incrementProgress();
		
		// Label and value for sway bars
		worksheet.addCell (new Label (0, 18, context.getResources().getString(R.string.edit_setup_sway_bars_label), boldArial10Format));
		// Front value in column 1 and rear value in column 2.
		worksheet.addCell (new jxl.write.Number (1, 18, setup.getFrontSway()));
		worksheet.addCell (new jxl.write.Number (2, 18, setup.getRearSway()));
		progressListener.incrementProgress();
		
		// Label and value for toe setup
		worksheet.addCell (new Label (0, 19, context.getResources().getString(R.string.edit_setup_toe_label), boldArial10Format));
		worksheet.addCell (new jxl.write.Number (1, 19, setup.getToeFront()));
		worksheet.addCell (new jxl.write.Number (2, 19, setup.getToeRear()));
		progressListener.incrementProgress();
		
		// Label and value for compression
		worksheet.addCell (new Label (0, 20, context.getResources().getString(R.string.edit_setup_compression_label), boldArial10Format));
		// Columns 1 to 4 hold LF, RF, LR and RR. importSetupFromWorksheet reads them in the same
		// order.
		worksheet.addCell (new jxl.write.Number (1, 20, setup.getCompressionLF()));
		worksheet.addCell (new jxl.write.Number (2, 20, setup.getCompressionRF()));
		worksheet.addCell (new jxl.write.Number (3, 20, setup.getCompressionLR()));
		worksheet.addCell (new jxl.write.Number (4, 20, setup.getCompressionRR()));
		progressListener.incrementProgress();
		
		// Label and value for rebound
		worksheet.addCell (new Label (0, 21, context.getResources().getString(R.string.edit_setup_rebound_label), boldArial10Format));
		worksheet.addCell (new jxl.write.Number (1, 21, setup.getReboundLF()));
		worksheet.addCell (new jxl.write.Number (2, 21, setup.getReboundRF()));
		worksheet.addCell (new jxl.write.Number (3, 21, setup.getReboundLR()));
		worksheet.addCell (new jxl.write.Number (4, 21, setup.getReboundRR()));
		progressListener.incrementProgress();
		
		// Label and value for caster
		worksheet.addCell (new Label (0, 22, context.getResources().getString(R.string.edit_setup_caster_label), boldArial10Format));
		worksheet.addCell (new jxl.write.Number (1, 22, setup.getCasterLF()));
		worksheet.addCell (new jxl.write.Number (2, 22, setup.getCasterRF()));
		worksheet.addCell (new jxl.write.Number (3, 22, setup.getCasterLR()));
		worksheet.addCell (new jxl.write.Number (4, 22, setup.getCasterRR()));
		progressListener.incrementProgress();
		
		// Label and value for camber
		worksheet.addCell (new Label (0, 23, context.getResources().getString(R.string.edit_setup_camber_label), boldArial10Format));
		worksheet.addCell (new jxl.write.Number (1, 23, setup.getCamberLF()));
		worksheet.addCell (new jxl.write.Number (2, 23, setup.getCamberRF()));
		worksheet.addCell (new jxl.write.Number (3, 23, setup.getCamberLR()));
		worksheet.addCell (new jxl.write.Number (4, 23, setup.getCamberRR()));
		progressListener.incrementProgress();
		
		// Label and value for ride height
		worksheet.addCell (new Label (0, 24, context.getResources().getString(R.string.edit_setup_ride_height_label), boldArial10Format));
		worksheet.addCell (new jxl.write.Number (1, 24, setup.getRideHeightLF()));
		worksheet.addCell (new jxl.write.Number (2, 24, setup.getRideHeightRF()));
		worksheet.addCell (new jxl.write.Number (3, 24, setup.getRideHeightLR()));
		worksheet.addCell (new jxl.write.Number (4, 24, setup.getRideHeightRR()));
		progressListener.incrementProgress();
		
		// Label and value for suspension notes
		worksheet.addCell (new Label (0, 25, context.getResources().getString(R.string.edit_setup_suspension_notes_label), boldArial10Format));
		worksheet.addCell (new Label (1, 25, setup.getSuspensionNotes(), arial10Format));
		progressListener.incrementProgress();
		
		// Header label for engine setup data
		worksheet.addCell (new Label (0, 27, context.getResources().getString(R.string.xls_sheet_setup_engine), boldArial10Format));
		
		// Label and value for map setup
		worksheet.addCell (new Label (0, 28, context.getResources().getString(R.string.edit_setup_map_label), boldArial10Format));
		worksheet.addCell (new Label (1, 28, setup.getMap(), arial10Format));
		progressListener.incrementProgress();
					
		// Label and value for air/fuel
		worksheet.addCell (new Label (0, 29, context.getResources().getString(R.string.edit_setup_air_fuel_label), boldArial10Format));
		worksheet.addCell (new jxl.write.Number (1, 29, setup.getAirFuel()));
		progressListener.incrementProgress();
		
		// Label and value for boost
		worksheet.addCell (new Label (0, 30, context.getResources().getString(R.string.edit_setup_boost_label), boldArial10Format));
		worksheet.addCell (new jxl.write.Number (1, 30, setup.getBoost()));
		progressListener.incrementProgress();
		
		// Label and value for gear ratio
		worksheet.addCell (new Label (0, 31, context.getResources().getString(R.string.edit_setup_gear_ratio_label), boldArial10Format));
		worksheet.addCell (new jxl.write.Number (1, 31, setup.getGearRatio()));
		progressListener.incrementProgress();
		
		// Label and value for engine notes
		worksheet.addCell (new Label (0, 32, context.getResources().getString(R.string.edit_setup_engine_notes_label), boldArial10Format));
		worksheet.addCell (new Label (1, 32, setup.getEngineNotes(), arial10Format));
		progressListener.incrementProgress();
		
		// Header label for tire setup data
		worksheet.addCell (new Label (0, 34, context.getResources().getString(R.string.xls_sheet_setup_tires), boldArial10Format));
		
		// Label and value for tires
		worksheet.addCell (new Label (0, 35, context.getResources().getString(R.string.edit_setup_tires_label), boldArial10Format));
		worksheet.addCell (new Label (1, 35, setup.getTires(), arial10Format));
		progressListener.incrementProgress();
		
		// Label and value for tire pressures
		worksheet.addCell (new Label (0, 36, context.getResources().getString(R.string.edit_setup_pressures_label), boldArial10Format));
		worksheet.addCell (new jxl.write.Number (1, 36, setup.getPressureLF()));
		worksheet.addCell (new jxl.write.Number (2, 36, setup.getPressureRF()));
		worksheet.addCell (new jxl.write.Number (3, 36, setup.getPressureLR()));
		worksheet.addCell (new jxl.write.Number (4, 36, setup.getPressureRR()));
		progressListener.incrementProgress();
		
		// Label and value for tire notes
		worksheet.addCell (new Label (0, 37, context.getResources().getString(R.string.edit_setup_tire_notes_label), boldArial10Format));
		worksheet.addCell (new Label (1, 37, setup.getTireNotes(), arial10Format));
		progressListener.incrementProgress();
	}
	
	/**
	 * Imports setup data from an Excel worksheet file.  This method creates a new SQLite setup record and
	 * returns its ID.
	 * 
	 * @param context
	 * @param is
	 * @param db
	 * @param progressListener
	 * @return SQLite setup record ID
	 * @throws BiffException
	 * @throws IOException
	 */
	public static long importSetupFromWorksheet (Context context, InputStream is, SQLiteDatabase db, ProgressListener progressListener) throws BiffException, IOException
	{
		// Create the workbook
		Workbook workbook = Workbook.getWorkbook (is);
		
		// Return if file doesn't have a setup sheet
		Sheet sheet = workbook.getSheet (context.getResources().getString(R.string.xls_sheet_setup));
		// No setup sheet means the file is rejected before any progress or database work. The
		// setup name falls back to the sheet name itself when cell (1,1) can't be read.
		if (sheet == null)
		{
			workbook.close();
			return XLS_ERROR;
		}
		
		// Set max number of steps to read setup sheet
		progressListener.setMaxValue(37);
		
		// Retrieve the setup name
		Setup setup = new Setup (getCellContents (sheet, 1, 1, context.getResources().getString(R.string.xls_sheet_setup)));
		progressListener.incrementProgress();
		
		// Retrieve the race engineer
		setup.setRaceEngineer (getCellContents (sheet, 1, 2, ""));
		progressListener.incrementProgress();
		
		// Retrieve the general notes
		setup.setGeneralNotes (getCellContents (sheet, 1, 3, ""));
		progressListener.incrementProgress();
		
		// Retrieve the brake setup
		setup.setFrontPads (getCellContents (sheet, 1, 6, ""));
		progressListener.incrementProgress();
		setup.setRearPads (getCellContents (sheet, 1, 7, ""));
		progressListener.incrementProgress();
		setup.setFrontRotors (getCellContents (sheet, 1, 8, ""));
		progressListener.incrementProgress();
		setup.setRearRotors (getCellContents (sheet, 1, 9, ""));
		progressListener.incrementProgress();
		// Numeric setup values are written as number cells and read back as their text, parsed as
		// float. Anything unreadable becomes 0.0.
		setup.setBrakeBias (getCellContents (sheet, 1, 10, 0.0f));
		progressListener.incrementProgress();
		setup.setBrakeNotes (getCellContents (sheet, 1, 11, ""));
		progressListener.incrementProgress();
		
		// Retrieve the suspension setup
		setup.setBrakeNotes (getCellContents (sheet, 1, 11, ""));
		progressListener.incrementProgress();
		setup.setFrontShocks (getCellContents (sheet, 1, 14, ""));
		progressListener.incrementProgress();
		setup.setRearShocks (getCellContents (sheet, 1, 15, ""));
		progressListener.incrementProgress();
		setup.setFrontSprings (getCellContents (sheet, 1, 16, ""));
		progressListener.incrementProgress();
		setup.setRearSprings (getCellContents (sheet, 1, 17, ""));
		progressListener.incrementProgress();
		// Sway and toe use column 1 for front and column 2 for rear, matching addSetupWorksheet.
		setup.setFrontSway (getCellContents (sheet, 1, 18, 0.0f));
		setup.setRearSway (getCellContents (sheet, 2, 18, 0.0f));
		progressListener.incrementProgress();
		setup.setToeFront (getCellContents (sheet, 1, 19, 0.0f));
		setup.setToeRear (getCellContents (sheet, 2, 19, 0.0f));
		progressListener.incrementProgress();
		// Corner values sit in columns 1 to 4 in the order LF, RF, LR, RR. The same order is used
		// for compression, rebound, caster, camber, ride height and tire pressures.
		setup.setCompressionLF (getCellContents (sheet, 1, 20, 0.0f));
		setup.setCompressionRF (getCellContents (sheet, 2, 20, 0.0f));
		setup.setCompressionLR (getCellContents (sheet, 3, 20, 0.0f));
		setup.setCompressionRR (getCellContents (sheet, 4, 20, 0.0f));
		progressListener.incrementProgress();
		setup.setReboundLF (getCellContents (sheet, 1, 21, 0.0f));
		setup.setReboundRF (getCellContents (sheet, 2, 21, 0.0f));
		setup.setReboundLR (getCellContents (sheet, 3, 21, 0.0f));
		setup.setReboundRR (getCellContents (sheet, 4, 21, 0.0f));
		progressListener.incrementProgress();
		setup.setCasterLF (getCellContents (sheet, 1, 22, 0.0f));
		setup.setCasterRF (getCellContents (sheet, 2, 22, 0.0f));
		setup.setCasterLR (getCellContents (sheet, 3, 22, 0.0f));
		setup.setCasterRR (getCellContents (sheet, 4, 22, 0.0f));
		progressListener.incrementProgress();
		setup.setCamberLF (getCellContents (sheet, 1, 23, 0.0f));
		setup.setCamberRF (getCellContents (sheet, 2, 23, 0.0f));
		setup.setCamberLR (getCellContents (sheet, 3, 23, 0.0f));
		setup.setCamberRR (getCellContents (sheet, 4, 23, 0.0f));
		progressListener.incrementProgress();
		setup.setRideHeightLF (getCellContents (sheet, 1, 24, 0.0f));
		setup.setRideHeightRF (getCellContents (sheet, 2, 24, 0.0f));
		setup.setRideHeightLR (getCellContents (sheet, 3, 24, 0.0f));
		setup.setRideHeightRR (getCellContents (sheet, 4, 24, 0.0f));
		progressListener.incrementProgress();
		setup.setSuspensionNotes (getCellContents (sheet, 1, 25, ""));
		progressListener.incrementProgress();
		
		// Retrieve the engine setup
		setup.setMap (getCellContents (sheet, 1, 28, ""));
		progressListener.incrementProgress();
		setup.setAirFuel (getCellContents (sheet, 1, 29, 0.0f));
		progressListener.incrementProgress();
		setup.setBoost (getCellContents (sheet, 1, 30, 0.0f));
		progressListener.incrementProgress();
		setup.setGearRatio (getCellContents (sheet, 1, 31, 0.0f));
		progressListener.incrementProgress();
		setup.setEngineNotes (getCellContents (sheet, 1, 32, ""));
		progressListener.incrementProgress();
		
		// Retrieve the tire setup
		setup.setTires (getCellContents (sheet, 1, 35, ""));
		progressListener.incrementProgress();
		setup.setPressureLF (getCellContents (sheet, 1, 36, 0.0f));
		setup.setPressureRF (getCellContents (sheet, 2, 36, 0.0f));
		setup.setPressureLR (getCellContents (sheet, 3, 36, 0.0f));
		setup.setPressureRR (getCellContents (sheet, 4, 36, 0.0f));
		progressListener.incrementProgress();
		// Cancellation is looked at only after every cell is read, just before the insert. A
		// cancelled setup import therefore writes nothing to the database.
		setup.setTireNotes (getCellContents (sheet, 1, 37, ""));
		workbook.close();
		
        // Return cancel if task has been canceled
		if (progressListener.isCancelled()) return XLS_CANCEL;	
		
		// Add the setup to the database and return its ID
		setup.insert (db);
		return setup.getId();
	}
		
	/**
	 * Imports session data from an Excel worksheet file.  This method creates a new SQLite session record
	 * and returns its ID.
	 * 
	 * @param context
	 * @param is
	 * @param db
	 * @param progressListener
	 * @return SQLite session record ID
	 * @throws BiffException
	 * @throws IOException
	 */
	public static long importSessionFromWorksheet (Context context, InputStream is, SQLiteDatabase db, ProgressListener progressListener) throws BiffException, IOException
	{
		// Create the workbook
		Workbook workbook = Workbook.getWorkbook (is);
		
		// Retrieve the description sheet and its data
		Sheet descriptionSheet = workbook.getSheet (context.getResources().getString(R.string.xls_sheet_description));
		
		// Set max number of progress steps to number of sheets in workbook
		progressListener.setMaxValue(workbook.getNumberOfSheets());
		
		// Extract the session type 
		String type = getCellContents (descriptionSheet, 1, 1, "TMLAP");
		// Create the session
		Session session = new Session (0L, type);
		
		// Extract the session name
		String name = getCellContents (descriptionSheet, 1, 0, FormatUtil.getShortDateFormat().format(new Date()));
		// If the description sheet is absent, getSheet gives null. Every description read then
		// falls back to its default rather than stopping the import.
		session.setName (name);
		
		// Extract the date recorded
		Date timeDate = new Date();
		try
		{
			// The default passed in is the current time formatted with the same pattern. Both an
			// unreadable cell and a failed parse therefore leave the current time.
			timeDate = (Date)FormatUtil.getLongDateFormat().parseObject(getCellContents (descriptionSheet, 1, 2, FormatUtil.getLongDateFormat().format(timeDate)));
		} catch (Exception e)
		{
			// Ignore an exception
		}
		// Stored in milliseconds. The same value round-trips through the long date format, so any
		// precision below what that format shows is lost.
		session.setTime (timeDate.getTime());
		
		// Extract the units mode
		Settings unitsMode = Settings.valueOf (getCellContents (descriptionSheet, 1, 3, Settings.UnitsMode_English.toString()));
		
		// Extract the weather
		String weather = getCellContents (descriptionSheet, 1, 4, "-");
		// Weather, wind, humidity and notes use "-" when the cell can't be read, but an empty cell
		// stays empty.
		session.setWeather (weather);
		
		// Extract the wind
		String wind = getCellContents (descriptionSheet, 1, 5, "-");
		session.setWind (wind);
		
		// Extract the humidity
		String humidity = getCellContents (descriptionSheet, 1, 6, "-");
		session.setHumidity (humidity);
		
		// Extract the temperature, written as value, space and unit
		int temp = 32;
		try
		{
			temp = Integer.parseInt (getCellContents (descriptionSheet, 1, 7, "32").split (" ")[0]);
		} catch (Exception e)
		{
			// Ignore an exception
		}
		// The default of 32 applies when the temperature value doesn't parse as a whole number.
		session.setTemp (ConversionUtil.convertFromTemp (temp, Locale.getDefault()));
		
		// Extract the notes
		String notes = getCellContents (descriptionSheet, 1, 9, "-");
		// Row 9 holds the notes because the export writes pressure at row 8. Pressure is not read
		// back.
		session.setNotes (notes);
		
		// Insert the session into the database
		session.insert (db);
		// Update the progress lister
		progressListener.incrementProgress();

		// Iterate through the lap worksheets by lap number
		try
		{
			// Lap numbers 1 to sheet count - 1 are tried. Numbers with no sheet of that name are
			// skipped, so gaps in lap numbering do no harm.
			for (int i=1; i < workbook.getNumberOfSheets(); i++)
			{
				Sheet sheet = workbook.getSheet(context.getResources().getString(R.string.edit_lap_name_prefix)+
												" "+i);

				// Skip lap numbers without a worksheet
				if (sheet == null) continue;

				// The current lap being imported
				Lap lap = null;
	
				// Extract the lap data items and begin at item 2 (don't use column headers/labels)
				for (int j=1; j < sheet.getRows(); j++)
				{
					int splitId = getCellContents (sheet, 1, j, -1);
					// A time cell that can't be read gives null, and the parse below then fails.
					// Any exception inside this try reaches the catch at the end, which deletes
					// the whole session and returns XLS_ERROR.
					String dateTimeStr = getCellContents (sheet, 2, j, null);					
					// Parsed with the same long date format that addLapWorksheet uses to write
					// column 2, so the two formats must stay identical for a round trip.
					Date rowTime = (Date)FormatUtil.getLongDateFormat().parseObject(dateTimeStr);
	
					double latitude 	= getCellContents (sheet, 5, j, 0.0d);
					double longitude 	= getCellContents (sheet, 6, j, 0.0d);
					double altitude 	= getCellContents (sheet, 7, j, 0.0d);
					float bearing 		= getCellContents (sheet, 8, j, 0.0f);
					float accel 		= getCellContents (sheet, 9, j, 0.0f);
					float lateralAccel 	= getCellContents (sheet, 10, j, 0.0f);
					// Convert the speed from the units mode the workbook was written with
					float speed = ConversionUtil.convertFromSpeed (context, getCellContents (sheet, 11, j, 0.0f), unitsMode);
					
					// If is a valid data row
					if ((j == 1) && (latitude != 0))
					{
						// Laps and data points go into the database as they are read. That is why
						// the cancel, empty and error paths below must delete the session rather
						// than just return.
						lap = session.addLap (rowTime.getTime(), db);
					} else if (latitude == 0)
					{
						break;
					}
	
					// lap is never null here: row 1 either created it or broke out of the loop,
					// and later rows are only reached after row 1 created it.
					lap.addData (altitude, bearing, latitude, longitude, speed, accel, lateralAccel, splitId, rowTime.getTime(), db);
					progressListener.incrementProgress();
				}
			
				// Return cancel and delete session if task has been canceled
				if (progressListener.isCancelled())
				{
					// Cancellation is checked only between lap sheets, so the sheet being read
					// finishes first. Deleting the session removes what has already been inserted.
					session.delete (db);
					return XLS_CANCEL;	
				}
			}
			
			// If there were no laps added
			if (session.size() == 0)
			{
				// Delete the empty session
				session.delete (db);
				// A workbook with no readable lap rows leaves an empty session record, which is
				// removed here. Callers tell failure (-1) and cancel (-2) apart from a real record
				// ID by the negative value.
				return XLS_ERROR;
			}
	
		} catch (Exception e)
		{
			// Assume the file is incompatible 
			e.printStackTrace();
			// Delete the session
			session.delete (db);
			return XLS_ERROR;
		} finally
		{
			workbook.close();
		}
		
	    // Return the new ID
		return session.getId();
	}
	
	/**
	 * Adds to the given XLS workbook a Lap worksheet with data for the given Lap
	 * 
	 * @param context
     * @param workbook
     * @param lap
	 * @param progressListener
	 * @throws RowsExceededException
	 * @throws WriteException
	 */
	private static void addLapWorksheet (Context context, WritableWorkbook workbook, Lap lap, ProgressListener progressListener) throws RowsExceededException, WriteException
	{
		// Create the worksheet
		WritableSheet worksheet = workbook.createSheet (context.getResources().getString(R.string.edit_lap_name_prefix)+" "+lap.getLapNo(), workbook.getNumberOfSheets());
		
		// Retrieve the data column label utility
		DataLabelUtil dataLabelUtil = DataLabelUtil.getInstance (context);
		
		// Column headers/labels
		worksheet.addCell (new Label (0, 0, dataLabelUtil.getDataLabel(), boldArial10Format));
		worksheet.addCell (new Label (1, 0, dataLabelUtil.getSplitLabel(), boldArial10Format));
		worksheet.addCell (new Label (2, 0, dataLabelUtil.getTimeLabel(), boldArial10Format));
		worksheet.addCell (new Label (3, 0, dataLabelUtil.getSplitTimeLabel(), boldArial10Format));
		worksheet.addCell (new Label (4, 0, dataLabelUtil.getElapsedTimeLabel(), boldArial10Format));
		worksheet.addCell (new Label (5, 0, dataLabelUtil.getLatitudeLabel(), boldArial10Format));
		worksheet.addCell (new Label (6, 0, dataLabelUtil.getLongitudeLabel(), boldArial10Format));
		worksheet.addCell (new Label (7, 0, dataLabelUtil.getAltitudeLabel(), boldArial10Format));
		worksheet.addCell (new Label (8, 0, dataLabelUtil.getBearingLabel(), boldArial10Format));
		worksheet.addCell (new Label (9, 0, dataLabelUtil.getAccelLabel(), boldArial10Format));
		worksheet.addCell (new Label (10, 0, dataLabelUtil.getLateralAccelLabel(), boldArial10Format));
		worksheet.addCell (new Label (11, 0, dataLabelUtil.getSpeedLabel(), boldArial10Format));
		
		// Counter to hold the index of the next row to add to the worksheet
		int i = 1;
		long timeStart = 0;
		// Split time counts from the most recent point with a split ID above 0, and elapsed time
		// counts from the first point. Example: with a start at 1000 ms, a split point at 5000 ms
		// and a point at 7000 ms, split time is 2000 and elapsed time is 6000. The split row
		// itself shows 0.
		long timeSplit = 0;
		
		// Iterate through the data items and write out the data
		Iterator<Data> iterData = lap.iterator();
		while (iterData.hasNext())
		{
			// Show the current progress
			progressListener.incrementProgress();
			
	        // Stop if task has been canceled
			if (progressListener.isCancelled())
			{
				// Cancelling leaves this sheet with the rows written so far. The progress step for
				// this pass is already counted, but its row is not written.
				break;
			}
			
			// Retrieve the data item
			Data data = iterData.next();
			
			// Set start time
			if (i == 1)
			{
				// Only the first written row sets the start. Both clocks begin at that point until
				// a split point moves timeSplit.
				timeStart = data.getTime();
				// Until a point with a split ID appears, split time equals elapsed time.
				timeSplit = timeStart;
			}
			
			// Set current split time
			if (data.getSplitId() > 0) timeSplit = data.getTime();
	
			// Data number
			worksheet.addCell (new jxl.write.Number(0, i, i, arial10Format));
	
			// Split ID
			worksheet.addCell (new jxl.write.Number(1, i, data.getSplitId(), arial10Format));
	
			// Time
			worksheet.addCell (new Label (2, i, FormatUtil.getLongDateFormat().format(new Date(data.getTime())), arial10Format));
	
			// Split time
			worksheet.addCell (new Label (3, i, FormatUtil.getTimerFormat().format(new Date(data.getTime()-timeSplit)), arial10Format));
	
			// Elapsed time
			worksheet.addCell (new Label (4, i, FormatUtil.getTimerFormat().format(new Date(data.getTime()-timeStart)), arial10Format));
	
			// Latitude
			worksheet.addCell (new jxl.write.Number(5, i, data.getLatitude(), arial10Format));			
	
			// Longitude
			worksheet.addCell (new jxl.write.Number(6, i, data.getLongitude(), arial10Format));			
	
			// Altitude
			worksheet.addCell (new jxl.write.Number(7, i, data.getAltitude(), twoDecimalArial10Format));			
	
			// Bearing
			worksheet.addCell (new jxl.write.Number(8, i, data.getBearing(), twoDecimalArial10Format));			
	
			// Accel
			worksheet.addCell (new jxl.write.Number(9, i, data.getAccel(), twoDecimalArial10Format));			
			
			// Lateral accel
			worksheet.addCell (new jxl.write.Number(10, i, data.getLateralAccel(), twoDecimalArial10Format));			
	
			// Speed
			worksheet.addCell (new jxl.write.Number(11, i, ConversionUtil.convertToSpeed (context, data.getSpeed()), twoDecimalArial10Format));			
	
			// Increment the index for the next row
			i++;
		}
	}
}
