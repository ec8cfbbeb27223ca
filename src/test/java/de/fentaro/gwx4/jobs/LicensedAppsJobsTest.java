package de.fentaro.gwx4.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.Intent;
import android.os.Binder;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import de.fentaro.gwx4.Application;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.UserProfile;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.controller.NavigationController;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.ReportsFragment;
import de.fentaro.gwx4.fragment.categories.BaseCategoriesFragment;
import de.fentaro.gwx4.fragment.category.VoucherCategoryFragment;
import de.fentaro.gwx4.fragment.details.BaseDetailsFragment;
import de.fentaro.gwx4.fragment.details.QuestionaireDetailsFragment;
import de.fentaro.gwx4.fragment.details.VoucherDetailsFragment;
import de.fentaro.gwx4.provider.ServerCalls;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.support.LoggedInTest;

/**
 * Reports, vouchers and questionnaires: the stand-in's licence check refuses them, so the dashboard
 * offers none of them. Their jobs are run from behind the check: each screen is opened with the command the
 * dashboard would run for the app, or a record's own report/questionnaire command, without adding any app to the
 * dashboard.
 */
public class LicensedAppsJobsTest extends LoggedInTest {

	private static final String PETER = "A0000000000000000000000000000002";
	private static final String PROJECT = "60000000000000000000000000000001";

	/**
	 * Frames come at a device's pace (every 16 ms of the looper's clock), not all at once: an endless blink
	 * animation (a download in progress) would otherwise keep the main looper drawing at one instant.
	 */
	@Before
	public void framesAtDevicePace() {
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
	}

	private TabController tab() {
		return XRMApplication.getAppInjector().getInstance(NavigationController.class).getActiveTabController();
	}

	/** Opens the app's screen with the command that the dashboard runs for this app id. */
	private void openBehindTheCheck(int appId) {
		new Application(appId).startAppRunnerCommand(tab(), browser);
	}

	private FragmentBase top() {
		return FragmentBase.theTopLayerOf(tab()).getActiveFragment();
	}

	private <T> T waitForTop(final Class<T> type) {
		Host.idleUntil(() -> type.isInstance(top()) && top().getView() != null, 15000);
		assertTrue("opened " + type.getSimpleName() + ", not " + top(), type.isInstance(top()));
		return type.cast(top());
	}

	/** Opens a record's details layer as its list does (details + dossier). */
	private BaseDetailsFragment openRecord(ObjectType type, String gguid) {
		LayerBuilder.aNewLayer(tab(), browser).with(type).with(FragmentFactory.details(new Gguid(gguid)))
				.with(FragmentFactory.dossier(new Gguid(gguid))).build().create().open();
		return waitForTop(BaseDetailsFragment.class);
	}

	private static ListView list(FragmentBase f) {
		return (ListView) f.getView().findViewById(R.id.list);
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** Taps the shown row that holds the text, once the list shows it. */
	private static void tap(final ListView list, final String text) {
		final int[] at = { -1 };
		Host.idleUntil(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (Host.visibleTexts(list.getChildAt(i)).contains(text)) {
					at[0] = i;
					return true;
				}
			}
			return false;
		}, 10000);
		assertTrue("the list shows " + text, at[0] >= 0);
		int position = list.getFirstVisiblePosition() + at[0];
		list.performItemClick(list.getChildAt(at[0]), position, list.getItemIdAtPosition(position));
	}

	/** The texts of every row the list holds, as a person sees them when scrolling through it. */
	private static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		Adapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			texts.addAll(Host.visibleTexts(a.getView(i, null, list)));
		}
		return texts;
	}

	private List<String> screen() {
		return Host.visibleTexts(browser.getWindow().getDecorView());
	}

	/** Waits for the intent the program hands to the system (a viewer or the web browser). */
	private Intent nextStarted() {
		final Intent[] next = new Intent[1];
		Host.idleUntil(() -> (next[0] = shadowOf(browser).getNextStartedActivity()) != null
				|| (next[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 15000);
		return next[0];
	}

	private static String read(Intent viewer) throws Exception {
		return new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath()), "UTF-8");
	}

	private Fragment dialog(String tag) {
		return browser.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The licence check runs after the login; the stand-in refuses all three, so the dashboard offers none. */
	@Test
	public void dashboardOffersNoneOfTheLicensedApps() {
		final UserProfile profile = XRMApplication.getAppUserProfile();
		assertTrue("the licence check ran", Host.idleUntil(() -> profile.getAppsLicenses() != null
				&& profile.getAppsLicenses().size() == 3, 15000));
		Host.idleUntil(() -> false, 500);
		assertEquals(Arrays.asList(false, false, false), Arrays.asList(profile.getAppLicense("reportclient"),
				profile.getAppLicense("erpconnect"), profile.getAppLicense("surveyclient")));

		browser.onBackPressed(); // from the cockpit to the dashboard
		Host.idleUntil(() -> browser.findViewById(R.id.dashboard_gridview) != null, 5000);
		GridView grid = (GridView) browser.findViewById(R.id.dashboard_gridview);
		List<String> apps = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			apps.add(((Application) grid.getAdapter().getItem(i)).getName());
		}
		assertTrue(apps.toString(), apps.containsAll(Arrays.asList("Cockpit", "Contacts", "Calendar", "Phone calls", "Settings")));
		assertFalse(apps.contains("Reports") || apps.contains("Vouchers") || apps.contains("Questionnaires"));
		assertFalse(profile.hasApp(Application.ID_REPORTS) || profile.hasApp(Application.ID_VOUCHERS)
				|| profile.hasApp(Application.ID_QUESTIONAIRES));
	}

	/** The reports list, the download into a viewer, the reuse of the cached copy and the refresh arrow. */
	@Test
	public void reportsListDownloadReuseAndRefresh() throws Exception {
		openBehindTheCheck(Application.ID_REPORTS);
		final ReportsFragment reports = waitForTop(ReportsFragment.class);
		final ListView list = list(reports);
		Host.idleUntil(() -> list.getChildCount() == 2, 15000);
		assertEquals(Arrays.asList("Appointments per week", "Open opportunities"), rows(list));

		tap(list, 0);
		Intent viewer = nextStarted();
		assertNotNull("the report is handed to a viewer", viewer);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("text/html", viewer.getType());
		assertTrue(read(viewer).contains("<h1>Appointments per week</h1>"));

		// the row now holds the cached copy and offers the refresh arrow
		Host.idleUntil(() -> list.getChildAt(0).findViewById(R.id.item_arrow).hasOnClickListeners(), 5000);
		Files.write(new File(viewer.getData().getPath()).toPath(), "cached".getBytes("UTF-8"));

		// back from the viewer, a tap opens the cached copy without downloading it
		browserController.pause().resume();
		tap(list, 0);
		Intent again = nextStarted();
		assertEquals(viewer.getData(), again.getData());
		assertEquals("cached", read(again));

		// the refresh arrow downloads it again
		browserController.pause().resume();
		list.getChildAt(0).findViewById(R.id.item_arrow).performClick();
		Intent refreshed = nextStarted();
		assertNotNull(refreshed);
		assertTrue(read(refreshed).contains("<h1>Appointments per week</h1>"));
	}

	/** A record's report command lists the templates for its type and downloads the chosen one; none: a message. */
	@Test
	public void reportForARecordFromATemplate() throws Exception {
		BaseDetailsFragment contact = openRecord(ObjectType.objectTypeAddress, PETER);
		contact.createReportCommand().execute();
		Host.idleUntil(() -> dialog("reportDialog") != null && dialog("reportDialog").getView() != null, 5000);
		final ListView templates = (ListView) dialog("reportDialog").getView().findViewById(R.id.list);
		Host.idleUntil(() -> templates.getChildCount() == 1, 10000);
		assertEquals(Arrays.asList("Contact sheet"), rows(templates));

		tap(templates, 0);
		Intent viewer = nextStarted();
		assertNotNull("the report is handed to a viewer", viewer);
		assertEquals("text/html", viewer.getType());
		String html = read(viewer);
		assertTrue(html, html.contains("<p>Peter Smith</p>"));
		Host.idleUntil(() -> dialog("reportDialog") == null, 5000);

		// a project has no report templates on the stand-in
		BaseDetailsFragment project = openRecord(ObjectType.objectTypeProject, PROJECT);
		project.createReportCommand().execute();
		Host.idleUntil(() -> dialog("reportDialog") != null && dialog("reportDialog").getView() != null
				&& Host.visibleTexts(dialog("reportDialog").getView()).contains("No report templates available"), 10000);
		assertTrue(Host.visibleTexts(dialog("reportDialog").getView()).toString(),
				Host.visibleTexts(dialog("reportDialog").getView()).contains("No report templates available"));
	}

	/** The vouchers list, a search, and a voucher with its positions; read-only. */
	@Test
	public void vouchersListSearchAndView() {
		openBehindTheCheck(Application.ID_VOUCHERS);
		BaseCategoriesFragment views = waitForTop(BaseCategoriesFragment.class);
		final ListView viewList = list(views);
		Host.idleUntil(() -> rows(viewList).contains("All vouchers"), 10000);

		// a search by number finds the offer
		((EditText) views.getView().findViewById(R.id.header_search)).setText("2025-017");
		views.getView().findViewById(R.id.header_search_btn).performClick();
		Host.idleUntil(() -> rows(viewList).contains("Offer 2025-017"), 10000);
		assertTrue(rows(viewList).toString(), rows(viewList).contains("Offer 2025-017"));
		((EditText) views.getView().findViewById(R.id.header_search)).setText("nothing like this");
		views.getView().findViewById(R.id.header_search_btn).performClick();
		Host.idleUntil(() -> screen().contains("No data found"), 10000);
		assertFalse(rows(viewList).contains("Offer 2025-017"));
		((EditText) views.getView().findViewById(R.id.header_search)).setText("");
		views.getView().findViewById(R.id.header_search_btn).performClick();

		tap(viewList, "All vouchers");
		final ListView vouchers = list(waitForTop(VoucherCategoryFragment.class));
		Host.idleUntil(() -> vouchers.getChildCount() > 0, 10000);
		tap(vouchers, 0);
		VoucherDetailsFragment voucher = waitForTop(VoucherDetailsFragment.class);
		final ListView details = (ListView) voucher.getView().findViewById(R.id.listDetails);
		Host.idleUntil(() -> rows(details).contains("Service contract"), 10000);
		List<String> shown = rows(details);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Offer 2025-017", "sent", "12,500.00", "Positions",
				"Cordless drill", "10 pcs", "€2,500.00", "Service contract", "1 year", "€10,000.00")));
		assertTrue("fields under their display names " + shown, shown.containsAll(Arrays.asList("Voucher number", "Status")));
		assertTrue(shown.indexOf("Cordless drill") < shown.indexOf("Service contract"));
	}

	/** The questionnaires list, a search, a questionnaire, and its online link handed to the browser. */
	@Test
	public void questionnairesSearchViewAndOpenOnline() {
		openBehindTheCheck(Application.ID_QUESTIONAIRES);
		BaseCategoriesFragment views = waitForTop(BaseCategoriesFragment.class);
		ListView list = list(views);
		Host.idleUntil(() -> rows(list).contains("All questionnaires"), 10000);
		((EditText) views.getView().findViewById(R.id.header_search)).setText("satisfaction");
		views.getView().findViewById(R.id.header_search_btn).performClick();
		tap(list, "Customer satisfaction");

		QuestionaireDetailsFragment questionnaire = waitForTop(QuestionaireDetailsFragment.class);
		final ListView details = (ListView) questionnaire.getView().findViewById(R.id.listDetails);
		Host.idleUntil(() -> rows(details).contains("completed"), 10000);
		List<String> shown = rows(details);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Open questionnaire", "Customer satisfaction", "completed", "42")));
		assertTrue("fields under their display names " + shown, shown.contains("Score"));

		View row = null;
		for (int i = 0; i < details.getAdapter().getCount(); i++) {
			View v = details.getAdapter().getView(i, null, details);
			if (Host.visibleTexts(v).contains("Open questionnaire")) {
				row = v.findViewById(R.id.item_ll);
			}
		}
		row.performClick();
		Intent online = nextStarted();
		assertNotNull(online);
		assertEquals(Intent.ACTION_VIEW, online.getAction());
		assertEquals("https://survey.example.com/q/91000000000000000000000000000001", online.getDataString());
	}

	/** A record's questionnaire command creates one from a template on the stand-in, links it and opens it. */
	@Test
	public void questionnaireForARecordFromATemplate() throws Exception {
		BaseDetailsFragment contact = openRecord(ObjectType.objectTypeAddress, PETER);
		contact.createQuestionnaireCommand().execute();
		Host.idleUntil(() -> dialog("questionnaireDialog") != null && dialog("questionnaireDialog").getView() != null, 5000);
		final ListView templates = (ListView) dialog("questionnaireDialog").getView().findViewById(R.id.list);
		Host.idleUntil(() -> templates.getChildCount() == 1, 10000);
		assertEquals("only the address template", Arrays.asList("Customer satisfaction"), rows(templates));

		tap(templates, 0);
		QuestionaireDetailsFragment created = waitForTop(QuestionaireDetailsFragment.class);
		final ListView details = (ListView) created.getView().findViewById(R.id.listDetails);
		Host.idleUntil(() -> rows(details).contains("new"), 10000);
		assertTrue(rows(details).toString(), rows(details).containsAll(Arrays.asList("Customer satisfaction", "new")));

		// the stand-in holds it, linked to the contact once: the contact's dossier lists it
		String id = created.getContainedObjectAsLinkItem().getGguidAsText();
		String dossier = ServerCalls.getInstance().getArray(Binder.getCallingPid(), "/type/address/" + PETER + "/dossier", null)
				.toString().toUpperCase(java.util.Locale.ENGLISH);
		assertEquals(dossier, 1, dossier.split(id.toUpperCase(java.util.Locale.ENGLISH), -1).length - 1);

		// a project's template is not offered for a contact; a job has none at all
		BaseDetailsFragment job = openRecord(ObjectType.objectTypeJob, "E0000000000000000000000000000001");
		job.createQuestionnaireCommand().execute();
		Host.idleUntil(() -> dialog("questionnaireDialog") != null && dialog("questionnaireDialog").getView() != null
				&& Host.visibleTexts(dialog("questionnaireDialog").getView()).contains("No questionnaire templates available"), 10000);
		assertTrue(Host.visibleTexts(dialog("questionnaireDialog").getView()).toString(),
				Host.visibleTexts(dialog("questionnaireDialog").getView()).contains("No questionnaire templates available"));
	}
}
