package de.fentaro.gwx4.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.support.LoggedInTest;

/**
 * Issue 15: opportunities (J24 browse/search/view, J25 create/edit), driven from the login through the screens.
 */
public class OpportunitiesJobsTest extends OppsTasksScreens {

	/** J24: the list, a search, and the record with its customer, linked contacts and product positions. */
	@Test
	public void browseSearchAndViewOpportunity() throws Exception {
		final View root = browser.getWindow().getDecorView();
		openApp("Opportunities");
		assertTrue(idle(() -> Host.visibleTexts(root).contains("All opportunities")));
		search(root, "tool");
		assertTrue("hit", idle(() -> Host.visibleTexts(root).contains("Acme tool upgrade")));
		assertTrue(idle(() -> tapRow(root, "Acme tool upgrade")));
		assertTrue(idle(() -> rowTexts(root).contains("Peter Smith, Acme Tools GmbH=null") && row(root, "Cordless drill") != null));
		List<String> rows = rowTexts(root);
		assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("Keyword=Acme tool upgrade", "Status=open",
				"Acme Tools GmbH=null", "Probability=60", "Person in charge=Dana Demo", "Close=Sep 30, 2025",
				"Cordless drill=€2,500.00", "Service contract=€10,000.00")));

		browser.onBackPressed();
		assertTrue(idle(() -> Host.visibleTexts(root).contains("tool")));
		search(root, "nothing like this");
		assertTrue("no hits", idle(() -> Host.visibleTexts(root).contains(browser.getString(R.string.no_data_found))));
	}

	/**
	 * J25: a new opportunity with status, phase, source, probability, dates and a colleague as person in charge is
	 * saved on the stand-in; an end date before the start is not taken.
	 */
	@Test
	public void createOpportunity() throws Exception {
		final View root = browser.getWindow().getDecorView();
		openApp("Opportunities");
		openView("All opportunities");
		assertTrue(idle(() -> Host.visibleTexts(root).contains("Acme tool upgrade")));
		click(root, R.id.right_image_button);
		assertTrue(idle(() -> row(root, "Keyword") != null));
		assertEquals("the user is in charge of a new one", "Dana Demo", rows(root).get(rows(root).indexOf(row(root, "Person in charge")) + 1).getValue());
		type(root, "Keyword", "Drill service");
		type(root, "Status", "open");
		type(root, "Phase", "Offer");
		type(root, "Source", "Fair");
		slide(root, "Probability", 40);
		pickDay(root, row(root, "Start"), 2025, 6, 1);
		String close = row(root, "Close").getValue();
		pickDay(root, row(root, "Close"), 2025, 5, 1);
		assertEquals("an end before the start is not taken", close, row(root, "Close").getValue());
		pickDay(root, row(root, "Close"), 2025, 9, 31);
		pickColleague(root, rows(root).get(rows(root).indexOf(row(root, "Person in charge")) + 1), "Max Muster");
		save(root);

		List<String> rows = rowTexts(root);
		assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("Keyword=Drill service", "Status=open", "Phase=Offer",
				"Source=Fair", "Probability=40", "Start=Jul 1, 2025", "Close=Oct 31, 2025", "Person in charge=Max Muster")));
		org.json.JSONArray all = de.fentaro.gwx4.provider.ServerCalls.getInstance().getObjectList(0, "gwopportunity/",
				new de.fentaro.gwx4.provider.QueryParameter[] { new de.fentaro.gwx4.provider.QueryParameter<String>("search", "Drill service") });
		assertEquals("saved on the stand-in", 1, all.length());
	}

	/** J25: an opportunity created from a contact's record has that contact as its customer, also on the stand-in. */
	@Test
	public void opportunityFromContactHasCustomer() throws Exception {
		final View root = browser.getWindow().getDecorView();
		openApp("Contacts");
		openView("All contacts");
		assertTrue(idle(() -> Host.visibleTexts(root).contains("Jones, Julia")));
		assertTrue(tapRow(root, "Hamburg"));
		assertTrue(idle(() -> Host.visibleTexts(root).contains("Branch")));
		overflow(root, browser.getString(R.string.opportunity));
		assertTrue(idle(() -> row(root, "Keyword") != null));
		List<Data> rows = rows(root);
		Data customer = rows.get(rows.indexOf(row(root, "Customer")) + 1);
		assertEquals("Acme Tools GmbH", customer.getTitle());
		assertEquals("A0000000000000000000000000000001", customer.getGguid());
		type(root, "Keyword", "Acme spare parts");
		save(root);

		org.json.JSONArray saved = de.fentaro.gwx4.provider.ServerCalls.getInstance().getObjectList(0, "gwopportunity/",
				new de.fentaro.gwx4.provider.QueryParameter[] { new de.fentaro.gwx4.provider.QueryParameter<String>("search", "Acme spare parts") });
		org.json.JSONObject fields = saved.getJSONObject(0).getJSONObject("fields");
		assertEquals("A0000000000000000000000000000001", fields.getString("ACCOUNTGUID"));
		assertEquals("the customer's name is saved with it", "Acme Tools GmbH", fields.getString("ACCOUNTINFORMATION"));
		assertTrue(linkedOnServer("address", fields.getString("GGUID")).toString().contains("A0000000000000000000000000000001"));
		assertTrue(rowTexts(root).toString(), rowTexts(root).contains("Acme Tools GmbH=null"));
	}
}
