/*
 * Checks the project screens end to end: the list and its search, a project's record with its
 * status fields, the edit form, and the date rule on a new project. Each test opens the projects
 * app, taps through rows and the header button, waits with Host.idleUntil for texts to appear,
 * then reads back what the server stored under the project type. Dates are picked with zero-based
 * months, so 2025, 6, 1 is July 1.
 */
package de.fentaro.gwx4.jobs;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.support.ScreenTest;

/** Projects: browse, view and edit. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectsJobsTest extends ScreenTest {

	/** The project list, a search, and the project with its status bar, owner and deputy. */
	@Test
	public void browseSearchAndViewProject() throws Exception {
		openApp(browser, 6, "Projects");
		tapRow(screen(browser), "All projects");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Acme rollout"), 10000));
		// A search without a match must first clear the project from the list, so the later hit
		// really comes from the second search.
		search(browser, "nothing like this");
		assertTrue(Host.idleUntil(() -> !texts(browser).contains("Acme rollout"), 10000));
		search(browser, "rollout");
		tapRow(screen(browser), "Acme rollout");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Max Muster"), 10000));
		List<String> shown = texts(browser);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("P-2025-001", "Dana Demo", "Max Muster", "Jun 1, 2025")));
		// the status bar shows the one status of the project (A = green)
		assertEquals(View.VISIBLE, browser.findViewById(R.id.status0).getVisibility());
		// Only the first status field shows on the record; the third one appears once the form is
		// in edit mode, which the wait after Edit relies on.
		assertEquals(View.GONE, browser.findViewById(R.id.status2).getVisibility());
	}

	/** Edits a project: keyword, number, deputy (colleague dialog), status, start; saved on the stand-in. */
	@Test
	public void editProject() throws Exception {
		openApp(browser, 6, "Projects");
		tapRow(screen(browser), "All projects");
		tapRow(screen(browser), "Acme rollout");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Max Muster"), 10000));
		browser.findViewById(R.id.right_image_button).performClick();
		tapRow(dialogView(browser), "Edit");
		assertTrue(Host.idleUntil(() -> browser.findViewById(R.id.status2).getVisibility() == View.VISIBLE, 5000));
		type(screen(browser), "Keyword", "Acme rollout phase 2");
		type(screen(browser), "Number", "P-2025-002");
		// Deputy opens the colleague dialog; tapping a name fills the row.
		tapRow(screen(browser), "Deputy");
		View colleagues = dialogView(browser);
		tapRow(colleagues, "Anna Admin");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Anna Admin"), 5000));
		// Tapping the third status field sets the project state that is saved as GWSTOTALSTATE C.
		browser.findViewById(R.id.status2).performClick();
		pickDate(browser, "Start", 2025, 6, 1);
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Jul 1, 2025"), 5000));
		browser.findViewById(R.id.right_image_button).performClick();
		// The stored keyword is awaited first, so the other fields are read only after the save
		// has reached the server.
		assertTrue(Host.idleUntil(() -> "Acme rollout phase 2".equals(stored(server, "project", PROJECT).optString("KEYWORD")), 10000));
		JSONObject p = stored(server, "project", PROJECT);
		assertEquals("P-2025-002", p.getString("PRJNUMBER"));
		assertEquals("Anna Admin", p.getString("PROJECTDEPUTY"));
		assertEquals("C", p.getString("GWSTOTALSTATE"));
		assertTrue(p.getString("STARTDATE"), p.getString("STARTDATE").startsWith("2025-07-01"));
	}

	/** Rule: a new project needs both dates, start before end; without them the message shows and nothing is saved. */
	@Test
	public void newProjectNeedsBothDates() throws Exception {
		openApp(browser, 6, "Projects");
		tapRow(screen(browser), "All projects");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Acme rollout"), 10000));
		browser.findViewById(R.id.right_image_button).performClick();
		assertTrue(Host.idleUntil(() -> texts(browser).contains("New project") && texts(browser).contains("Keyword"), 10000));
		assertTrue(texts(browser).toString(), texts(browser).contains("Dana Demo"));
		type(screen(browser), "Keyword", "Harbor survey");
		// Saving without dates shows the end_date_prevents_start_date message and stores nothing.
		browser.findViewById(R.id.right_image_button).performClick();
		View alert = dialogView(browser);
		assertTrue(Host.visibleTexts(alert).toString(), Host.visibleTexts(alert).contains(browser.getString(R.string.end_date_prevents_start_date)));
		assertFalse(listed(server, "project").contains("Harbor survey"));
		topDialog(browser).getDialog().onBackPressed();
		// Zero-based month 8 is September 1.
		pickDate(browser, "Start", 2025, 8, 1);
		// an end before the start is not taken
		pickDate(browser, "End", 2025, 7, 1);
		// August 1 lies before the start, so the end is not taken and that date never shows.
		assertFalse(texts(browser).toString(), texts(browser).contains("Aug 1, 2025"));
		pickDate(browser, "End", 2025, 9, 30);
		browser.findViewById(R.id.right_image_button).performClick();
		assertTrue(Host.idleUntil(() -> listed(server, "project").contains("Harbor survey"), 10000));
		// The new project is read as the second listed entry, after the existing one.
		JSONObject p = new JSONArray(listed(server, "project")).getJSONObject(1).getJSONObject("fields");
		assertEquals("Harbor survey", p.getString("KEYWORD"));
		// The owner defaults to the logged-in user, as the form showed before any input.
		assertEquals("Dana Demo", p.getString("PROJECTOWNER"));
		assertTrue(p.getString("STARTDATE"), p.getString("STARTDATE").startsWith("2025-09-01"));
		assertTrue(p.getString("ENDDATE"), p.getString("ENDDATE").startsWith("2025-10-30"));
	}

	/**
	 * GUID of the project edited in editProject, the one first listed as Acme rollout.
	 */
	static final String PROJECT = "60000000000000000000000000000001";
}
