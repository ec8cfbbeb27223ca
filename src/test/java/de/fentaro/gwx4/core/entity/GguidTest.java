/*
 * Checks Gguid's rules under Robolectric: isValidGguid accepts mixed-case hex of the required
 * length, the constructor throws on anything else, ids equal each other regardless of case in both
 * equals and hashCode, and optionalGguid turns empty text into the shared nullGguid.
 */
package de.fentaro.gwx4.core.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Object ids from the server are 32 hex digits; every link, participant and team filter rests on these rules.
 */
@RunWith(RobolectricTestRunner.class)
public class GguidTest {

	@Test
	public void onlyThirtyTwoHexDigitsAreValid() {
		assertTrue(Gguid.isValidGguid("0123456789abcdefABCDEF0123456789"));
		// Only 31 characters, one short, so it fails even though every character is hex.
		assertFalse(Gguid.isValidGguid("0123456789abcdef0123456789abcde"));
		// Right length, but the 'x' is not a hex digit.
		assertFalse(Gguid.isValidGguid("0x23456789abcdef0123456789abcdef"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aWrongIdIsRefused() {
		new Gguid("not-an-id");
	}

	@Test
	public void idsCompareWithoutCaseAndEmptyTextGivesTheNullId() {
		Gguid lower = new Gguid("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
		Gguid upper = new Gguid("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
		assertEquals(lower, upper);
		assertEquals(lower.hashCode(), upper.hashCode());
		// assertSame rather than assertEquals: empty text must give back the one shared instance.
		assertSame(Gguid.nullGguid, Gguid.optionalGguid(""));
		assertNotEquals(Gguid.nullGguid, lower);
	}
}
