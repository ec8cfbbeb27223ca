package de.fentaro.gwx4.jobs;

import static org.junit.Assert.*;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.support.ScreenTest;

/** The Jobs app. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsAppJobsTest extends ScreenTest {

	static final String JOB = "E0000000000000000000000000000001";

	/** Browses and searches the jobs, opens one and edits keyword, start and notes; saved on the stand-in. */
	@Test
	public void browseSearchViewAndEditJob() throws Exception {
		openApp(browser, 7, "Jobs");
		tapRow(screen(browser), "All jobs");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Install demo system"), 10000));
		search(browser, "workshop");
		assertTrue(Host.idleUntil(() -> !texts(browser).contains("Install demo system"), 10000));
		tapRow(screen(browser), "Prepare workshop");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Start"), 10000));
		// the only overflow entry of a job, edit, runs at once
		browser.findViewById(R.id.right_image_button).performClick();
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Notes"), 5000));
		type(screen(browser), "Keyword", "Prepare workshop agenda");
		pickDate(browser, "Start", 2025, 5, 18);
		type(screen(browser), "Notes", "Bring the demo laptop");
		browser.findViewById(R.id.right_image_button).performClick();
		assertTrue(Host.idleUntil(() -> "Prepare workshop agenda".equals(stored(server, "task", JOB).optString("KEYWORD")), 10000));
		JSONObject job = stored(server, "task", JOB);
		assertEquals("Bring the demo laptop", job.getString("NOTES2"));
		assertTrue(job.getString("START_DT"), job.getString("START_DT").startsWith("2025-06-18"));
	}

	/**
	 * Rule: the start must lie before the end, else the alert shows and nothing is saved; an end before the
	 * start is not taken by the picker.
	 */
	@Test
	public void newJobNeedsStartBeforeEnd() throws Exception {
		openApp(browser, 7, "Jobs");
		tapRow(screen(browser), "All jobs");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Prepare workshop"), 10000));
		browser.findViewById(R.id.right_image_button).performClick();
		assertTrue(Host.idleUntil(() -> texts(browser).contains("New job") && texts(browser).contains("Keyword"), 10000));
		type(screen(browser), "Keyword", "Order spare parts");
		// a start on an empty form sets the end to the same time
		pickDate(browser, "Start", 2025, 6, 2);
		String start = value(browser, "Start");
		assertEquals(start, value(browser, "End"));
		browser.findViewById(R.id.right_image_button).performClick();
		View alert = dialogView(browser);
		assertTrue(Host.visibleTexts(alert).contains(browser.getString(R.string.end_date_prevents_start_date)));
		assertFalse(listed(server, "task").contains("Order spare parts"));
		topDialog(browser).getDialog().onBackPressed();
		pickDate(browser, "End", 2025, 6, 1);
		assertEquals(start, value(browser, "End"));
		pickDate(browser, "End", 2025, 6, 3);
		browser.findViewById(R.id.right_image_button).performClick();
		assertTrue(Host.idleUntil(() -> listed(server, "task").contains("Order spare parts"), 10000));
		assertTrue(listed(server, "task").contains("2025-07-03"));
	}
}
