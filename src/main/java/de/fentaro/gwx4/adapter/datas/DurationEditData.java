/*
 * Edits a duration given in days, kept as milliseconds in the inherited timestamp fields and
 * shifted by the local zone's offset at the epoch; getValue formats it and getAsDay undoes the
 * shift.
 */
package de.fentaro.gwx4.adapter.datas;

import de.fentaro.gwx4.field.Field;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DurationEditData extends DateEditData {

	private static final long ONE_DAY_IN_MILLIS = 24 * 3600 * 1000;
	private static final SimpleDateFormat dateFormat =  new SimpleDateFormat("HH:mm:ss");
	
	public DurationEditData(int itemType, String title, Field field, double value) {

		super(itemType, title, field, 0);
		
		// Example: 0.5 days gives 43,200,000 ms, shown as 12:00:00 and read back as 0.5; 1.25 days
		// shows 06:00:00, since HH wraps at 24.
		timestamp = timestamp0 =  Math.round(1000 * 60 * 60 * 24 * value);
		
		//calculate and subtract local timezone offset for displaying hours in the local timezone
		final Calendar cal = Calendar.getInstance();
		final TimeZone tz = cal.getTimeZone();
		timestamp0 = timestamp0 - tz.getOffset(0L);
		timestamp = timestamp - tz.getOffset(0L);
	}

	
	@Override
	public String getValue() {
		return dateFormat.format(timestamp);
	}
	
	public double getAsDay() {
		final Calendar cal = Calendar.getInstance();
		final TimeZone tz = cal.getTimeZone();
		return (double) (timestamp + tz.getOffset(0L)) / (double) (long) ONE_DAY_IN_MILLIS ;  			 
	}

}
