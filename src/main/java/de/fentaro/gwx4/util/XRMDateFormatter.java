package de.fentaro.gwx4.util;

import android.content.Context;

import de.fentaro.gwx4.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns dates and timestamps into texts, in the device's locale and time zone.
 */
public class XRMDateFormatter {

	private XRMDateFormatter() {
	}

	/**
	 * @param pattern a SimpleDateFormat pattern, e.g. "HH:mm"
	 * @return the date formatted with the pattern
	 */
	public static String getDate(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * @param millis timestamp in milliseconds
	 * @return date and time separated by a dash, e.g. "Dec 16, 2024 - 10:00"
	 */
	public static String getDateTimeWithDash(long millis) {
		Date date = new Date(millis);
		return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date)
				+ " - " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(date);
	}

	/**
	 * @param millis timestamp in milliseconds
	 * @return the date without time, e.g. "Dec 16, 2024"
	 */
	public static String getFullDate(long millis) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * @param millis timestamp in milliseconds
	 * @return the abbreviated month, e.g. "Dec"
	 */
	public static String getShortMonth(long millis) {
		return getDate("MMM", new Date(millis));
	}

	/**
	 * @param millis timestamp in milliseconds
	 * @return the day of the month, e.g. "16"
	 */
	public static String getShortDay(long millis) {
		return getDate("d", new Date(millis));
	}

	/**
	 * Formats a time span relative to today, e.g. "Today, 10:00 - 11:00" or
	 * "Today, 10:00 - Tomorrow, 09:00", with the formats of the string resources.
	 *
	 * @param start start of the span, may be null (an empty text is returned)
	 * @param end end of the span, may be null (the start is used)
	 */
	public static String formatDateIntervall(Context context, Date start, Date end) {
		if (start == null) {
			return "";
		}
		if (end == null) {
			end = start;
		}
		DateIntervallFormatter formatter = new DateIntervallFormatter(
				context.getString(R.string.date_interval_today),
				context.getString(R.string.date_interval_tomorrow),
				context.getString(R.string.date_interval_yesterday),
				context.getString(R.string.date_interval_day_after_tomorrow),
				context.getString(R.string.date_interval_day_before_yesterday),
				context.getString(R.string.date_interval_date),
				context.getString(R.string.date_interval_time));
		return formatter.getFormattedDate(start, end, new Date());
	}
}
