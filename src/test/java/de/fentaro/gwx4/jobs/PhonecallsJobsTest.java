package de.fentaro.gwx4.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.support.ScreenTest;

/** Phone calls: browse, view, edit and record. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhonecallsJobsTest extends ScreenTest {

	static final String CALL = "50000000000000000000000000000001";

	/** Browses and searches the phone calls, opens one with its linked contact, and dials its number. */
	@Test
	public void browseSearchViewAndDial() throws Exception {
		// a device that can dial
		ShadowPackageManager pm = shadowOf(browser.getPackageManager());
		pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "dialer";
		dialer.activityInfo.name = "Dial";
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+49 40 123457")), dialer);

		openApp(browser, 8, "Phone calls");
		tapRow(screen(browser), "All phone calls");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Follow-up Peter"), 10000));
		search(browser, "nothing like this");
		assertTrue(Host.idleUntil(() -> !texts(browser).contains("Follow-up Peter"), 10000));
		search(browser, "Peter");
		tapRow(screen(browser), "Follow-up Peter");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Smith, Peter"), 10000));
		assertTrue(texts(browser).toString(), texts(browser).containsAll(Arrays.asList("Normal", "Acme Tools GmbH, Buyer", "0:15:00")));
		TextView call = (TextView) browser.findViewById(R.id.call_button);
		assertEquals(View.VISIBLE, call.getVisibility());
		call.performClick();
		Intent dial = shadowOf(browser.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+49 40 123457", dial.getData().toString());
	}

	/**
	 * Edits a phone call: keyword, topic, urgency and state (lists without an empty choice), end (one before
	 * the start is not taken), notes; saved on the stand-in with the duration computed.
	 */
	@Test
	public void editPhonecall() throws Exception {
		editFollowUpPeter();
		type(screen(browser), "Keyword", "Follow-up Peter (offer)");
		type(screen(browser), "Topic", "Offer 4711");
		rowView(screen(browser), "Urgency").findViewById(R.id.value).performClick();
		View urgency = dialogView(browser);
		assertEquals(Arrays.asList("Urgency", "Low", "Normal", "Urgent"), Host.visibleTexts(urgency));
		tapRow(urgency, "Urgent");
		assertTrue(Host.idleUntil(() -> topDialog(browser) == null && texts(browser).contains("Urgent"), 5000));
		rowView(screen(browser), "State").findViewById(R.id.value).performClick();
		View state = dialogView(browser);
		assertEquals(Arrays.asList("State", "Answered call", "Called phone number", "Completed phone call", "Missed call",
				"Pending call"), Host.visibleTexts(state));
		tapRow(state, "Answered call");
		pickDate(browser, "End", 2025, 5, 16, 9, 0);
		assertEquals("Jun 16, 2025 - 10:45 AM", value(browser, "End"));
		pickDate(browser, "Start", 2025, 5, 16, 10, 0);
		pickDate(browser, "End", 2025, 5, 16, 10, 40);
		type(screen(browser), "Notes", "Wants the offer by Friday");
		browser.findViewById(R.id.right_image_button).performClick();
		assertTrue(Host.idleUntil(() -> "Offer 4711".equals(stored(server, "gwphonecall", CALL).optString("DIALLEDTOPIC")), 10000));
		JSONObject call = stored(server, "gwphonecall", CALL);
		assertEquals("Follow-up Peter (offer)", call.getString("KEYWORD"));
		assertEquals("2", call.getString("URGENCY"));
		assertEquals("Answered call", call.getString("STATE"));
		assertEquals("2025-06-16T10:00:00.000Z", call.getString("START_DT"));
		assertEquals("2025-06-16T10:40:00.000Z", call.getString("END_DT"));
		assertEquals(40.0 / 24 / 60, call.getDouble("DURATION"), 1e-9);
		assertEquals("Wants the offer by Friday", call.getString("NOTES2"));
	}

	/** A changed end alone is saved with the start, so the stand-in and the view hold the new duration. */
	@Test
	public void changingOnlyTheEndSavesTheNewDuration() throws Exception {
		editFollowUpPeter();
		pickDate(browser, "End", 2025, 5, 16, 10, 55);
		browser.findViewById(R.id.right_image_button).performClick();
		assertTrue(Host.idleUntil(() -> "2025-06-16T10:55:00.000Z".equals(stored(server, "gwphonecall", CALL).optString("END_DT")), 10000));
		assertEquals(25.0 / 24 / 60, stored(server, "gwphonecall", CALL).getDouble("DURATION"), 1e-9);
		assertTrue(texts(browser).toString(), Host.idleUntil(() -> texts(browser).contains("0:25:00"), 10000));
	}

	/** Opens the call "Follow-up Peter" from all phone calls and its form from the menu. */
	private void editFollowUpPeter() {
		openApp(browser, 8, "Phone calls");
		tapRow(screen(browser), "All phone calls");
		tapRow(screen(browser), "Follow-up Peter");
		assertTrue(Host.idleUntil(() -> texts(browser).containsAll(Arrays.asList("Smith, Peter", "0:15:00")), 10000));
		// the menu runs its only entry, Edit, at once, or offers its entries in a dialog; a tap while the layer
		// still settles is ignored (the event lock), so tap again as a person would
		boolean answered = false;
		for (int tap = 0; tap < 3 && !answered; tap++) {
			browser.findViewById(R.id.right_image_button).performClick();
			answered = Host.idleUntil(() -> topDialog(browser) != null || texts(browser).contains("Topic"), 4000);
		}
		assertTrue(answered);
		if (topDialog(browser) != null) {
			tapRow(dialogView(browser), "Edit");
		}
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Topic"), 5000));
	}

	/** Records a phone call from a contact: name and number are filled in; saved on the stand-in. */
	@Test
	public void recordPhonecallFromContact() throws Exception {
		openApp(browser, 1, "Contacts");
		tapRow(screen(browser), "All contacts");
		tapRow(screen(browser), "Smith, Peter");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Peter Smith"), 10000));
		browser.findViewById(R.id.right_image_button).performClick();
		tapRow(dialogView(browser), browser.getString(R.string.phonecall));
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Topic"), 10000));
		// name and number of the contact are filled in, the state is the default one
		assertEquals("Peter Smith", value(browser, "Customer").trim());
		assertEquals("+49 40 123457", value(browser, "Number"));
		assertEquals("Pending call", value(browser, "State"));
		type(screen(browser), "Keyword", "Call about delivery");
		browser.findViewById(R.id.right_image_button).performClick();
		assertTrue(Host.idleUntil(() -> listed(server, "gwphonecall").contains("Call about delivery"), 10000));
		JSONObject call = new JSONArray(listed(server, "gwphonecall")).getJSONObject(1).getJSONObject("fields");
		assertEquals("Call about delivery", call.getString("KEYWORD"));
		assertEquals("+49 40 123457", call.getString("DIALLEDNUMBER"));
		assertEquals("Pending call", call.getString("STATE"));
		assertTrue(call.getString("CUSTOMERSHORTINFO").startsWith("Peter Smith"));
		// and linked to the contact
		assertTrue(get(server, "/type/gwphonecall/" + call.getString("GGUID") + "/dossier").contains("A0000000000000000000000000000002"));
	}
}
