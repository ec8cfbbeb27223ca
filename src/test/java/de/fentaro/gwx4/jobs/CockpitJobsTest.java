package de.fentaro.gwx4.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.util.ReflectionHelpers;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.widget.ListView;

import de.fentaro.gwx4.Preferences;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.adapter.CockpitViewPagerAdapter;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.fragment.CockpitPagerFragment;
import de.fentaro.gwx4.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.support.LoggedInTest;

/**
 * The cockpit, one day's agenda. The login opens it on today (start app 0); the pager is moved to
 * the sample days as its own navigation does (setCurrentItem, as a swipe ends) and swiped between them.
 */
public class CockpitJobsTest extends LoggedInTest {

	/** The device zone during a test, set before the login so that the pager's days are in it. */
	@Rule
	public TestRule deviceZone = deviceZone();

	/** UTC (Pacific/Auckland for a test so named) as the device zone; fresh app preferences for each test. */
	static TestRule deviceZone() {
		return (base, description) -> new Statement() {
			@Override
			public void evaluate() throws Throwable {
				TimeZone saved = TimeZone.getDefault();
				TimeZone.setDefault(TimeZone.getTimeZone(description.getMethodName().contains("Auckland") ? "Pacific/Auckland" : "UTC"));
				android.icu.util.TimeZone.setDefault(null); // the Android formatters' zone follows the device zone again
				Preferences.clearInstance(); // the app's preferences singleton would keep another test's settings
				try {
					base.evaluate();
				} finally {
					TimeZone.setDefault(saved);
					android.icu.util.TimeZone.setDefault(null);
					Preferences.clearInstance();
				}
			}
		};
	}

	@Test
	public void cockpitShowsTheUsersDayOpensAnEntryAndRefreshes() throws Exception {
		final CockpitPagerFragment cockpit = find(CockpitPagerFragment.class);
		assertNotNull("the login opens the cockpit", cockpit);
		final ViewPager pager = cockpit.getPager();
		final int today = pager.getCurrentItem();
		assertTrue(noData(cockpit, today));

		int page = moveTo(cockpit, LocalDate.of(2025, 6, 17));
		pager.setCurrentItem(page - 1, true); // swipe back one day
		assertTrue(Host.idleUntil(() -> pager.getCurrentItem() == page - 1 && entries(cockpit, page - 1).size() == 4, 5000));
		assertTrue(Host.visibleTexts(cockpit.getFragment(page - 1).getView()).contains("Monday, 16. June 2025"));
		// the user's appointments (not max's "Support rota"), their linked contacts; tasks are off by default
		assertEquals(Arrays.asList("0:Kick-off meeting Acme", "0:Call with Peter Smith", "2:Acme Tools GmbH", "2:Smith, Peter"),
				entries(cockpit, page - 1));
		assertEquals(Arrays.asList("0:Trade fair", "2:Jones, Julia"), entries(cockpit, page));
		assertTrue(Host.idleUntil(() -> noData(cockpit, page - 2), 5000));

		// tap "Call with Peter Smith": a new layer with its details
		ListView list = (ListView) cockpit.getFragment(page - 1).getView().findViewById(R.id.list);
		int position = positionOf(list, "Call with Peter Smith");
		// a tap while the pager still settles is ignored (the event lock): tap again as a person would
		boolean opened = false;
		for (int tap = 0; tap < 3 && !opened; tap++) {
			list.performItemClick(null, position, list.getAdapter().getItemId(position));
			opened = Host.idleUntil(() -> find(AppointmentDetailsFragment.class) != null
					&& find(AppointmentDetailsFragment.class).getView() != null
					&& Host.visibleTexts(find(AppointmentDetailsFragment.class).getView()).contains("Jun 16, 2025 - 2:00 PM"), 8000);
		}
		assertTrue(opened);
		browser.onBackPressed();
		assertTrue(Host.idleUntil(() -> find(CockpitPagerFragment.class) != null && find(CockpitPagerFragment.class).getView() != null, 5000));
		final CockpitPagerFragment back = find(CockpitPagerFragment.class);
		assertEquals("back on the same day", page - 1, back.getPager().getCurrentItem());

		// an appointment made elsewhere today appears after refresh, which also jumps to today
		createAppointmentToday("Lunch with Julia");
		back.getView().findViewById(R.id.right_image_button).performClick();
		assertTrue(Host.idleUntil(() -> back.getPager().getCurrentItem() == today
				&& entries(back, today).equals(Arrays.asList("0:Lunch with Julia")), 10000));
	}

	/**
	 * A day is the device zone's day (UTC+12 here): the interval sent covers it, timed entries fall on their local
	 * day, the whole-day "Trade fair" stays on its own date although the server returns it for the next day's
	 * interval too, and contacts come only from the day's appointments.
	 */
	@Test
	public void dayIsTheDeviceZonesDayInAuckland() throws Exception {
		final CockpitPagerFragment cockpit = find(CockpitPagerFragment.class);
		final int page = moveTo(cockpit, LocalDate.of(2025, 6, 16));
		assertEquals(Arrays.asList("0:Kick-off meeting Acme", "2:Acme Tools GmbH", "2:Smith, Peter"), entries(cockpit, page));
		cockpit.getPager().setCurrentItem(page + 1, true);
		assertTrue(Host.idleUntil(() -> entries(cockpit, page + 1).size() == 4, 10000));
		assertEquals(Arrays.asList("0:Trade fair", "0:Call with Peter Smith", "2:Jones, Julia", "2:Smith, Peter"),
				entries(cockpit, page + 1));
		cockpit.getPager().setCurrentItem(page + 2, true);
		assertTrue(Host.idleUntil(() -> noData(cockpit, page + 2), 10000));
	}

	private int moveTo(final CockpitPagerFragment cockpit, LocalDate day) {
		ViewPager pager = cockpit.getPager();
		final int page = pager.getCurrentItem() - (int) ChronoUnit.DAYS.between(day, LocalDate.now());
		CockpitViewPagerAdapter adapter = (CockpitViewPagerAdapter) pager.getAdapter();
		assertEquals(day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), adapter.getTimeMillis(page));
		pager.setCurrentItem(page, false);
		assertTrue(Host.idleUntil(() -> !entries(cockpit, page).isEmpty() || noData(cockpit, page), 10000));
		return page;
	}

	private static boolean noData(CockpitPagerFragment cockpit, int page) {
		Fragment f = cockpit.getFragment(page);
		return f != null && f.getView() != null && Host.visibleTexts(f.getView()).contains("No data found");
	}

	/** The list entries of a day page as "type:keyword". */
	static List<String> entries(CockpitPagerFragment cockpit, int page) {
		List<String> entries = new ArrayList<String>();
		Fragment f = cockpit.getFragment(page);
		if (f != null && f.getView() != null) {
			ListView list = (ListView) f.getView().findViewById(R.id.list);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object d = list.getAdapter().getItem(i);
				if (d instanceof TwoRowsData) {
					entries.add(((TwoRowsData) d).getFlag() + ":" + ((TwoRowsData) d).getTitle());
				}
			}
		}
		return entries;
	}

	private static int positionOf(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object d = list.getAdapter().getItem(i);
			if (d instanceof TwoRowsData && title.equals(((TwoRowsData) d).getTitle())) {
				return i;
			}
		}
		throw new AssertionError(title + " not in the list");
	}

	/** Another client creates an appointment of the user for today, 12:00-13:00 device time. */
	private void createAppointmentToday(String keyword) throws Exception {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long start = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		String body = "{\"fields\":{\"KEYWORD\":\"" + keyword + "\",\"START_DT\":\"" + utc.format(new Date(start))
				+ "\",\"END_DT\":\"" + utc.format(new Date(start + 3600000)) + "\",\"WHOLEDAY\":\"false\"}}";
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/type/appointment").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("demo:demo".getBytes("UTF-8"), Base64.NO_WRAP));
		c.setRequestProperty("Content-Type", "application/json");
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		assertTrue(c.getResponseCode() < 300);
	}

	private <T> T find(Class<T> type) {
		return find(browser, type);
	}

	/** The first active fragment of the given class. */
	static <T> T find(XRMBrowser browser, Class<T> type) {
		List<Fragment> active = ReflectionHelpers.getField(browser.getSupportFragmentManager(), "mActive");
		for (Fragment f : active) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}
}
