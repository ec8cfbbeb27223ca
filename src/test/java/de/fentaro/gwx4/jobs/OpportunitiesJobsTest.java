/*
 * Drives the opportunity screens end to end in a Robolectric activity held in browser: listing and
 * searching, opening a record, creating and editing through the form, and starting an opportunity
 * from a contact's overflow menu. Each test reaches a screen with openApp, openView and taps, and
 * hands idle the condition to wait for until the expected rows or texts appear. It then reads the
 * screen as title=value strings through rowTexts and checks the saved record by searching the
 * server through ServerCalls. Date picks use zero-based months, so 2025, 6, 1 shows as Jul 1,
 * 2025.
 */
package de.fentaro.gwx4.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import de.fentaro.gwx4.support.ScreenTest;

/**
 * Opportunities (browse, search and view; create and edit), driven from the login through the screens.
 */
public class OpportunitiesJobsTest extends ScreenTest {

	/** The list, a search, and the record with its customer, linked contacts and product positions. */
	@Test
	public void browseSearchAndViewOpportunity() throws Exception {
		final View root = browser.getWindow().getDecorView();
		openApp("Opportunities");
		assertTrue(idle(() -> Host.visibleTexts(root).contains("All opportunities")));
		search(root, "tool");
		assertTrue("hit", idle(() -> Host.visibleTexts(root).contains("Acme tool upgrade")));
		assertTrue(idle(() -> tapRow(root, "Acme tool upgrade")));
		// rowTexts gives each row as title=value, and a row without a value ends in =null, like
		// the linked contact here; waiting for both that contact and the first product position
		// makes sure the linked parts have loaded before all rows are read.
		assertTrue(idle(() -> rowTexts(root).contains("Peter Smith, Acme Tools GmbH=null") && row(root, "Cordless drill") != null));
		List<String> rows = rowTexts(root);
		assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("Keyword=Acme tool upgrade", "Status=open",
				"Acme Tools GmbH=null", "Probability=60", "Person in charge=Dana Demo", "Close=Sep 30, 2025",
				"Cordless drill=€2,500.00", "Service contract=€10,000.00")));

		// Back returns to the list, which still shows the search term tool, so the query survives
		// the round trip.
		browser.onBackPressed();
		assertTrue(idle(() -> Host.visibleTexts(root).contains("tool")));
		search(root, "nothing like this");
		// A search without a match shows the app's no_data_found text.
		assertTrue("no hits", idle(() -> Host.visibleTexts(root).contains(browser.getString(R.string.no_data_found))));
	}

	/**
	 * A new opportunity with status, phase, source, probability, dates and a colleague as person in charge is
	 * saved on the stand-in; an end date before the start is not taken.
	 */
	@Test
	public void createOpportunity() throws Exception {
		final View root = browser.getWindow().getDecorView();
		newOpportunity(root);
		// The colleague sits not in the Person in charge row but in the row right after it, so the
		// value is read at index plus one; a new form puts the logged-in user there.
		assertEquals("the user is in charge of a new one", "Dana Demo", rows(root).get(rows(root).indexOf(row(root, "Person in charge")) + 1).getValue());
		type(root, "Keyword", "Drill service");
		type(root, "Status", "open");
		type(root, "Phase", "Offer");
		type(root, "Source", "Fair");
		slide(root, "Probability", 40);
		// Months are zero-based: 2025, 6, 1 is July 1, which is later read back as Start=Jul 1,
		// 2025.
		pickDay(root, row(root, "Start"), 2025, 6, 1);
		// The close value is kept so the rejected pick below can be compared with it.
		String close = row(root, "Close").getValue();
		// 2025, 5, 1 is June 1, a month before the start, so the form must leave the close
		// unchanged.
		pickDay(root, row(root, "Close"), 2025, 5, 1);
		assertEquals("an end before the start is not taken", close, row(root, "Close").getValue());
		// 2025, 9, 31 is October 31, after the start, so it is taken and shown as Oct 31, 2025.
		pickDay(root, row(root, "Close"), 2025, 9, 31);
		pickColleague(root, rows(root).get(rows(root).indexOf(row(root, "Person in charge")) + 1), "Max Muster");
		save(root);

		List<String> rows = rowTexts(root);
		assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("Keyword=Drill service", "Status=open", "Phase=Offer",
				"Source=Fair", "Probability=40", "Start=Jul 1, 2025", "Close=Oct 31, 2025", "Person in charge=Max Muster")));
		// The server is searched by the new keyword; exactly one hit shows the record was saved
		// once, with no duplicate.
		org.json.JSONArray all = de.fentaro.gwx4.provider.ServerCalls.getInstance().getObjectList(0, "gwopportunity/",
				new de.fentaro.gwx4.provider.QueryParameter[] { new de.fentaro.gwx4.provider.QueryParameter<String>("search", "Drill service") });
		assertEquals("saved on the stand-in", 1, all.length());
	}

	/**
	 * On a new opportunity a picked start leaves the empty close empty; a close picked then is kept, and a new
	 * start moves it by the same span; saved so on the stand-in.
	 */
	@Test
	public void newStartLeavesAnEmptyCloseEmptyAndMovesAPickedOne() throws Exception {
		final View root = browser.getWindow().getDecorView();
		newOpportunity(root);
		type(root, "Keyword", "Drill spare parts");
		pickDay(root, row(root, "Start"), 2025, 6, 1);
		// Picking a start does not fill a close date that was never set.
		assertNull("no close date", row(root, "Close").getValue());
		pickDay(root, row(root, "Close"), 2025, 6, 17);
		// Zero-based month 6 makes this July 17, sixteen days after the start.
		assertEquals("Jul 17, 2025", row(root, "Close").getValue());
		pickDay(root, row(root, "Start"), 2025, 6, 11);
		// Moving the start from July 1 to July 11 shifts the close by the same ten days, from July
		// 17 to July 27, so the 16-day span is kept.
		assertEquals("Jul 27, 2025", row(root, "Close").getValue());
		save(root);

		org.json.JSONObject f = de.fentaro.gwx4.provider.ServerCalls.getInstance().getObjectList(0, "gwopportunity/",
				new de.fentaro.gwx4.provider.QueryParameter[] { new de.fentaro.gwx4.provider.QueryParameter<String>("search", "Drill spare parts") })
				.getJSONObject(0).getJSONObject("fields");
		// END_DT comes back as a timestamp string, so only its date prefix is compared.
		assertTrue(f.getString("END_DT"), f.getString("END_DT").startsWith("2025-07-27"));
	}

	/** Opens the form of a new opportunity from all opportunities. */
	private void newOpportunity(final View root) {
		openApp("Opportunities");
		openView("All opportunities");
		// Waiting for a known record makes sure the list is up before its header button is tapped;
		// that button opens an empty form, and its Keyword row marks the form as ready.
		assertTrue(idle(() -> Host.visibleTexts(root).contains("Acme tool upgrade")));
		click(root, R.id.right_image_button);
		assertTrue(idle(() -> row(root, "Keyword") != null));
	}

	/**
	 * Editing an opportunity (overflow "Edit"): fields, the person in charge from the colleague dialog and a further
	 * linked contact are saved on the stand-in, which takes the update with the record's ETag.
	 */
	@Test
	public void editOpportunity() throws Exception {
		final View root = browser.getWindow().getDecorView();
		// GUID of the record opened below, used at the end to read its address links on the
		// server.
		final String id = "F0000000000000000000000000000001";
		// The ETag is read before the edit so that the end can show the update produced a new
		// version.
		String etag = de.fentaro.gwx4.provider.ServerCalls.getInstance().getObjectList(0, "gwopportunity/",
				new de.fentaro.gwx4.provider.QueryParameter[] { new de.fentaro.gwx4.provider.QueryParameter<String>("search", "Acme tool upgrade") })
				.getJSONObject(0).getJSONObject("fields").getString("_ETAG");
		openApp("Opportunities");
		openView("All opportunities");
		assertTrue(idle(() -> tapRow(root, "Acme tool upgrade")));
		assertTrue(idle(() -> row(root, "Cordless drill") != null));
		overflow(root, browser.getString(R.string.option_dialog_edit));
		// Waiting until Keyword is a TitleValueEditData is how the test knows the edit form, not
		// the record view, is showing.
		assertTrue(idle(() -> row(root, "Keyword") instanceof de.fentaro.gwx4.adapter.datas.TitleValueEditData));
		type(root, "Keyword", "Acme tool upgrade 2026");
		type(root, "Phase", "Negotiation");
		slide(root, "Probability", 80);
		pickDay(root, row(root, "Close"), 2025, 10, 15);
		pickColleague(root, rows(root).get(rows(root).indexOf(row(root, "Person in charge")) + 1), "Max Muster");
		// The add row opens the contact picker for a further linked contact.
		tapDetailsRow(root, row(root, browser.getString(R.string.general_add_button_text)));
		// A one-element array carries the found dialog out of the lambda, which may only capture
		// effectively final variables.
		final de.fentaro.gwx4.fragment.dialog.ContactSelectDialogFragment[] d = new de.fentaro.gwx4.fragment.dialog.ContactSelectDialogFragment[1];
		assertTrue("contact dialog", idle(() -> (d[0] = dialog(browser, de.fentaro.gwx4.fragment.dialog.ContactSelectDialogFragment.class)) != null
				&& d[0].getView() != null));
		// The dialog has its own window, so its views are looked up in that window's decor view,
		// not in root.
		final View dv = d[0].getDialog().getWindow().getDecorView();
		((EditText) dv.findViewById(R.id.participants_search)).setText("Jones");
		click(dv, R.id.participants_search_btn);
		assertTrue(idle(() -> tapRow(dv, "Julia Jones, Acme Tools GmbH")));
		assertTrue(idle(() -> row(root, "Julia Jones, Acme Tools GmbH") != null));
		save(root);

		assertTrue(idle(() -> row(root, "Julia Jones, Acme Tools GmbH") != null));
		List<String> rows = rowTexts(root);
		assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("Keyword=Acme tool upgrade 2026", "Phase=Negotiation",
				"Probability=80", "Close=Nov 15, 2025", "Person in charge=Max Muster", "Acme Tools GmbH=null",
				"Peter Smith, Acme Tools GmbH=null")));
		org.json.JSONObject f = de.fentaro.gwx4.provider.ServerCalls.getInstance().getObjectList(0, "gwopportunity/",
				new de.fentaro.gwx4.provider.QueryParameter[] { new de.fentaro.gwx4.provider.QueryParameter<String>("search", "Acme tool upgrade") })
				.getJSONObject(0).getJSONObject("fields");
		assertEquals("Acme tool upgrade 2026", f.getString("KEYWORD"));
		assertEquals("Max Muster", f.getString("PERSONINCHARGE"));
		assertEquals("80", f.getString("PROBABILITY"));
		assertTrue(f.getString("END_DT"), f.getString("END_DT").startsWith("2025-11-15"));
		// A changed _ETAG shows the server stored the update as a new version of the record.
		assertTrue("a new version", !etag.equals(f.getString("_ETAG")));
		// The opportunity's address links now include the contact picked in the dialog.
		assertTrue(linkedOnServer("address", id).toString().contains("A0000000000000000000000000000003"));
	}

	/** An opportunity created from a contact's record has that contact as its customer, also on the stand-in. */
	@Test
	public void opportunityFromContactHasCustomer() throws Exception {
		final View root = browser.getWindow().getDecorView();
		openApp("Contacts");
		openView("All contacts");
		assertTrue(idle(() -> Host.visibleTexts(root).contains("Jones, Julia")));
		assertTrue(tapRow(root, "Hamburg"));
		// the company's record opens at its top, with the Branch row further down
		assertTrue(idle(() -> listWith(root, "Branch") != null));
		// The overflow entry named by R.string.opportunity opens a new opportunity form filled
		// from this record.
		overflow(root, browser.getString(R.string.opportunity));
		assertTrue(idle(() -> row(root, "Keyword") != null));
		List<Data> rows = rows(root);
		// As with the person in charge, the customer is held by the row after its Customer row.
		Data customer = rows.get(rows.indexOf(row(root, "Customer")) + 1);
		assertEquals("Acme Tools GmbH", customer.getTitle());
		// The customer carries the company's GUID, not only its name; the saved ACCOUNTGUID is
		// checked against the same id.
		assertEquals("A0000000000000000000000000000001", customer.getGguid());
		type(root, "Keyword", "Acme spare parts");
		save(root);

		org.json.JSONArray saved = de.fentaro.gwx4.provider.ServerCalls.getInstance().getObjectList(0, "gwopportunity/",
				new de.fentaro.gwx4.provider.QueryParameter[] { new de.fentaro.gwx4.provider.QueryParameter<String>("search", "Acme spare parts") });
		org.json.JSONObject fields = saved.getJSONObject(0).getJSONObject("fields");
		assertEquals("A0000000000000000000000000000001", fields.getString("ACCOUNTGUID"));
		assertEquals("the customer's name is saved with it", "Acme Tools GmbH", fields.getString("ACCOUNTINFORMATION"));
		// Besides the account fields, the new opportunity is linked to the company as an address.
		assertTrue(linkedOnServer("address", fields.getString("GGUID")).toString().contains("A0000000000000000000000000000001"));
		assertTrue(rowTexts(root).toString(), rowTexts(root).contains("Acme Tools GmbH=null"));
	}
}
