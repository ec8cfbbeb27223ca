package de.fentaro.gwx4.jobs;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.support.LoggedInTest;
import de.fentaro.gwx4.widget.picker.TimePicker;
import stubs.StandInServer;

/**
 * Issue 17: projects (J28, J29). Also holds the steps a person takes (open an app from the dashboard, tap a row,
 * type into a form row, pick a date, find the shown dialog) and the read-back from the stand-in, which the job
 * tests of jobs and phone calls share.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectsJobsTest extends LoggedInTest {

	private TimeZone zone;

	/** The sample times are UTC; the shown and picked times are read in UTC too, on any machine. */
	@Before
	public void inUtc() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void zoneBack() {
		TimeZone.setDefault(zone);
	}

	/** J28: the project list, a search, and the project with its status bar, owner and deputy. */
	@Test
	public void browseSearchAndViewProject() throws Exception {
		openApp(browser, 6, "Projects");
		tapRow(screen(browser), "All projects");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Acme rollout"), 10000));
		search(browser, "nothing like this");
		assertTrue(Host.idleUntil(() -> !texts(browser).contains("Acme rollout"), 10000));
		search(browser, "rollout");
		tapRow(screen(browser), "Acme rollout");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Max Muster"), 10000));
		List<String> shown = texts(browser);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("P-2025-001", "Dana Demo", "Max Muster", "Jun 1, 2025")));
		// the status bar shows the one status of the project (A = green)
		assertEquals(View.VISIBLE, browser.findViewById(R.id.status0).getVisibility());
		assertEquals(View.GONE, browser.findViewById(R.id.status2).getVisibility());
	}

	/** J29: edits a project: keyword, number, deputy (colleague dialog), status, start; saved on the stand-in. */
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
		tapRow(screen(browser), "Deputy");
		View colleagues = dialogView(browser);
		tapRow(colleagues, "Anna Admin");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Anna Admin"), 5000));
		browser.findViewById(R.id.status2).performClick();
		pickDate(browser, "Start", 2025, 6, 1);
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Jul 1, 2025"), 5000));
		browser.findViewById(R.id.right_image_button).performClick();
		assertTrue(Host.idleUntil(() -> "Acme rollout phase 2".equals(stored(server, "project", PROJECT).optString("KEYWORD")), 10000));
		JSONObject p = stored(server, "project", PROJECT);
		assertEquals("P-2025-002", p.getString("PRJNUMBER"));
		assertEquals("Anna Admin", p.getString("PROJECTDEPUTY"));
		assertEquals("C", p.getString("GWSTOTALSTATE"));
		assertTrue(p.getString("STARTDATE"), p.getString("STARTDATE").startsWith("2025-07-01"));
	}

	/** J29 rule: a new project needs both dates, start before end; without them the message shows and nothing is saved. */
	@Test
	public void newProjectNeedsBothDates() throws Exception {
		openApp(browser, 6, "Projects");
		tapRow(screen(browser), "All projects");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Acme rollout"), 10000));
		browser.findViewById(R.id.right_image_button).performClick();
		assertTrue(Host.idleUntil(() -> texts(browser).contains("New project") && texts(browser).contains("Keyword"), 10000));
		assertTrue(texts(browser).toString(), texts(browser).contains("Dana Demo"));
		type(screen(browser), "Keyword", "Harbor survey");
		browser.findViewById(R.id.right_image_button).performClick();
		View alert = dialogView(browser);
		assertTrue(Host.visibleTexts(alert).toString(), Host.visibleTexts(alert).contains(browser.getString(R.string.end_date_prevents_start_date)));
		assertFalse(listed(server, "project").contains("Harbor survey"));
		topDialog(browser).getDialog().onBackPressed();
		pickDate(browser, "Start", 2025, 8, 1);
		// an end before the start is not taken
		pickDate(browser, "End", 2025, 7, 1);
		assertFalse(texts(browser).toString(), texts(browser).contains("Aug 1, 2025"));
		pickDate(browser, "End", 2025, 9, 30);
		browser.findViewById(R.id.right_image_button).performClick();
		assertTrue(Host.idleUntil(() -> listed(server, "project").contains("Harbor survey"), 10000));
		JSONObject p = new JSONArray(listed(server, "project")).getJSONObject(1).getJSONObject("fields");
		assertEquals("Harbor survey", p.getString("KEYWORD"));
		assertEquals("Dana Demo", p.getString("PROJECTOWNER"));
		assertTrue(p.getString("STARTDATE"), p.getString("STARTDATE").startsWith("2025-09-01"));
		assertTrue(p.getString("ENDDATE"), p.getString("ENDDATE").startsWith("2025-10-30"));
	}

	static final String PROJECT = "60000000000000000000000000000001";

	/** The objects of the type that the stand-in holds, as its JSON text. */
	static String listed(StandInServer server, String type) throws Exception {
		return get(server, "/type/" + type);
	}

	static String get(StandInServer server, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("demo:demo".getBytes("UTF-8")));
		InputStream in = c.getInputStream();
		try {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}

	/** The fields the stand-in holds for the object, read back as demo. */
	static JSONObject stored(StandInServer server, String type, String gguid) throws Exception {
		return new JSONObject(get(server, "/type/" + type + "/" + gguid)).getJSONObject("fields");
	}

	// ---- steps a person takes, shared by the job tests of projects, jobs and phone calls ----

	static View screen(XRMBrowser browser) {
		return browser.getWindow().getDecorView();
	}

	static List<String> texts(XRMBrowser browser) {
		return Host.visibleTexts(screen(browser));
	}

	/** Goes back from the start app to the dashboard and taps the app with the given id. */
	static void openApp(final XRMBrowser browser, int appId, final String title) {
		Host.idleUntil(() -> texts(browser).contains("Cockpit"), 10000);
		browser.onBackPressed();
		assertTrue(Host.idleUntil(() -> browser.findViewById(R.id.dashboard_gridview) != null, 10000));
		GridView grid = (GridView) browser.findViewById(R.id.dashboard_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItemId(i) == appId) {
				grid.performItemClick(grid.getChildAt(i), i, appId);
			}
		}
		assertTrue(title, Host.idleUntil(() -> texts(browser).contains(title), 10000));
	}

	/** The view of the dialog shown last (support DialogFragment), after waiting for one. */
	static View dialogView(final XRMBrowser browser) {
		assertTrue("a dialog shows", Host.idleUntil(() -> topDialog(browser) != null, 5000));
		return topDialog(browser).getDialog().getWindow().getDecorView();
	}

	static DialogFragment topDialog(XRMBrowser browser) {
		List<Fragment> added = ReflectionHelpers.getField(browser.getSupportFragmentManager(), "mAdded");
		if (added != null) {
			for (int i = added.size() - 1; i >= 0; i--) {
				Fragment f = added.get(i);
				if (f instanceof DialogFragment && f.isVisible() && ((DialogFragment) f).getDialog() != null
						&& ((DialogFragment) f).getDialog().isShowing()) {
					return (DialogFragment) f;
				}
			}
		}
		return null;
	}

	/** Taps the list row that shows the given text (in the last list under root that shows it), waiting for it. */
	static void tapRow(final View root, final String text) {
		Host.idleUntil(() -> Host.visibleTexts(root).contains(text), 10000);
		List<ListView> lists = new ArrayList<ListView>();
		collect(root, ListView.class, lists);
		for (int l = lists.size() - 1; l >= 0; l--) {
			ListView list = lists.get(l);
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				if (Host.visibleTexts(row).contains(text)) {
					int pos = list.getFirstVisiblePosition() + i;
					// a row with its own click listener takes the tap itself
					if (row.hasOnClickListeners()) {
						row.performClick();
					} else {
						list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
					}
					return;
				}
			}
		}
		fail("no row shows " + text + ": " + Host.visibleTexts(root));
	}

	/** The shown row of a list under root whose texts hold the given title; the lists are scrolled to find it. */
	static View row(View root, String title) {
		View found = shownRow(root, title);
		List<ListView> lists = new ArrayList<ListView>();
		collect(root, ListView.class, lists);
		for (int l = lists.size() - 1; l >= 0 && found == null; l--) {
			ListView list = lists.get(l);
			for (int pos = 0; pos < list.getCount() && found == null; pos++) {
				list.setSelection(pos);
				Host.idleUntil(() -> true, 100);
				found = shownRow(root, title);
			}
		}
		assertNotNull("no row " + title + ": " + Host.visibleTexts(root), found);
		return found;
	}

	private static View shownRow(View root, String title) {
		List<ListView> lists = new ArrayList<ListView>();
		collect(root, ListView.class, lists);
		for (int l = lists.size() - 1; l >= 0; l--) {
			ListView list = lists.get(l);
			for (int i = 0; i < list.getChildCount(); i++) {
				if (Host.visibleTexts(list.getChildAt(i)).contains(title)) {
					return list.getChildAt(i);
				}
			}
		}
		return null;
	}

	/** Types the text into the search field of the shown list and taps search. */
	static void search(XRMBrowser browser, String text) {
		((EditText) browser.findViewById(R.id.header_search)).setText(text);
		browser.findViewById(R.id.header_search_btn).performClick();
	}

	/** Taps the date of the form row with the given title and picks the day in the date dialog (time as offered). */
	static void pickDate(XRMBrowser browser, String title, int year, int month, int day) {
		pickDate(browser, title, year, month, day, -1, 0);
	}

	/** Taps the date of the form row and picks the day, then on the time page (if any) the hour and minute. */
	static void pickDate(XRMBrowser browser, String title, int year, int month, int day, int hour, int minute) {
		Host.idleUntil(() -> false, 300);
		row(screen(browser), title).findViewById(R.id.value).performClick();
		View picker = dialogView(browser);
		((android.widget.DatePicker) picker.findViewById(R.id.datePicker)).updateDate(year, month, day);
		picker.findViewById(R.id.dialogAccept_btn).performClick();
		// with date and time the first press turns to the time page
		if (!Host.idleUntil(() -> topDialog(browser) == null, 1000)) {
			if (hour >= 0) {
				TimePicker time = (TimePicker) picker.findViewById(R.id.timePicker);
				time.setCurrentHour(hour);
				time.setCurrentMinute(minute);
			}
			picker.findViewById(R.id.dialogAccept_btn).performClick();
		}
		Host.idleUntil(() -> topDialog(browser) == null, 5000);
	}

	/** The value shown in the form row with the given title. */
	static String value(XRMBrowser browser, String title) {
		return ((TextView) row(screen(browser), title).findViewById(R.id.value)).getText().toString();
	}

	/** Types the text into the edit field of the form row with the given title. */
	static void type(View root, String title, String text) {
		// the row itself, or the row under its title
		View row = row(root, title);
		ListView list = (ListView) row.getParent();
		// brought to the top, so that the row under a title shows too
		int pos = list.getPositionForView(row);
		list.setSelection(pos);
		Host.idleUntil(() -> true, 100);
		row = list.getChildAt(pos - list.getFirstVisiblePosition());
		List<EditText> edits = new ArrayList<EditText>();
		for (int i = list.indexOfChild(row); i < list.getChildCount() && edits.isEmpty(); i++) {
			collect(list.getChildAt(i), EditText.class, edits);
		}
		edits.get(0).setText(text);
	}

	static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}
}
