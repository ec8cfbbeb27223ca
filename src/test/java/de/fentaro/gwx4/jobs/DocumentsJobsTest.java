package de.fentaro.gwx4.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.fragment.details.DocumentDetailsFragment;
import de.fentaro.gwx4.fragment.dialog.MarketDialogFragment;
import de.fentaro.gwx4.fragment.dialog.NameDialogFragment;
import de.fentaro.gwx4.fragment.separate.NewGwObjectFragment;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.support.LoggedInTest;

/**
 * Issue 14, the documents jobs J20-J23, from the login against the stand-in server (phone layout).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsJobsTest extends LoggedInTest {

	@Test
	public void browseAndSearchDocuments() throws Exception {
		openDocuments();
		tap("All documents");
		assertTrue(Host.idleUntil(() -> texts().contains("Meeting notes"), 10000));
		// newest change first: the link of 2025-06-17 above the notes of 2025-06-16
		List<String> shown = texts();
		assertTrue(shown.toString(), shown.indexOf("Acme product page") >= 0
				&& shown.indexOf("Acme product page") < shown.indexOf("Meeting notes"));

		browser.onBackPressed();
		assertTrue(Host.idleUntil(() -> texts().contains("All documents") && !texts().contains("Meeting notes"), 10000));
		search("kick");
		// the stand-in searches every text field: "kick" is in no keyword
		assertTrue(Host.idleUntil(() -> texts().contains(browser.getString(R.string.no_data_found)), 10000));
		search("notes");
		assertTrue(Host.idleUntil(() -> texts().contains("Meeting notes"), 10000));
		assertFalse(texts().contains("Acme product page"));
	}

	@Test
	public void openDocumentDownloadsItAndHandsItToAViewer() throws Exception {
		openDocuments();
		tap("All documents");
		tap("Meeting notes");
		Intent view = nextStarted(15000);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		File file = new File(view.getData().getPath());
		// kept in the app's document cache under the document's id
		assertTrue(file.getPath(), file.getPath().endsWith("/documents/70000000000000000000000000000001/Meeting notes.txt"));
		assertEquals("Kick-off Acme: agreed on the tool upgrade, offer by Friday.\n",
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertTrue(texts().toString(), texts().contains(browser.getString(R.string.open_document, "\"Meeting notes\"")));

		// a tap on the open button hands the downloaded file over again
		tapButton(browser.getString(R.string.open_document, "\"Meeting notes\""));
		assertEquals(view.getData(), nextStarted(5000).getData());
	}

	@Test
	public void linkOpensTheBrowser_andWithoutAViewerTheStoreSearchShows() throws Exception {
		openDocuments();
		tap("All documents");
		tap("Acme product page");
		assertTrue(Host.idleUntil(() -> texts().contains(browser.getString(R.string.open_url)), 10000));
		tapButton(browser.getString(R.string.open_url));
		Intent web = nextStarted(5000);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.acme.example/products", web.getDataString());

		browser.onBackPressed();
		// no app on the device can show a text file
		shadowOf(browser.getApplication()).checkActivities(true);
		tap("Meeting notes");
		assertTrue("store search", Host.idleUntil(() -> find(MarketDialogFragment.class) != null, 15000));
		assertNull(shadowOf(browser).getNextStartedActivity());
	}

	@Test
	public void writeMemo() throws Exception {
		openDocuments();
		browser.findViewById(R.id.right_image_button).performClick();
		tap(browser.getString(R.string.memo));
		assertTrue(Host.idleUntil(() -> find(NewGwObjectFragment.class) != null && editTexts(find(NewGwObjectFragment.class).getView()).size() > 0, 10000));
		NewGwObjectFragment form = find(NewGwObjectFragment.class);
		editTexts(form.getView()).get(0).setText("Call notes Acme");
		// Save, the only item of the phone's navigation bar
		form.getView().findViewById(R.id.right_image_button).performClick();
		assertTrue("saved on the stand-in", Host.idleUntil(() -> standIn("/type/document?search=Call%20notes").contains("Call notes Acme"), 10000));
		assertTrue("the new memo opens", Host.idleUntil(() -> find(DocumentDetailsFragment.class) != null && texts().contains("Call notes Acme"), 10000));
	}

	@Test
	public void uploadPhoto() throws Exception {
		openDocuments();
		browser.findViewById(R.id.right_image_button).performClick();
		tap(browser.getString(R.string.import_photo));
		// the device has no camera: the gallery is asked for a picture
		ShadowActivity.IntentForResult pick = startedForResult(5000);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picture = new File(browser.getCacheDir(), "harbour.jpg");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(browser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		assertTrue(Host.idleUntil(() -> find(NameDialogFragment.class) != null && find(NameDialogFragment.class).getView() != null, 5000));
		View dialog = find(NameDialogFragment.class).getView();
		EditText name = (EditText) dialog.findViewById(R.id.edit_name);
		Button save = (Button) dialog.findViewById(R.id.btn_save);
		assertEquals("harbour", name.getText().toString());
		name.setText("");
		assertFalse("Save stays disabled while the name is empty", save.isEnabled());
		name.setText("Harbour photo");
		assertTrue(save.isEnabled());
		save.performClick();

		assertTrue("the new document opens", Host.idleUntil(() -> texts().contains(browser.getString(R.string.open_document, "\"Harbour photo\"")), 15000));
		String held = standIn("/type/document?search=Harbour");
		assertTrue(held, held.contains("Harbour photo"));
	}

	// ---- the person's hands ----

	private Layer top() {
		return XRMApplication.getAppNavigationController().getActiveTabController().getTopLayer();
	}

	private void openDocuments() {
		if (!isShown(browser.findViewById(R.id.dashboard_gridview))) {
			browser.onBackPressed();
			assertTrue(Host.idleUntil(() -> isShown(browser.findViewById(R.id.dashboard_gridview)), 5000));
		}
		GridView grid = (GridView) browser.findViewById(R.id.dashboard_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItemId(i) == 3) {
				grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, 3);
				assertTrue(Host.idleUntil(() -> texts().contains("All documents"), 10000));
				return;
			}
		}
		fail("no Documents app");
	}

	private static boolean isShown(View v) {
		return v != null && v.isShown();
	}

	private void search(String text) {
		EditText field = (EditText) browser.findViewById(R.id.header_search);
		field.setText(text);
		browser.findViewById(R.id.header_search_btn).performClick();
	}

	private static ListView listWith(View root, String text) {
		if (root instanceof ListView && root.isShown() && rowOf((ListView) root, text) >= 0) {
			return (ListView) root;
		}
		if (root instanceof ViewGroup && root.isShown()) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ListView l = listWith(((ViewGroup) root).getChildAt(i), text);
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	private static int rowOf(ListView list, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (Host.visibleTexts(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the list row that shows the text, in the browser or in a shown dialog. */
	private void tap(final String text) {
		final ListView[] found = new ListView[1];
		assertTrue("shows " + text, Host.idleUntil(() -> (found[0] = listWithAnywhere(text)) != null, 10000));
		ListView list = found[0];
		int pos = rowOf(list, text);
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		if (row == null) {
			row = list.getAdapter().getView(pos, null, list);
		}
		list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
	}

	private ListView listWithAnywhere(String text) {
		for (Fragment f : fragments()) {
			if (f instanceof android.support.v4.app.DialogFragment && ((android.support.v4.app.DialogFragment) f).getDialog() != null) {
				ListView l = listWith(((android.support.v4.app.DialogFragment) f).getDialog().getWindow().getDecorView(), text);
				if (l != null) {
					return l;
				}
			}
		}
		return listWith(browser.getWindow().getDecorView(), text);
	}

	/** Taps the clickable area that shows the text. */
	private void tapButton(String text) {
		View v = findText(browser.getWindow().getDecorView(), text);
		assertNotNull("shows " + text, v);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	private static TextView findText(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) v).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	private static List<EditText> editTexts(View v) {
		List<EditText> all = new java.util.ArrayList<EditText>();
		collectEdits(v, all);
		return all;
	}

	private static void collectEdits(View v, List<EditText> all) {
		if (v instanceof EditText && v.isShown()) {
			all.add((EditText) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectEdits(((ViewGroup) v).getChildAt(i), all);
			}
		}
	}

	private List<String> texts() {
		return Host.visibleTexts(browser.getWindow().getDecorView());
	}

	@SuppressWarnings("unchecked")
	private List<Fragment> fragments() {
		List<Fragment> active = (List<Fragment>) org.robolectric.util.ReflectionHelpers.getField(browser.getSupportFragmentManager(), "mActive");
		List<Fragment> all = new java.util.ArrayList<Fragment>();
		if (active != null) {
			for (Fragment f : active) {
				if (f != null && f.isAdded()) {
					all.add(f);
				}
			}
		}
		return all;
	}

	private <T extends Fragment> T find(Class<T> type) {
		for (Fragment f : fragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	private Intent nextStarted(long ms) {
		final Intent[] next = new Intent[1];
		assertTrue("an activity is started", Host.idleUntil(() -> (next[0] = shadowOf(browser).getNextStartedActivity()) != null, ms));
		return next[0];
	}

	private ShadowActivity.IntentForResult startedForResult(long ms) {
		final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		assertTrue("an activity is started for a result",
				Host.idleUntil(() -> (next[0] = shadowOf(browser).getNextStartedActivityForResult()) != null, ms));
		return next[0];
	}

	/** What the stand-in holds, read as demo over its HTTP interface. */
	private String standIn(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("demo:demo".getBytes(StandardCharsets.UTF_8)));
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
