package de.fentaro.gwx4.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.support.LoggedInTest;

/**
 * Contacts: browse and search, view a person and a company, call, mail and map a contact,
 * create and edit contacts, and start follow-up records from a contact.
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

	/** The stand-in's views, a view's contacts by name, "last opened", search with and without hits. */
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

	/** A person's schema fields and image, the jump to its company, the company's persons and the jump back. */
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

	/** A person without an image on the server shows the default image, and a tap on it opens no image dialog. */
	@Test
	public void personWithoutAnImageShowsTheDefaultOne() {
		openContact("Jones, Julia", "+49 40 123458");
		Host.idleUntil(() -> false, 4000); // the image loader tries three times, the last after 3 s
		ImageView header = (ImageView) root().findViewById(R.id.imgContactImage);
		Bitmap shown = ((BitmapDrawable) header.getDrawable()).getBitmap();
		assertNotNull("a picture is shown", shown);
		assertTrue("the default image", shown.sameAs(((BitmapDrawable) browser.getResources().getDrawable(R.drawable.contact_person_default)).getBitmap()));
		header.performClick();
		Host.idleUntil(() -> false, 1000);
		assertNull("no image dialog", browser.getSupportFragmentManager().findFragmentByTag("ContactImageDialogFragment"));
	}

	/** Phone and e-mail hand their intents to the system, the address opens the map and "open in maps". */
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

		// the company's web address goes to the browser
		tapText("Company");
		waitFor("www.acme-tools.example");
		assertNotNull("the web address under its display name: " + screen(), findText(root(), "Web"));
		tapText("www.acme-tools.example");
		Intent web = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.acme-tools.example", web.getDataString());
	}

	/** A web address keeps the case of its path when the browser is asked to open it. */
	@Test
	public void aWebAddressKeepsTheCaseOfItsPath() throws Exception {
		call("PUT", "/type/address/A0000000000000000000000000000001", "max:secret",
				"{\"fields\":{\"WWWFIELDSTR1\":\"www.acme-tools.example/Catalogue\"}}");
		openContact("Acme Tools GmbH", "www.acme-tools.example/Catalogue");
		tapText("www.acme-tools.example/Catalogue");
		assertEquals("http://www.acme-tools.example/Catalogue", shadowOf(browser).getNextStartedActivity().getDataString());
	}

	/** Without apps: no dialer gives the code's toast, no maps app its alert. */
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

	private static View findVisible(View v, int id) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v.getId() == id && v.getGlobalVisibleRect(new android.graphics.Rect())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = findVisible(((ViewGroup) v).getChildAt(i), id);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** Taps a row of the shown selection dialog. */
	private void choose(String text) {
		DialogFragment d = dialog("dialog");
		assertNotNull("choice dialog", d);
		Host.idleUntil(() -> d.getDialog() != null, 3000);
		tapRow(d.getDialog().getWindow().getDecorView(), text);
		Host.idleUntil(() -> false, 300);
	}

	/** The edit form shows its first or, scrolled down, its last category. */
	private void waitForForm() {
		assertTrue("edit form: " + screen(), Host.idleUntil(
				() -> findText(root(), "Personal details") != null || findText(root(), "Branch") != null, 15000));
	}

	/** The editable value of the form row whose title is the label. */
	private EditText field(String label) {
		return (EditText) value(label);
	}

	/** The value view of the form row whose title is the label. */
	private TextView value(String label) {
		final AbsListView list = findList(root());
		View title = findText(root(), label);
		for (int pos = 0; title == null && pos < list.getCount(); pos += 4) {
			// scrolls the form as a person would until the row shows
			((android.widget.ListView) list).setSelection(pos);
			Host.idleUntil(() -> false, 100);
			title = findText(root(), label);
		}
		assertNotNull("row " + label + " in " + screen(), title);
		View row = title;
		while (row.findViewById(R.id.value) == null && !(row.getParent() instanceof AbsListView)) {
			row = (View) row.getParent();
		}
		if (row.findViewById(R.id.value) == null) {
			// a header row (the memo's "Notes"): its value is the row below it
			AbsListView rows = (AbsListView) row.getParent();
			row = rows.getChildAt(rows.indexOfChild(row) + 1);
		}
		return (TextView) row.findViewById(R.id.value);
	}

	private void rightButton() {
		View b = findVisible(root(), R.id.right_image_button);
		assertNotNull("right button", b);
		b.performClick();
	}

	/** What the stand-in answers to a request of the user; another user's change is sent so. */
	private String call(String method, String path, String user, String body) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl() + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(user.getBytes("UTF-8")));
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "ISO-8859-1")) {
			return in.useDelimiter("\\A").hasNext() ? in.next() : "";
		}
	}

	private String stored(String path) throws Exception {
		return call("GET", path, "demo:demo", null);
	}

	/** "+" offers company or person; a new person is saved on the stand-in and shown; a new company is refused while the server can't be reached and saved once it is back. */
	@Test
	public void createAPersonAndACompany() throws Exception {
		openContacts();
		rightButton();
		choose("New person");
		waitFor("First name");
		field("First name").setText("Nora");
		field("Name").setText("Newman");
		rightButton();
		waitFor("Nora Newman");
		assertTrue(screen(), screen().contains("Dossier") && findText(root(), "First name") == null);
		JSONObject nora = new JSONArray(stored("/type/address?search=Newman")).getJSONObject(0).getJSONObject("fields");
		assertEquals("Nora", nora.getString("CHRISTIANNAME"));
		assertTrue(nora.toString(), !nora.optBoolean("ISORGANISATION"));

		browser.onBackPressed();
		waitFor("Newman, Nora");
		rightButton();
		choose("New company");
		waitFor("Company address");
		field("Company").setText("Nordwind AG");
		int port = server.getPort();
		server.stop();
		// a while later, when the HTTP client checks its idle connection before it reuses it
		Host.idleUntil(() -> false, 2500);
		rightButton();
		DialogFragment alert = dialog("alertDialog");
		assertNotNull("alert", alert);
		Host.idleUntil(() -> alert.getDialog() != null, 3000);
		assertEquals(Arrays.asList(browser.getString(R.string.new_contact_dialog_company), browser.getString(R.string.error_cant_save_no_connection_to_server)),
				Host.visibleTexts(alert.getDialog().getWindow().getDecorView()).subList(0, 2));
		alert.getDialog().findViewById(R.id.dialogAccept_btn).performClick();

		server = Host.startServer(port);
		rightButton();
		waitFor("Nordwind AG");
		assertTrue(screen(), Host.idleUntil(() -> findText(root(), "Company address") == null, 5000));
		JSONObject nordwind = new JSONArray(stored("/type/address?search=Nordwind")).getJSONObject(0).getJSONObject("fields");
		assertEquals("true", nordwind.get("ISORGANISATION").toString());
	}

	private static final String PETER = "/type/address/A0000000000000000000000000000002";

	/** Edit a person with its ETag (list dialog, birthday picker, a picture picked from the gallery); a stale ETag gives the parallel-editing message and reloads. */
	@Test
	public void editAContactAndItsImage() throws Exception {
		openContact("Smith, Peter", "peter.smith@acme.example");
		String oldImage = stored(PETER + "/image");
		rightButton();
		choose("Edit");
		waitForForm();
		field("Name").setText("Smith-Miller");
		value("Function").performClick();
		DialogFragment list = dialog("ListDialogFragment");
		Host.idleUntil(() -> list.getDialog() != null, 3000);
		tapRow(list.getDialog().getWindow().getDecorView(), "Manager");
		Host.idleUntil(() -> false, 300);

		// a birthday after today can't be picked: the picker stops at today
		value("Birthday").performClick();
		DialogFragment date = dialog("DateTimeSelectorDialogFragment");
		Host.idleUntil(() -> date.getDialog() != null, 3000);
		int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
		((android.widget.DatePicker) date.getDialog().findViewById(R.id.datePicker)).updateDate(year + 1, 5, 1);
		date.getDialog().findViewById(R.id.dialogAccept_btn).performClick();
		Host.idleUntil(() -> false, 300);

		// no camera on this device: the tap asks the gallery for a picture, answered with a small PNG file
		root().findViewById(R.id.imgContactImage).performClick();
		Intent pick = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File png = File.createTempFile("picked", ".png");
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(browser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		rightButton();
		waitFor("peter.smith@acme.example");
		waitFor("Peter Smith-Miller");
		JSONObject peter = new JSONObject(stored(PETER)).getJSONObject("fields");
		assertEquals("Smith-Miller", peter.getString("NAME"));
		assertEquals("Manager", peter.getString("FUNCTION"));
		String birthday = peter.getString("BIRTHDAY");
		assertTrue(birthday, birthday.startsWith(year + "-") && birthday.compareTo(java.time.Instant.now().toString()) <= 0);
		assertTrue("the picked picture replaced the image", Host.idleUntil(() -> !stored(PETER + "/image").equals(oldImage), 5000));

		// someone else changes the contact while it is edited: the save is refused and the form reloads
		rightButton();
		choose("Edit");
		waitForForm();
		field("Name").setText("Smith");
		call("PUT", PETER, "max:secret", "{\"fields\":{\"FUNCTION\":\"Purchasing\"}}");
		rightButton();
		DialogFragment alert = dialog("alertDialog");
		assertNotNull("alert", alert);
		Host.idleUntil(() -> alert.getDialog() != null, 3000);
		assertTrue(Host.visibleTexts(alert.getDialog().getWindow().getDecorView())
				.contains(browser.getString(R.string.server_error_parallel_editing)));
		alert.getDialog().findViewById(R.id.dialogAccept_btn).performClick();
		assertTrue(screen(), Host.idleUntil(() -> screen().contains("Purchasing"), 10000));
		assertEquals("Smith-Miller", field("Name").getText().toString());
		assertEquals("Smith-Miller", new JSONObject(stored(PETER)).getJSONObject("fields").getString("NAME"));

		// the birthday cleared in the picker is dropped on the stand-in
		value("Birthday").performClick();
		DialogFragment clear = dialog("DateTimeSelectorDialogFragment");
		Host.idleUntil(() -> clear.getDialog() != null, 3000);
		clear.getDialog().findViewById(R.id.dialogClear_btn).performClick();
		Host.idleUntil(() -> false, 300);
		rightButton();
		waitFor("peter.smith@acme.example");
		assertTrue("birthday cleared", Host.idleUntil(() -> !new JSONObject(stored(PETER)).getJSONObject("fields").has("BIRTHDAY"), 5000));
	}

	/** The contact's menu starts a task, a memo, an appointment and an opportunity (customer filled in); each is saved linked to the contact. */
	@Test
	public void startFollowUpsFromAContact() throws Exception {
		openContact("Smith, Peter", "peter.smith@acme.example");
		rightButton();
		DialogFragment menu = dialog("dialog");
		Host.idleUntil(() -> menu.getDialog() != null, 3000);
		assertEquals(Arrays.asList("Edit", "Appointment", "Follow-up task", "Memo", "Opportunity", "Phone call", "Import photo"),
				Host.visibleTexts(menu.getDialog().getWindow().getDecorView()).subList(1, 8));
		menu.dismiss();
		Host.idleUntil(() -> false, 300);

		String[][] followUps = {{"Follow-up task", "New task", "Keyword", "Send offer"}, {"Memo", "New memo", "Notes", "Called about prices"},
				{"Appointment", "New appointment", "Keyword", "Visit Peter"}, {"Opportunity", "New opportunity", "Keyword", "Ten drills"}};
		for (String[] f : followUps) {
			rightButton();
			choose(f[0]);
			waitFor(f[1]);
			waitFor(f[2]);
			if (f[0].equals("Opportunity")) {
				String form = screen();
				assertTrue("customer filled in: " + form, form.indexOf("Customer") < form.indexOf("Peter Smith"));
			}
			field(f[2]).setText(f[3]);
			rightButton();
			assertTrue(f[0] + " saved: " + screen(), Host.idleUntil(() -> !screen().contains(f[1]) && screen().contains(f[3]), 15000));
			browser.onBackPressed();
			waitFor("peter.smith@acme.example");
		}

		JSONArray dossier = new JSONArray(stored(PETER + "/dossier"));
		List<String> linked = new ArrayList<String>();
		for (int i = 0; i < dossier.length(); i++) {
			JSONObject link = dossier.getJSONObject(i).getJSONObject("fields");
			if (!link.getString("GGUID").startsWith("CC0000")) {
				linked.add(link.getString("OBJECTTYPE1") + ":" + link.optString("KEYWORD"));
			}
		}
		Collections.sort(linked);
		assertEquals(Arrays.asList("APPOINTMENT:Visit Peter", "DOCUMENT:", "GWOPPORTUNITY:Ten drills", "TODO:Send offer"), linked);
		JSONObject opportunity = new JSONArray(stored("/type/gwopportunity?search=Ten%20drills")).getJSONObject(0).getJSONObject("fields");
		assertEquals("the customer", "A0000000000000000000000000000002", opportunity.getString("ACCOUNTGUID"));
		// the customer's name as the form shows it (the contact's title ends with a space)
		assertEquals("Peter Smith", opportunity.getString("ACCOUNTINFORMATION").trim());
	}
}
