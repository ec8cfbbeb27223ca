/*
 * Checks DateConverter's conversions: server timestamp text to and from epoch milliseconds,
 * day-fraction durations to colon-separated text, whole-day start and end boundaries, and
 * zone-dependent reading of a UTC text. The last test changes the JVM default zone and restores it
 * in finally, so later tests in the same JVM keep their zone.
 */
package de.fentaro.gwx4.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.fentaro.gwx4.provider.entity.details.Appointment;

/**
 * The date rules that every list with an interval, every appointment and every phone call rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DateConverterTest {

	@Test
	public void serverTimestampsRoundTripInUtc() {
		long millis = 1336046000000L; // 2012-05-03T11:53:20Z
		String text = DateConverter.getTimestampInGenWorldFormat(true, millis);
		assertEquals("2012-05-03T11:53:20.000Z", text);
		assertEquals(millis, DateConverter.getTimeMillisFromString(text));
	}

	@Test
	public void durationInDaysIsWrittenAsDaysHoursMinutesSeconds() {
		// 1.25 days is 1 day plus 0.25 × 24 = 6 hours, so "1:06:00:00". 0.5 days has no whole day,
		// so the day part is left out: "12:00:00". Text that is not a number, or null, gives "".
		assertEquals("1:06:00:00", DateConverter.getStringFromDuration("1.25"));
		assertEquals("12:00:00", DateConverter.getStringFromDuration("0.5"));
		assertEquals("", DateConverter.getStringFromDuration("x"));
		assertEquals("", DateConverter.getStringFromDuration(null));
	}

	@Test
	public void wholeDayBoundariesMoveToTheIntendedDay() {
		// A start at 22:00Z on the 1st is expected on the 2nd at hour 0. An end at midnight of the
		// 3rd falls back to the 2nd at hour 23.
		Calendar start = DateConverter.getWholeDayCalendarFromString(Appointment.START_DT.name, "2012-05-01T22:00:00.000Z");
		assertEquals(2, start.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
		Calendar end = DateConverter.getWholeDayCalendarFromString(Appointment.END_DT.name, "2012-05-03T00:00:00.000Z");
		assertEquals(2, end.get(Calendar.DAY_OF_MONTH));
		assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void localReadingDependsOnTheDeviceZone() {
		TimeZone old = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
			// The expected value is 10:00Z, 1h53m20s before the 11:53:20Z of the first test. With
			// false, "12:00" is read as wall-clock time in GMT+02:00, not as UTC.
			Calendar local = DateConverter.getCalendarFromString("2012-05-03T12:00:00.000Z", false);
			assertEquals(1336039200000L, local.getTimeInMillis());
		} finally {
			TimeZone.setDefault(old);
		}
	}
}
