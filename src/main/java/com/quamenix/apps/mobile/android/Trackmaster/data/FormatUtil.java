/*
 * Builds number and date formats: decimal pairs a pattern with US symbols, timer fixes the US
 * locale and UTC, and each public getter only chooses a pattern.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The number and date formats shared by the screens, exports and imports. Each call returns a new
 * instance, since the formats are not thread-safe and exports run on their own threads. Numbers
 * always use '.' as the decimal point, so exported files parse back on any locale.
 */
public class FormatUtil {

	private FormatUtil() {
	}

	/**
	 * US symbols make '.' the decimal point and ',' the grouping sign; none of the patterns here
	 * group digits, so ',' never appears.
	 */
	private static DecimalFormat decimal(String pattern) {
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
	}

	/**
	 * Timer formats take a duration in milliseconds as a Date, so they are read in UTC: 83456 ms
	 * gives "01:23.456" with getTimerFormat.
	 */
	private static SimpleDateFormat timer(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/** Lap and split times, e.g. "01:23.456". */
	public static SimpleDateFormat getTimerFormat() {
		// mm is the minute of the hour, so durations roll over every hour: 3,723,000 ms, which is
		// 62:03, prints "02:03.000".
		return timer("mm:ss.SSS");
	}

	/** A delta slower than the reference, e.g. "+00:01.250". */
	public static SimpleDateFormat getPosTimerFormat() {
		return timer("'+'mm:ss.SSS");
	}

	/** The absolute value of a delta faster than the reference, e.g. "-00:01.250". */
	public static SimpleDateFormat getNegTimerFormat() {
		return timer("'-'mm:ss.SSS");
	}

	/** Time since the session started, e.g. "01:05:09". */
	public static SimpleDateFormat getSessionTimerFormat() {
		// HH rolls over after 24 hours in the same way.
		return timer("HH:mm:ss");
	}

	/** Date and time a session was recorded; also the default session name. */
	public static SimpleDateFormat getShortDateFormat() {
		// No time zone is set, so this format and the two date formats below use the device's
		// default zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
	}

	/**
	 * Data point times in KML and XLS files, read back on import: milliseconds and zone are kept,
	 * so a time round-trips exactly.
	 */
	public static SimpleDateFormat getLongDateFormat() {
		// Z writes the zone offset, e.g. "+0100", which lets parse recover the same instant on a
		// device set to another zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);
	}

	/** A time stamp for file names, with no ':', '/' or spaces, e.g. "20240131_142501". */
	public static SimpleDateFormat getSimpleShortDateFormat() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
	}

	/** Speeds in lists and files, e.g. "123.4". */
	public static DecimalFormat getSpeedFormat() {
		return decimal("0.0");
	}

	/** Whole-number readouts such as the logger's speed display, e.g. "123". */
	public static DecimalFormat getDigitalSpeedFormat() {
		// DecimalFormat rounds half-even by default: 122.5 gives "122" and 123.5 gives "124".
		return decimal("0");
	}

	public static DecimalFormat getOneDecimalFormat() {
		// Same pattern as getSpeedFormat; under half-even rounding 2.25 gives "2.2".
		return decimal("0.0");
	}

	public static DecimalFormat getTwoDecimalFormat() {
		// For example, 3.14159 gives "3.14".
		return decimal("0.00");
	}

	/** Split marker coordinates in degrees, about 0.1 m. */
	public static DecimalFormat getLatLongFormat() {
		return decimal("0.000000");
	}

	/** Data point coordinates in degrees, read back on import. */
	public static DecimalFormat getPreciseLatLongFormat() {
		// Eight decimals, e.g. "51.50012345"; the two extra digits over getLatLongFormat are what
		// imported points are parsed from.
		return decimal("0.00000000");
	}
}
