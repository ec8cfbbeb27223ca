package de.fentaro.gwx4.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Formatter to format two timestamps into an String <br>
 * via {@link #getFormattedDate(Date, Date, Date)} <br>
 * <br>
 * The returned string depends on the given format parameters and on how the
 * timestamps relate to the current day.
 */
public class DateIntervallFormatter
{

    /**
     * Day offsets are applied as fixed 24-hour spans of milliseconds, not as calendar days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    private static final long HOUR = 60 * 60 * 1000;

    private static final long MINUTE = 60 * 1000;

    private final String todayDateFormat;

    private final String tomorrowDateFormat;

    private final String yesterdayDateFormat;

    private final String dayaftertomorrowDateFormat;

    private final String daybeforeyesterdayDateFormat;

    private final String dateFormat;

    private final String timeFormat;

    /**
     * Constructor Takes the format arguments
     *
     * @param todayDateFormat
     *            if a date/timestamp is today
     * @param tomorrowDateFormat
     *            if a date/timestamp is tomorrow
     * @param yesterdayDateFormat
     *            if a date/timestamp is yesterday
     * @param dayaftertomorrowDateFormat
     *            if a date/timestamp is the day after tomorrow
     * @param daybeforeyesterdayDateFormat
     *            if a date/timestamp is the day before yesterday
     * @param dateFormat
     *            the format if the date/timestamp is further in future or past
     * @param timeFormat
     *            the format of the time
     */
    public DateIntervallFormatter(String todayDateFormat, String tomorrowDateFormat, String yesterdayDateFormat,
                                  String dayaftertomorrowDateFormat, String daybeforeyesterdayDateFormat, String dateFormat,
                                  String timeFormat)
    {
        super();
        this.todayDateFormat = todayDateFormat;
        this.tomorrowDateFormat = tomorrowDateFormat;
        this.yesterdayDateFormat = yesterdayDateFormat;
        this.dayaftertomorrowDateFormat = dayaftertomorrowDateFormat;
        this.daybeforeyesterdayDateFormat = daybeforeyesterdayDateFormat;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
    }

    /**
     * Returns the formatted date intervall string for two timestamps e.g.
     * "Heute, 11:00 - 11:00"
     *
     * @param d1
     *            the first timestamp
     * @param d2
     *            the second timestamp must not before the first one
     * @param dNow
     *            the timestamp of right now
     * @return
     */
    public String getFormattedDate(Date d1, Date d2, Date dNow)
    {
        Calendar now = setCalendar(dNow);
        Calendar c1 = setCalendar(d1);
        Calendar c2 = setCalendar(d2);

        // When both ends fall on the same day, only one day prefix is shown, e.g. "<today> 10:00 -
        // 11:00". Otherwise each end gets its own prefix. The ordering of d1 before d2 is not
        // checked.
        return isSameDay(c1, c2) ? dayPrefix(c1, now) + " " + timeString(c1) + " - " + timeString(c2)
                : dayPrefix(c1, now) + " " + timeString(c1) + " - " + dayPrefix(c2, now) + " " + timeString(c2);
    }

    /**
     * Uses the device default zone and locale.
     */
    private Calendar setCalendar(Date dNow)
    {
        Calendar now = Calendar.getInstance();
        now.setTime(dNow);
        return now;
    }

    private String timeString(Calendar c1)
    {
        return XRMDateFormatter.getDate(timeFormat, c1.getTime());
    }

    /**
     * Returns the String given a certain time compare to another time with a certain format
     *
     * @param c1
     * @param now
     * @return
     */
    private String dayPrefix(Calendar c1, Calendar now)
    {
        // dateFormat is the fallback for anything more than two days from now. The checks are
        // disjoint, so at most one replaces it.
        String format = dateFormat;
        if (isSameDay(c1, now))
        {
            format = todayDateFormat;
        }
        // True when c1 plus one day falls on now's date, i.e. c1 is yesterday.
        if (isBeforeDay(c1, now, 1))
        {
            format = yesterdayDateFormat;
        }
        if (isAfterDay(c1, now, 1))
        {
            format = tomorrowDateFormat;
        }
        if (isBeforeDay(c1, now, 2))
        {
            format = daybeforeyesterdayDateFormat;
        }
        if (isAfterDay(c1, now, 2))
        {
            format = dayaftertomorrowDateFormat;
        }
        return XRMDateFormatter.getDate(format, c1.getTime());
    }

    /**
     *
     * @param c1
     * @param c2
     * @param dayOffset
     * @return true if c1 minus dayOffset is the same day as c2
     */
    private boolean isAfterDay(Calendar c1, Calendar c2, int dayOffset)
    {
        // c1 minus the offset lands on c2's day. For example, c1 = tomorrow 09:00 minus 24 h is
        // today 09:00, which matches now, so c1 counts as one day after.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(c1.getTimeInMillis() - DAY * dayOffset));
        return isSameDay(c, c2);
    }

    /**
     *
     * @param c1
     * @param c2
     * @param dayOffset
     * @return true if c1 plus dayOffset is the same day as c2
     */
    private boolean isBeforeDay(Calendar c1, Calendar c2, int dayOffset)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(c1.getTimeInMillis() + DAY * dayOffset));
        return isSameDay(c, c2);
    }

    /**
     *
     * @param c1
     * @param c2
     * @return true if both calendars are on the same day
     */
    private boolean isSameDay(Calendar c1, Calendar c2)
    {
        // Compares calendar fields in each calendar's own zone, not the instants.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }
}
