package de.fentaro.gwx4.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import de.fentaro.gwx4.support.LoggedInTest;

/**
 * The server version rule that gates features (type definitions, dossier filters, licensed apps) and the date
 * texts of the lists, after a login against the stand-in (server version 14.1.0.1).
 */
public class UtilityTest extends LoggedInTest {

	@Test
	public void serverVersionIsComparedPartByPart() {
		assertTrue(Utility.checkServerVersion(browser, 14, 1, 0));
		assertTrue(Utility.checkServerVersion(browser, 13, 0, 8));
		assertTrue(Utility.checkServerVersion(browser, 14, 0, 4));
		assertFalse(Utility.checkServerVersion(browser, 14, 1, 1));
		assertFalse(Utility.checkServerVersion(browser, 15, 0, 0));
	}

	@Test
	public void intervalsAreNamedRelativeToToday() {
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 10);
		start.set(Calendar.MINUTE, 0);
		Calendar end = (Calendar) start.clone();
		end.set(Calendar.HOUR_OF_DAY, 11);
		assertEquals("Today, 10:00 - 11:00", XRMDateFormatter.formatDateIntervall(browser, start.getTime(), end.getTime()));
		end.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals("Today, 10:00 - Tomorrow, 11:00", XRMDateFormatter.formatDateIntervall(browser, start.getTime(), end.getTime()));
		assertEquals("", XRMDateFormatter.formatDateIntervall(browser, null, new Date()));
	}
}
