package com.solmevia.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats dates for storage in databases, files, etc. and creates date strings
 * representing now().
 **/
public class Timestamp {

	/**
	 * The pattern has no zone marker, so GMT and local strings look alike. For example, 0L in GMT
	 * gives "1970-01-01 00:00:00.000".
	 */
	private static final String DateFormatSpec = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * Returns a date-time string in the format yyyy-MM-dd HH:mm:ss.SSS and GMT
	 * time (also known as Zulu time, Coordinated Universal Time, or UTC).
	 */
	public static String getTimestamp() {
		return toTimestamp(new Date());
	}

	/**
	 * Returns a date-time string in the format yyyy-MM-dd HH:mm:ss.SSS and GMT
	 * time (also known as Zulu time, Coordinated Universal Time, or UTC)
	 *
	 * @param date
	 *            The number of milliseconds since January 1, 1970
	 */
	public static String toTimestamp(final long date) {
		return toTimestamp(new Date(date));
	}

	/**
	 * Returns a year-month-day hour:minute:second.millisecond string in GMT
	 * time.
	 */
	public static String toTimestamp(final Date date) {
		final TimeZone gmt = TimeZone.getTimeZone("GMT");
		return toTimestamp(date, gmt);
	}

	/**
	 * Returns a date-time string in the format yyyy-MM-dd HH:mm:ss.SSS for now
	 * and in the local time zone.
	 */
	public static String getLocalTimestamp() {
		return toLocalTimestamp(new Date());
	}

	/**
	 * Returns a year-month-day hour:minute:second.millisecond string in local
	 * time.
	 */
	public static String toLocalTimestamp(final long date) {
		return toLocalTimestamp(new Date(date));
	}

	/**
	 * Returns a year-month-day hour:minute:second.millisecond string in local
	 * time.
	 */
	public static String toLocalTimestamp(final Date date) {
		// The default zone is read on every call, so changing it affects later results.
		final TimeZone tz = TimeZone.getDefault();
		return toTimestamp(date, tz);
	}

	public static String toTimestamp(final Date date, final TimeZone tz) {
		// A new formatter is built per call because SimpleDateFormat holds mutable state and is
		// not thread-safe; a shared static instance could garble concurrent output.
		final SimpleDateFormat df = new SimpleDateFormat(DateFormatSpec);
		df.setTimeZone(tz);
		return df.format(date);
	}
}
