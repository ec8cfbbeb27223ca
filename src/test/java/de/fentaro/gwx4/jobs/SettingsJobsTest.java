/*
 * Checks the settings screen after login: the cockpit switches and task options, clearing the
 * cache, the server and version details, and the start app chosen per user. Every test reaches the
 * settings or the cockpit by going back to the dashboard and clicking the grid item with the
 * matching id, waiting for the fragment, and reusing the cockpit helpers of CockpitJobsTest. The
 * click helper pauses after each tap so stored choices take effect before the next step. Changing
 * user means logging out from the dashboard and replacing browser with the newly logged-in
 * activity, so all later lookups use it.
 */
package de.fentaro.gwx4.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.Preferences;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.dialog.ListDialogItem;
import de.fentaro.gwx4.cache.FileCache;
import de.fentaro.gwx4.fragment.CockpitPagerFragment;
import de.fentaro.gwx4.fragment.DashboardFragment;
import de.fentaro.gwx4.fragment.SettingsFragment;
import de.fentaro.gwx4.fragment.dialog.ListDialogFragment;
import de.fentaro.gwx4.fragment.dialog.YesNoDialogFragment;
import de.fentaro.gwx4.provider.Entities;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.support.LoggedInTest;

/** The settings screen, reached from the dashboard after the login. */
public class SettingsJobsTest extends LoggedInTest {

	/** UTC as the device zone; fresh app preferences for each test. */
	@Rule
	public TestRule deviceZone = CockpitJobsTest.deviceZone();

	/** The choices are stored per user, reach the provider's session and change the next cockpit list. */
	@Test
	public void cockpitChoicesChangeTheNextCockpitList() throws Exception {
		// Each call reopens the screen through the dashboard, so what it shows comes from the
		// stored settings.
		View v = openSettings().getView();
		// The two task options stay hidden until the display-tasks switch is on.
		assertEquals(View.GONE, v.findViewById(R.id.setting_display_only_unfinished_tasks).getVisibility());
		click(v, R.id.setting_display_tasks);
		assertEquals(View.VISIBLE, v.findViewById(R.id.setting_display_only_unfinished_tasks).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.setting_display_finished_but_open_tasks).getVisibility());
		click(v, R.id.setting_display_jobs);
		click(v, R.id.setting_display_opportunities);
		click(v, R.id.setting_display_phonecalls);
		click(v, R.id.setting_show_phonecalls_in_calendar);
		click(v, R.id.setting_auto_login);
		Preferences pref = Preferences.getInstance(browser);
		for (String key : new String[] { "SETTING_DISPLAY_TASKS", "SETTING_DISPLAY_JOBS", "SETTING_DISPLAY_OPPORTUNITIES",
				"SETTING_DISPLAY_PHONECALLS", "SETTING_SHOW_PHONE_CALLS_IN_CALENDAR", "SETTING_AUTO_LOGIN" }) {
			// Each switch is stored per user, under the plain key followed by an id and the server
			// address.
			assertEquals(key, Boolean.TRUE, pref.getPreference(key + "_10000000000000000000000000000001_127.0.0.1", false));
		}
		assertEquals("the auto-login switch also sets the key the login reads", Boolean.TRUE, pref.getPreference("SETTING_AUTO_LOGIN", false));

		CockpitPagerFragment cockpit = openCockpit();
		int page = moveTo(cockpit, LocalDate.of(2025, 6, 16));
		// Entries are prefixed with a number, and tasks carry 3, which the tasks helper filters
		// on; turning on tasks, jobs, opportunities and phone calls adds their entries to the day.
		assertEquals(Arrays.asList("0:Kick-off meeting Acme", "0:Call with Peter Smith", "2:Acme Tools GmbH", "2:Smith, Peter",
				"3:Send offer to Acme", "3:Archive old offers", "4:Prepare workshop", "5:Acme tool upgrade", "6:Follow-up Peter"),
				CockpitJobsTest.entries(cockpit, page));
	}

	/**
	 * Task options: "only unfinished" drops the task done at 100 %; "finished but open" also loads tasks that
	 * began and ended before the day and are still open.
	 */
	@Test
	public void taskOptionsFilterTheCockpitTasks() throws Exception {
		View v = openSettings().getView();
		click(v, R.id.setting_display_tasks);
		click(v, R.id.setting_display_only_unfinished_tasks);
		CockpitPagerFragment cockpit = openCockpit();
		int page = moveTo(cockpit, LocalDate.of(2025, 6, 16));
		// Only unfinished tasks stay: the one done at 100 % drops out, leaving a single task.
		assertEquals(Arrays.asList("3:Send offer to Acme"), tasks(cockpit, page));

		v = openSettings().getView();
		// The earlier choices are still stored, so this click only adds finished-but-open, which
		// brings in an older task that is still open.
		click(v, R.id.setting_display_finished_but_open_tasks);
		cockpit = openCockpit();
		page = moveTo(cockpit, LocalDate.of(2025, 6, 16));
		assertEquals(Arrays.asList("3:Call back supplier", "3:Send offer to Acme"), tasks(cockpit, page));
	}

	/** "Clear cache" asks; No keeps the caches, Yes empties the recently-viewed tables and the thumbnail files. */
	@Test
	public void clearCacheAsksThenEmptiesTheCaches() throws Exception {
		Entities entities = Entities.getInstance();
		// Opening a contact's details through the content provider records it among the recently
		// viewed contacts, so the count starts at 1.
		Cursor details = browser.getContentResolver().query(
				Uri.withAppendedPath(entities.contact.getContentUri(), "A0000000000000000000000000000002"), null, null, null, null);
		details.close();
		assertEquals(1, lastFiveContacts());
		// The thumbnail must exist first, or its absence later would prove nothing.
		File thumbnail = FileCache.getFile(FileCache.TYPE_THUMBNAIL, "peter.jpg");
		assertTrue(thumbnail.exists());

		View v = openSettings().getView();
		click(v, R.id.setting_other_settings_button);
		click(v, R.id.setting_clear_cache);
		YesNoDialogFragment dialog = (YesNoDialogFragment) browser.getSupportFragmentManager().findFragmentByTag("dialog");
		assertNotNull("it asks first", dialog);
		// btnRight answers No, and after the pause both caches must be unchanged.
		click(dialog.getView(), R.id.btnRight);
		// With a condition that never holds, the wait runs its whole 500 ms, giving the answer
		// time to act.
		Host.idleUntil(() -> false, 500);
		assertEquals(1, lastFiveContacts());
		assertTrue(thumbnail.exists());

		click(v, R.id.setting_clear_cache);
		dialog = (YesNoDialogFragment) browser.getSupportFragmentManager().findFragmentByTag("dialog");
		// btnLeft answers Yes; the clearing may finish later, so both effects are awaited
		// together.
		click(dialog.getView(), R.id.btnLeft);
		assertTrue(Host.idleUntil(() -> lastFiveContacts() == 0 && !thumbnail.exists(), 5000));
	}

	/** "Other settings" shows server, SSL, port, the stand-in's server version and the app version. */
	@Test
	public void otherSettingsShowServerAndVersions() throws Exception {
		View v = openSettings().getView();
		assertEquals(View.GONE, v.findViewById(R.id.setting_other_settings_section).getVisibility());
		click(v, R.id.setting_other_settings_button);
		assertEquals(View.VISIBLE, v.findViewById(R.id.setting_other_settings_section).getVisibility());
		assertEquals("127.0.0.1", text(v, R.id.setting_server));
		assertEquals("No", text(v, R.id.setting_ssl));
		assertEquals("" + server.getPort(), text(v, R.id.setting_port));
		assertEquals(server.getServerVersion(), text(v, R.id.setting_version));
		// The app version reads as a name followed by v and a number in parentheses.
		assertTrue(text(v, R.id.setting_app_version), text(v, R.id.setting_app_version).matches(".+ \\(v\\d+\\)"));
	}

	/** The start app each user chose in the settings opens after his next login; without a choice, the cockpit. */
	@Test
	public void startAppChosenOpensAfterTheNextLogin() throws Exception {
		View v = openSettings().getView();
		assertEquals("Cockpit", text(v, R.id.setting_startup_application));
		// The dialog offers exactly these four start apps, in this order.
		assertEquals(Arrays.asList("Cockpit", "Contacts", "Tasks", "Projects"), chooseStartApp(v, "Contacts"));
		assertEquals("Contacts", text(v, R.id.setting_startup_application));

		// The choice above belongs to the first user, so the user max still starts in the cockpit.
		logInAgainAs("max", "secret");
		assertTrue("max chose nothing: the cockpit opens", Host.idleUntil(() -> find(CockpitPagerFragment.class) != null, 5000));
		v = openSettings().getView();
		assertEquals("Cockpit", text(v, R.id.setting_startup_application));
		chooseStartApp(v, "Tasks");

		logInAgainAs("demo", "demo");
		assertTrue("the contacts app opens instead of the cockpit", Host.idleUntil(
				() -> Host.visibleTexts(browser.getWindow().getDecorView()).contains("All contacts"), 5000));
		// With another start app set, the cockpit fragment is not created at all.
		assertEquals(null, find(CockpitPagerFragment.class));
		logInAgainAs("max", "secret");
		assertTrue("max's choice opens", Host.idleUntil(
				() -> Host.visibleTexts(browser.getWindow().getDecorView()).contains("All tasks"), 5000));
	}

	/** Picks the start app in the settings' dialog; returns the names that the dialog offered. */
	private List<String> chooseStartApp(View settings, String app) {
		click(settings, R.id.setting_startup_application);
		ListDialogFragment dialog = (ListDialogFragment) browser.getSupportFragmentManager().findFragmentByTag("ListDialogFragment");
		ListView list = (ListView) dialog.getView().findViewById(R.id.list);
		List<String> names = new ArrayList<String>();
		int chosen = -1;
		// Labels are collected in adapter order, and chosen keeps the index of the one matching
		// app.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((ListDialogItem) list.getAdapter().getItem(i)).getLabel());
			if (names.get(i).equals(app)) {
				chosen = i;
			}
		}
		// The entry is clicked at its position, and the pause lets the dialog close and the choice
		// be stored.
		list.performItemClick(null, chosen, chosen);
		Host.idleUntil(() -> false, 500);
		return names;
	}

	/** Logs out from the dashboard and logs in again as the user. */
	private void logInAgainAs(String user, String password) {
		toDashboard();
		// The dashboard's right button logs out and finishes the activity, which the wait on
		// isFinishing confirms.
		find(DashboardFragment.class).getView().findViewById(R.id.right_button).performClick();
		assertTrue(Host.idleUntil(() -> browser.isFinishing(), 3000));
		browser = Host.login(server, user, password).get();
	}

	private int lastFiveContacts() {
		// Counts the rows of the cached last-five contacts table; the cursor is closed even if
		// counting fails.
		Cursor c = browser.getContentResolver().query(Entities.getInstance().contactLastFive.getContentUriCache(), null, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static List<String> tasks(CockpitPagerFragment cockpit, int page) {
		List<String> tasks = new ArrayList<String>();
		for (String e : CockpitJobsTest.entries(cockpit, page)) {
			// Only entries numbered 3 are tasks.
			if (e.startsWith("3:")) {
				tasks.add(e);
			}
		}
		return tasks;
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
		Host.idleUntil(() -> false, 300);
	}

	private void toDashboard() {
		// Up to three back presses, stopping as soon as the dashboard fragment exists and is
		// visible.
		for (int i = 0; i < 3 && !(find(DashboardFragment.class) != null && find(DashboardFragment.class).isVisible()); i++) {
			browser.onBackPressed();
			Host.idleUntil(() -> find(DashboardFragment.class) != null && find(DashboardFragment.class).isVisible(), 2000);
		}
	}

	private void openApp(int appId) {
		toDashboard();
		GridView grid = (GridView) find(DashboardFragment.class).getView().findViewById(R.id.dashboard_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Items are matched by id, not by position, so a change in the grid's order does not
			// change which app opens.
			if (grid.getAdapter().getItemId(i) == appId) {
				grid.performItemClick(null, i, appId);
			}
		}
	}

	private SettingsFragment openSettings() {
		// Grid item 17 is the one that brings up SettingsFragment, as the wait after it checks.
		openApp(17);
		assertTrue(Host.idleUntil(() -> find(SettingsFragment.class) != null && find(SettingsFragment.class).getView() != null, 5000));
		return find(SettingsFragment.class);
	}

	private CockpitPagerFragment openCockpit() {
		// Grid item 0 brings up the cockpit pager.
		openApp(0);
		assertTrue(Host.idleUntil(() -> find(CockpitPagerFragment.class) != null && find(CockpitPagerFragment.class).getView() != null, 5000));
		return find(CockpitPagerFragment.class);
	}

	private int moveTo(final CockpitPagerFragment cockpit, LocalDate day) {
		ViewPager pager = cockpit.getPager();
		// The pager's current item is today, so the page for a day is that item minus the days
		// from the day to today; with today 2025-06-20 and item 500, June 16 is page 496.
		final int page = pager.getCurrentItem() - (int) ChronoUnit.DAYS.between(day, LocalDate.now());
		pager.setCurrentItem(page, false);
		// The page loads its entries after the move, so the test waits until it has any.
		assertTrue(Host.idleUntil(() -> !CockpitJobsTest.entries(cockpit, page).isEmpty(), 10000));
		return page;
	}

	private <T> T find(Class<T> type) {
		return CockpitJobsTest.find(browser, type);
	}
}
