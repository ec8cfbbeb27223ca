package de.fentaro.gwx4.util;

import de.fentaro.gwx4.provider.entity.details.Appointment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * some little helper methods that do the conversion between different date
 * formats
 */
public class DateConverter
{

    /**
     * The Z is quoted, so it is written as a literal letter and never as a zone offset; the real
     * zone comes only from the formatter's setTimeZone.
     */
    private static final String GENESIS_WORLD_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static FileLogger.Logger logger = FileLogger.getLogger(DateConverter.class.getSimpleName());


    /**
     * converts Calendar to string
     * 
     * @param c
     * @return
     */
    public static String getStringFromCalendar(Calendar c)
    {
        // Milliseconds are always written as 000 and the trailing Z is a literal. The instant is
        // formatted in the device default zone, whatever zone the calendar c carries.
        DateFormat df = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.000Z'");
        return df.format(c.getTime());
    }

    /**
     * converts a duration string that is specified as floating point number in days to a string representation of the
     * such duration in typical maner DAYS:HOURS:MINUTES:SECONDS e.g. 0.5 => 12:00:00 1.25 => 1:06:00:00 1.5 => 1:12:00:00
     * ...
     * 
     * @param durationInDays
     * @return
     */
    public static String getStringFromDuration(String durationInDays)
    {

        // Converts fractional days to D:HH:MM:SS, e.g. "1.25" gives 1:06:00:00 and "0.5" gives
        // 12:00:00. With no whole days, the day part is left out and hours are not padded, so
        // "0.25" gives 6:00:00. Null or unparsable input returns "".
        String s = "";
        try
        {
            if (durationInDays != null)
            {
                double d = Double.parseDouble(durationInDays);

                // The int cast truncates toward zero and % keeps the sign, so "-0.5" gives hours
                // -12. The >= 0 checks below leave negative parts unpadded: -12:00:00.
                int days = (int) d;
                d = d % 1 * 24;

                int hours = (int) d;
                d = d % 1 * 60;

                int minutes = (int) d;
                // Seconds are rounded rather than truncated, so a remaining fraction of 59.5 s or
                // more yields 60. The carry below turns that into a full minute.
                int seconds = (int) Math.round(d % 1 * 60);

                // carry seconds over to minutes and minutes to hours if needed
                if (minutes == 60)
                {
                    minutes = 0;
                    hours++;
                }
                if (seconds == 60)
                {
                    seconds = 0;
                    minutes++;
                    if (minutes == 60)
                    {
                        minutes = 0;
                        hours++;
                    }
                }
                s = (days != 0 ? days + ":" : "")
                        + ((days != 0 && hours < 10 && hours >= 0) ? "0" + hours : hours)
                        + ':'
                        + (minutes < 10 && minutes >= 0 ? "0" + minutes : minutes)
                        + ':'
                        + (seconds < 10 && seconds >= 0 ? "0" + seconds : seconds);

            }
            else
            {
                s = "";
            }

        } catch (NumberFormatException ex)
        {
        }
        return s;
    }

    /**
     * converts the timestamp to the xrm time format yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     * <p/>
     * i.e. 2012-05-01T11:33:13.000Z
     * 
     * @param changeToUTC
     *            boolean if set to true the time instance (and hence the timestamp) will be handled as UTC time,
     *            otherwise as the devices default time
     * @param timestamp
     * @return String the date in the xrm time format
     */
    public static String getTimestampInGenWorldFormat(boolean changeToUTC, long timestamp)
    {
        // A new formatter is built per call, so the time zone set here never affects another
        // caller.
        DateFormat df = new SimpleDateFormat(GENESIS_WORLD_DATE_PATTERN);
        if (changeToUTC)
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
        else
            df.setTimeZone(TimeZone.getDefault());
        // DateFormat.format(Object) accepts a Number as milliseconds since the epoch.
        return df.format(Long.valueOf(timestamp));
    }

    /**
     * Interprets the string as UTC.
     */
    public static Calendar getCalendarFromString(String dateInGenWorldFormat)
    {
        return getCalendarFromString(dateInGenWorldFormat, true);
    }

    /**
     * Uses only the date and the hour of the string, in the device default zone. An hour after 12
     * is taken to mean the stored value lies on the day before the intended day. For example, a
     * start of 2012-05-01T22:00 gives 2012-05-02 00:00:00. An end of 2012-05-03T00:00 gives
     * 2012-05-02 23:59:59. Any other field name returns the epoch.
     */
    public static Calendar getWholeDayCalendarFromString(String field, String dateInGenWorldFormat)
    {
        Calendar c = new GregorianCalendar();
        // set() does not touch milliseconds, so starting from 0 keeps the millisecond field at
        // zero.
        c.setTimeInMillis(0);
        // The string must contain a T and a time part, or the t[1] access throws.
        String[] t = dateInGenWorldFormat.split("T");
        String[] d1 = t[0].split("-");
        String[] d2 = t[1].split(":");
        int hour = Integer.parseInt(d2[0]);
        boolean needAdd = false;
        if (hour > 12)
        {
            needAdd = true;
        }
        // Field names are matched case-insensitively.
        if (field.equalsIgnoreCase(Appointment.START_DT.name))
        {
            c.set(Integer.parseInt(d1[0]), Integer.parseInt(d1[1]) - 1, Integer.parseInt(d1[2]), 0, 0, 0);
            if (needAdd)
            {
                c.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        else if (field.equalsIgnoreCase(Appointment.END_DT.name))
        {
            c.set(Integer.parseInt(d1[0]), Integer.parseInt(d1[1]) - 1, Integer.parseInt(d1[2]), 23, 59, 59);
            if (!needAdd)
            {
                c.add(Calendar.DAY_OF_YEAR, -1);
            }
        }

        return c;
    }

    /**
     * 
     * @param dateInGenWorldFormat
     *            the string representation of the date as stored in the dataProvider
     * @return Calendar the date
     */
    public static Calendar getCalendarFromString(String dateInGenWorldFormat, boolean is_utc)
    {
        // is_utc selects the zone in which the wall-clock fields are read; the same string gives
        // different instants for true and false.
        Calendar c = new GregorianCalendar(is_utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        // Clears milliseconds, which set() below leaves unchanged.
        c.setTimeInMillis(0);

        String[] t = dateInGenWorldFormat.split("T");
        String[] d1 = t[0].split("-");
        String[] d2 = t[1].split(":");

        // cut off milliseconds & time zone marker and just take seconds
        d2[2] = d2[2].substring(0, d2[2].lastIndexOf('.'));
        // Calendar months are zero-based, so "05" becomes 4.
        c.set(Integer.parseInt(d1[0]), Integer.parseInt(d1[1]) - 1, Integer.parseInt(d1[2]), Integer.parseInt(d2[0]),
                Integer.parseInt(d2[1]), Integer.parseInt(d2[2]));
        return c;
    }

    /**
     * Returns the time in milliseconds for a dataprovider timestamp in genworld format
     *
     * @param dt
     * @return timeinmillis
     */
    public static long getTimeMillisFromString(String dt)
    {
        // Always parses as UTC.
        return getCalendarFromString(dt).getTimeInMillis();
    }

    /**
     *  Returns the time in milliseconds of a whole day start or end timestamp,
     *  moved to the matching day boundary
     * @param field
     * @param dt
     * @return
     */
    public static long getWholeDayTimeMillisFromString(String field, String dt)
    {
        return getWholeDayCalendarFromString(field, dt).getTimeInMillis();
    }

    /**
     *
     * @param day
     * @return Date at the beginning of the day
     */
    public static Date startOfDay(Date day)
    {
        // Uses the device default zone and locale.
        Calendar dCal = Calendar.getInstance();
        dCal.setTime(day);
        dCal.set(Calendar.HOUR_OF_DAY, 0);
        dCal.set(Calendar.MINUTE, 0);
        dCal.set(Calendar.SECOND, 0);
        dCal.set(Calendar.MILLISECOND, 0);
        return dCal.getTime();
    }

    /**
     *
     * @param timeInMillis
     * @return the timeInMillis converted to the START of the day (00:00:00)
     */
    public static long startOfDay(long timeInMillis)
    {
        Calendar dCal = Calendar.getInstance();
        dCal.setTimeInMillis(timeInMillis);
        dCal.set(Calendar.HOUR_OF_DAY, 0);
        dCal.set(Calendar.MINUTE, 0);
        dCal.set(Calendar.SECOND, 0);
        dCal.set(Calendar.MILLISECOND, 0);
        return dCal.getTimeInMillis();
    }

    /**
     *
     * @return today 00:00:00
     */
    public static long startOfToday()
    {
        return startOfDay(new Date().getTime());
    }

    /**
     *
     * @param day
     * @return  Date at the end of the day (23:59:59)
     */
    public static Date endOfDay(Date day)
    {
        // The end is 23:59:59.000, so the last 999 ms of the day fall after the returned value.
        Calendar dCal = Calendar.getInstance();
        dCal.setTime(day);
        dCal.set(Calendar.HOUR_OF_DAY, 23);
        dCal.set(Calendar.MINUTE, 59);
        dCal.set(Calendar.SECOND, 59);
        dCal.set(Calendar.MILLISECOND, 0);
        return dCal.getTime();
    }

    /**
     *
     * @param timeInMillis
     * @return the timeInMillis converted to the END of the day (23:59:59)
     */
    public static long endOfDay(long timeInMillis)
    {
        Calendar dCal = Calendar.getInstance();
        dCal.setTimeInMillis(timeInMillis);
        dCal.set(Calendar.HOUR_OF_DAY, 23);
        dCal.set(Calendar.MINUTE, 59);
        dCal.set(Calendar.SECOND, 59);
        dCal.set(Calendar.MILLISECOND, 0);
        return dCal.getTimeInMillis();
    }

    /**
     * Converts a time in millis to the start of the week time
     *
     * @param timeMillis
     * @return
     */
    public static long convertToWeekStartMillis(long timeMillis)
    {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTimeInMillis(timeMillis);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and MONDAY is 2. (dow + 5) % 7 is the
        // number of days since Monday. Monday gives 0, Sunday gives (1 + 5) % 7 = 6, and Saturday
        // gives 5.
        cal.add(Calendar.DAY_OF_YEAR, -((cal.get(Calendar.DAY_OF_WEEK) + 7 - Calendar.MONDAY) % 7));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }


    public static long startOfTheWeekTimestamp(long timestamp)
    {

        Calendar interval = new GregorianCalendar();
        // Must be set before the DAY_OF_WEEK change below. Otherwise, under a Sunday-first week, a
        // Sunday would resolve to the following Monday instead of the preceding one.
        interval.setFirstDayOfWeek(Calendar.MONDAY);
        interval.setTimeInMillis(timestamp);
        interval.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
        interval.set(Calendar.HOUR_OF_DAY, 0);
        interval.set(Calendar.MINUTE, 0);
        interval.set(Calendar.SECOND, 0);
        interval.set(Calendar.MILLISECOND, 0);

        return interval.getTimeInMillis();
    }
}
