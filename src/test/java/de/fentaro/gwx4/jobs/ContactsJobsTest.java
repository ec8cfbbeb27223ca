package de.fentaro.gwx4.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.support.LoggedInTest;

/**
 * Issue 12, contacts (J9-J11): browse and search, view a person and a company, call, mail and map a contact.
 * A phone screen tall enough to show the five sample contacts without scrolling.
 */
@Config(qualifiers = "w360dp-h800dp")
public class ContactsJobsTest extends LoggedInTest {

	private View root() {
		return browser.getWindow().getDecorView();
	}

	private String screen() {
		return Host.visibleTexts(root()).toString();
	}

	private void waitFor(final String text) {
		assertTrue("shows " + text + ": " + screen(), Host.idleUntil(() -> screen().contains(text), 15000));
	}

	/** The dashboard opens the cockpit on a phone; back shows the app grid, where Contacts (app 1) is tapped. */
	private void openContacts() {
		browser.onBackPressed();
		waitFor("Phone calls");
		AbsListView grid = findList(root());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItemId(i) == 1) {
				grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, 1);
			}
		}
		waitFor("All contacts");
	}

	private static AbsListView findList(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof AbsListView) {
			return (AbsListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AbsListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	/** Taps the shown list row that holds the text. */
	private static void tapRow(View root, String text) {
		AbsListView l = findList(root);
		for (int i = 0; i < l.getChildCount(); i++) {
			if (Host.visibleTexts(l.getChildAt(i)).toString().contains(text)) {
				int pos = l.getFirstVisiblePosition() + i;
				l.performItemClick(l.getChildAt(i), pos, l.getAdapter().getItemId(pos));
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + Host.visibleTexts(root));
	}

	private static View findText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = findText(((ViewGroup) v).getChildAt(i), text);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** Taps the text as a person would: the nearest view that reacts to a click. */
	private void tapText(String text) {
		View v = findText(root(), text);
		while (v != null && !v.hasOnClickListeners()) {
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		assertNotNull("tappable " + text + " in " + screen(), v);
		v.performClick();
	}

	private DialogFragment dialog(final String tag) {
		Host.idleUntil(() -> browser.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
		return (DialogFragment) browser.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private void openContact(String row, String shown) {
		openContacts();
		tapRow(root(), "All contacts");
		waitFor(row);
		tapRow(root(), row);
		waitFor(shown);
	}

	private void search(String text) {
		((EditText) root().findViewById(R.id.header_search)).setText(text);
		root().findViewById(R.id.header_search_btn).performClick();
	}

	/** J9: the stand-in's views, a view's contacts by name, "last opened", search with and without hits. */
	@Test
	public void browseAndSearchContacts() {
		openContacts();
		assertTrue(screen(), screen().contains("Companies"));
		assertEquals("hint from the server's search fields", "Name, first name, company, town",
				((EditText) root().findViewById(R.id.header_search)).getHint().toString());

		tapRow(root(), "Companies");
		waitFor("Blue Harbor Ltd");
		assertTrue(screen(), screen().contains("Acme Tools GmbH") && !screen().contains("Smith"));
		browser.onBackPressed();
		waitFor("Categories");

		tapRow(root(), "All contacts");
		waitFor("Smith, Peter");
		String list = screen();
		assertTrue(list, list.indexOf("Acme Tools GmbH") < list.indexOf("Blue Harbor Ltd")
				&& list.indexOf("Demo, Dana") < list.indexOf("Jones, Julia") && list.indexOf("Jones, Julia") < list.indexOf("Smith, Peter"));
		tapRow(root(), "Jones, Julia");
		waitFor("Julia Jones");
		browser.onBackPressed();
		waitFor("Smith, Peter");
		browser.onBackPressed();
		waitFor("Last opened");
		String categories = screen();
		assertTrue(categories, categories.indexOf("Last opened") < categories.indexOf("Jones, Julia")
				&& categories.indexOf("Jones, Julia") < categories.indexOf("Categories"));

		search("Jul");
		assertTrue(Host.idleUntil(() -> !screen().contains("Categories") && screen().contains("Jones, Julia"), 15000));
		assertTrue(screen(), !screen().contains("Smith") && !screen().contains("Categories"));
		search("zzzz");
		waitFor("No data found");
	}

	/** J10: a person's schema fields and image, the jump to its company, the company's persons and the jump back. */
	@Test
	public void viewPersonAndCompany() {
		openContact("Smith, Peter", "peter.smith@acme.example");
		assertTrue(screen(), screen().contains("Peter Smith") && screen().contains("Phone") && screen().contains("+49 40 123457"));

		// the full image opens once the header has the server's image
		Host.idleUntil(() -> false, 3000);
		root().findViewById(R.id.imgContactImage).performClick();
		final DialogFragment image = dialog("ContactImageDialogFragment");
		assertNotNull("image dialog", image);
		assertTrue("the stand-in's image is shown", Host.idleUntil(
				() -> ((ImageView) image.getDialog().findViewById(R.id.imgContactImage)).getDrawable() != null, 10000));
		image.getDialog().findViewById(R.id.dialogCancel_btn).performClick();
		Host.idleUntil(() -> false, 300);

		tapText("Company");
		waitFor("Julia Jones");
		String company = screen();
		assertTrue(company, company.contains("Acme Tools GmbH") && company.contains("Peter Smith") && company.contains("Contact persons")
				&& company.contains("Industry"));

		tapText("Julia Jones");
		waitFor("+49 40 123458");
		assertTrue(screen(), screen().contains("Julia Jones"));
	}

	/** J11: phone and e-mail hand their intents to the system, the address opens the map and "open in maps". */
	@Test
	public void callMailAndMapAContact() {
		openContact("Smith, Peter", "peter.smith@acme.example");
		tapText("+49 40 123457");
		Intent dial = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+49 40 123457", dial.getData().toString());

		tapText("peter.smith@acme.example");
		Intent mail = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("peter.smith@acme.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		tapText("Map");
		DialogFragment map = dialog("MapDialogFragment");
		assertNotNull("map dialog", map);
		map.getDialog().findViewById(R.id.dialogAccept_btn).performClick();
		Intent geo = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		assertTrue(geo.getDataString(), geo.getDataString().startsWith("geo:0,0?q=") && geo.getDataString().contains("Hamburg"));
	}

	/** J11 without apps: no dialer gives the code's toast, no maps app its alert. */
	@Test
	public void withoutAnAppTheCodesMessagesShow() {
		openContact("Smith, Peter", "peter.smith@acme.example");
		shadowOf(browser.getApplication()).checkActivities(true);

		tapText("+49 40 123457");
		assertEquals(browser.getString(R.string.failed_to_start_activity), ShadowToast.getTextOfLatestToast());

		tapText("Map");
		DialogFragment map = dialog("MapDialogFragment");
		map.getDialog().findViewById(R.id.dialogAccept_btn).performClick();
		DialogFragment alert = dialog("alertDialog");
		assertNotNull("alert", alert);
		Host.idleUntil(() -> alert.getDialog() != null, 3000);
		List<String> texts = Host.visibleTexts(alert.getDialog().getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains(browser.getString(R.string.no_gmaps)));
	}
}
