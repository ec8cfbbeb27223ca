package de.fentaro.gwx4.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.fentaro.gwx4.Preferences;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.activity.Login;
import de.fentaro.gwx4.controller.NavigationController;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CalendarPagerFragment;
import de.fentaro.gwx4.fragment.CockpitPagerFragment;
import de.fentaro.gwx4.fragment.DashboardFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.SettingsFragment;
import de.fentaro.gwx4.fragment.categories.BaseCategoriesFragment;
import de.fentaro.gwx4.fragment.category.BaseCategoryFragment;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.support.LoggedInTest;
import de.fentaro.gwx4.widget.TabView;

/**
 * The dashboard and the navigation between layers and tabs, on the phone and the tablet layout.
 */
public class NavigationJobsTest extends LoggedInTest {

	/** The apps of this build in dashboard order, and the first view that each list app shows from the stand-in. */
	private static final List<String> APPS = Arrays.asList("Cockpit", "Contacts", "Calendar", "Documents", "Opportunities",
			"Tasks", "Projects", "Jobs", "Phone calls", "Settings");
	private static final String[] FIRST_VIEW = { null, "All contacts", null, "All documents", "All opportunities", "All tasks",
			"All projects", "All jobs", "All phone calls", null };

	private static final String TABLET = "w1280dp-h800dp";

	/** Leaves no animations (they would stall the next test's) and no preferences instance for the next test. */
	@After
	public void clearProcessState() {
		ValueAnimator.clearAllAnimations();
		Preferences.clearInstance();
	}

	private NavigationController navigation() {
		return XRMApplication.getAppInjector().getInstance(NavigationController.class);
	}

	private TabController tab() {
		return navigation().getActiveTabController();
	}

	private boolean await(Callable<Boolean> condition) {
		return Host.idleUntil(condition, 15000);
	}

	/** The fragment that shows an app on the top layer: the only panel on a phone, the one beside the dashboard on a tablet. */
	private FragmentBase appPanel() {
		FragmentBase left = tab().getTopLayer().getLeftPanel();
		FragmentBase middle = tab().getTopLayer().getMiddlePanel();
		return left instanceof DashboardFragment ? middle : left;
	}

	private List<String> appTexts() {
		FragmentBase f = appPanel();
		return f == null || f.getView() == null ? new ArrayList<String>() : Host.visibleTexts(f.getView());
	}

	private GridView dashboardGrid() {
		return (GridView) tab().getTopLayer().getLeftPanel().getView().findViewById(R.id.dashboard_gridview);
	}

	private static void tapItem(AdapterView<?> list, int position) {
		View item = list.getAdapter().getView(position, null, list);
		list.performItemClick(item, position, list.getAdapter().getItemId(position));
	}

	/** Taps the list row that shows the given text. */
	private static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			if (Host.visibleTexts(item).contains(text)) {
				list.performItemClick(item, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The dashboard holds exactly the apps of this build, each with its name and icon, also after the licence check. */
	private void checkDashboardApps() {
		// the licence check starts 2 s after the browser and may add apps; the stand-in refuses every licence
		await(() -> XRMApplication.getAppController().getUserProfile().getAppsLicenses() != null
				&& XRMApplication.getAppController().getUserProfile().getAppsLicenses().size() >= 3);
		Host.idleUntil(() -> false, 300);
		GridView grid = dashboardGrid();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			names.add(((TextView) item.findViewById(R.id.grid_element_label)).getText().toString());
			assertNotNull("icon of " + names.get(i), ((ImageView) item.findViewById(R.id.grid_element_icon)).getDrawable());
		}
		assertEquals(APPS, names);
	}

	/** Taps each app on the dashboard and checks its first screen; goes back to the dashboard where the app took a layer. */
	private void openEachApp() {
		for (int i = 0; i < APPS.size(); i++) {
			final int app = i;
			tapItem(dashboardGrid(), app);
			assertTrue(APPS.get(app), await(() -> {
				FragmentBase f = appPanel();
				if (app == 0) {
					return f instanceof CockpitPagerFragment;
				} else if (app == 2) {
					return f instanceof CalendarPagerFragment;
				} else if (app == 9) {
					return f instanceof SettingsFragment && appTexts().contains("Log in automatically");
				}
				return f instanceof BaseCategoriesFragment && appTexts().contains(APPS.get(app))
						&& appTexts().contains(FIRST_VIEW[app]);
			}));
			if (tab().getCurrentLayerPosition() > 0) {
				browser.onBackPressed();
				assertTrue(await(() -> tab().getCurrentLayerPosition() == 0 && dashboardGrid() != null));
			}
		}
	}

	@Test
	public void j6_dashboardOpensStartAppAndEachAppOnPhone() {
		// the start app (Cockpit by default) opened by itself on a layer above the dashboard
		assertTrue(await(() -> tab().getCurrentLayerPosition() == 1 && appPanel() instanceof CockpitPagerFragment));
		browser.onBackPressed();
		assertTrue(await(() -> tab().getTopLayer().getLeftPanel() instanceof DashboardFragment && dashboardGrid() != null));
		checkDashboardApps();
		openEachApp();
	}

	@Test
	@Config(qualifiers = TABLET)
	public void j6_dashboardOpensStartAppAndEachAppOnTablet() {
		// on a tablet the start app opens beside the dashboard on the home layer of the first tab
		assertTrue(await(() -> tab().getCurrentLayerPosition() == 0 && appPanel() instanceof CockpitPagerFragment));
		assertTrue(browser.findViewById(R.id.include_actionbar) != null);
		checkDashboardApps();
		openEachApp();
	}

	private ListView list(FragmentBase fragment) {
		return (ListView) fragment.getView().findViewById(R.id.list);
	}

	@Test
	public void j7_backReturnsToAnActiveLayerAndLongPressGoesHomeOnPhone() {
		assertTrue(await(() -> appPanel() instanceof CockpitPagerFragment));
		browser.onBackPressed();
		assertTrue(await(() -> dashboardGrid() != null));
		tapItem(dashboardGrid(), APPS.indexOf("Contacts"));
		assertTrue(await(() -> appPanel() instanceof BaseCategoriesFragment && appTexts().contains("All contacts")));

		// a view opens on a layer above the views; the nav bar's back button returns to the views
		tapRow(list(appPanel()), "All contacts");
		assertTrue(await(() -> tab().getCurrentLayerPosition() == 2 && appPanel() instanceof BaseCategoryFragment
				&& appTexts().contains("Acme Tools GmbH")));
		appPanel().getView().findViewById(R.id.left_button).performClick();
		assertTrue(await(() -> tab().getCurrentLayerPosition() == 1 && appPanel() instanceof BaseCategoriesFragment
				&& appTexts().contains("Companies")));

		// the reopened layer takes taps again
		tapRow(list(appPanel()), "Companies");
		assertTrue(await(() -> tab().getCurrentLayerPosition() == 2 && appPanel() instanceof BaseCategoryFragment
				&& appTexts().contains("Acme Tools GmbH") && !appTexts().contains("Peter Smith")));

		// holding back offers the dashboard, releasing it goes home
		View back = appPanel().getView().findViewById(R.id.left_button);
		back.performLongClick();
		Host.idleUntil(() -> false, 300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		assertTrue(Host.visibleTexts(dialog.getWindow().getDecorView()).contains("Dashboard"));
		long now = SystemClock.uptimeMillis();
		back.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(await(() -> tab().getCurrentLayerPosition() == 0 && dashboardGrid() != null && !dialog.isShowing()));

		// Back at the root asks before logging off
		browser.onBackPressed();
		Host.idleUntil(() -> false, 300);
		assertTrue(Host.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Are you sure?"));
	}

	/** The tablet action bar that NavigationController fills: home, back, tab bar, add tab, spacer, log out. */
	private View actionBarItem(int index) {
		ViewGroup bar = (ViewGroup) ((ViewGroup) browser.findViewById(R.id.include_actionbar)).getChildAt(0);
		return bar.getChildAt(index);
	}

	private List<TabView> tabViews() {
		ViewGroup tabBar = (ViewGroup) actionBarItem(2);
		List<TabView> tabs = new ArrayList<TabView>();
		for (int i = 0; i < tabBar.getChildCount(); i++) {
			tabs.add((TabView) tabBar.getChildAt(i));
		}
		return tabs;
	}

	private static String label(TabView tab) {
		return Host.visibleTexts(tab).get(0);
	}

	@Test
	@Config(qualifiers = TABLET)
	public void j7_tabsAndBackOnTablet() {
		assertTrue(await(() -> appPanel() instanceof CockpitPagerFragment));
		assertEquals(1, tabViews().size());
		assertEquals("Cockpit", label(tabViews().get(0)));
		ViewGroup firstTab = tabViews().get(0);
		assertEquals("the first tab can't be closed", 2, firstTab.getChildCount());

		// the calendar takes a layer of its own; the action bar's back button returns to the dashboard
		tapItem(dashboardGrid(), APPS.indexOf("Calendar"));
		assertTrue(await(() -> tab().getCurrentLayerPosition() == 1 && appPanel() instanceof CalendarPagerFragment));
		actionBarItem(1).performClick();
		assertTrue(await(() -> tab().getCurrentLayerPosition() == 0 && appPanel() instanceof CockpitPagerFragment));

		// a new tab shows the dashboard; an app opened there stays in that tab
		actionBarItem(3).performClick();
		assertTrue(await(() -> tabViews().size() == 2 && navigation().getActiveTabPosition() == 1 && dashboardGrid() != null));
		tapItem(dashboardGrid(), APPS.indexOf("Contacts"));
		assertTrue(await(() -> appPanel() instanceof BaseCategoriesFragment && appTexts().contains("All contacts")));
		assertEquals("Contacts", label(tabViews().get(1)));
		tabViews().get(0).performClick();
		assertTrue(await(() -> navigation().getActiveTabPosition() == 0 && appPanel() instanceof CockpitPagerFragment));
		tabViews().get(1).performClick();
		assertTrue(await(() -> navigation().getActiveTabPosition() == 1 && appPanel() instanceof BaseCategoriesFragment
				&& appTexts().contains("All contacts")));

		// no more than Login.maxTabCount() tabs: the add button goes when the limit is reached
		int max = Login.maxTabCount();
		assertEquals(4, max);
		while (actionBarItem(3).getVisibility() == View.VISIBLE) {
			actionBarItem(3).performClick();
			Host.idleUntil(() -> false, 300);
		}
		actionBarItem(3).performClick();
		Host.idleUntil(() -> false, 300);
		assertEquals(max, tabViews().size());

		// a tab closes with its button; the neighbour is shown
		TabView last = tabViews().get(max - 1);
		assertEquals(max - 1, navigation().getActiveTabPosition());
		last.getChildAt(last.getChildCount() - 1).performClick();
		assertTrue(await(() -> tabViews().size() == max - 1 && navigation().getActiveTabPosition() == max - 2));
		assertEquals(View.VISIBLE, actionBarItem(3).getVisibility());
		tabViews().get(1).performClick();
		assertTrue(await(() -> appPanel() instanceof BaseCategoriesFragment && appTexts().contains("All contacts")));
	}
}
