/*
 * Drives the documents app on the phone screens by taps, then checks what the screen shows, which
 * intents the app hands to the system and what the test server holds. Every test starts with
 * openDocuments; tap, texts, search, nextStarted, standIn and find are inherited from ScreenTest.
 * Waits go through Host.idleUntil with a limit in milliseconds, and its boolean result is
 * asserted, so a timeout fails the test rather than letting a later check run on a half-loaded
 * screen.
 */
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
import de.fentaro.gwx4.support.ScreenTest;

/**
 * The documents jobs, from the login against the stand-in server (phone layout).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsJobsTest extends ScreenTest {

	/**
	 * Every test calls this first; the number and the text expected once the app is open go
	 * unchanged to the inherited openApp.
	 */
	private void openDocuments() {
		openApp(3, "All documents");
	}


	@Test
	public void browseAndSearchDocuments() throws Exception {
		openDocuments();
		tap("All documents");
		// The notes title only shows once the list's rows have arrived, so the order check below
		// waits for it.
		assertTrue(Host.idleUntil(() -> texts().contains("Meeting notes"), 10000));
		// newest change first: the link of 2025-06-17 above the notes of 2025-06-16
		List<String> shown = texts();
		// indexOf gives -1 for a missing title, so the first clause is needed: without it a
		// missing link would pass as "above" the notes.
		assertTrue(shown.toString(), shown.indexOf("Acme product page") >= 0
				&& shown.indexOf("Acme product page") < shown.indexOf("Meeting notes"));

		browser.onBackPressed();
		// Both conditions make sure the views screen is back and the document rows are gone, so
		// the search runs there and not on the old list.
		assertTrue(Host.idleUntil(() -> texts().contains("All documents") && !texts().contains("Meeting notes"), 10000));
		search("kick");
		// the stand-in searches every text field: "kick" is in no keyword
		assertTrue(Host.idleUntil(() -> texts().contains(browser.getString(R.string.no_data_found)), 10000));
		// A word of the notes' keyword brings them back and leaves the link out, so the search
		// filters rather than adds.
		search("notes");
		assertTrue(Host.idleUntil(() -> texts().contains("Meeting notes"), 10000));
		assertFalse(texts().contains("Acme product page"));
	}

	@Test
	public void openDocumentDownloadsItAndHandsItToAViewer() throws Exception {
		openDocuments();
		tap("All documents");
		tap("Meeting notes");
		// The longer limit covers the download that comes before the viewer intent.
		Intent view = nextStarted(15000);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The intent's data is a file path, so its bytes can be read straight back to check the
		// downloaded content.
		File file = new File(view.getData().getPath());
		// kept in the app's document cache under the document's id
		assertTrue(file.getPath(), file.getPath().endsWith("/documents/70000000000000000000000000000001/Meeting notes.txt"));
		assertEquals("Kick-off Acme: agreed on the tool upgrade, offer by Friday.\n",
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// After the hand-over the details screen offers the open button, labelled with the quoted
		// title.
		assertTrue(texts().toString(), texts().contains(browser.getString(R.string.open_document, "\"Meeting notes\"")));

		// a tap on the open button hands the downloaded file over again
		tapButton(browser.getString(R.string.open_document, "\"Meeting notes\""));
		// Equal URIs show the second hand-over points at the same file path.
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
		// No intent may be left over: the viewer request was not started.
		assertNull(shadowOf(browser).getNextStartedActivity());
	}

	@Test
	public void writeMemo() throws Exception {
		openDocuments();
		browser.findViewById(R.id.right_image_button).performClick();
		tap(browser.getString(R.string.memo));
		// The form fills in its fields after it is shown, so the wait also needs at least one
		// EditText before the first one is typed into.
		assertTrue(Host.idleUntil(() -> find(NewGwObjectFragment.class) != null && editTexts(find(NewGwObjectFragment.class).getView()).size() > 0, 10000));
		NewGwObjectFragment form = find(NewGwObjectFragment.class);
		editTexts(form.getView()).get(0).setText("Call notes Acme");
		// Save, the only item of the phone's navigation bar
		form.getView().findViewById(R.id.right_image_button).performClick();
		// %20 is the encoded space of the search term; the server's answer is checked as text for
		// the new keyword.
		assertTrue("saved on the stand-in", Host.idleUntil(() -> standIn("/type/document?search=Call%20notes").contains("Call notes Acme"), 10000));
		assertTrue("the new memo opens", Host.idleUntil(() -> find(DocumentDetailsFragment.class) != null && texts().contains("Call notes Acme"), 10000));
		// the id is loaded for the view, not shown
		assertFalse(texts().toString(), texts().contains("GGUID"));
	}

	@Test
	public void uploadPhoto() throws Exception {
		openDocuments();
		browser.findViewById(R.id.right_image_button).performClick();
		tap(browser.getString(R.string.import_photo));
		// the device has no camera: the gallery is asked for a picture
		pickPicture("harbour.jpg");

		assertTrue(Host.idleUntil(() -> find(NameDialogFragment.class) != null && find(NameDialogFragment.class).getView() != null, 5000));
		View dialog = find(NameDialogFragment.class).getView();
		EditText name = (EditText) dialog.findViewById(R.id.edit_name);
		Button save = (Button) dialog.findViewById(R.id.btn_save);
		// The name is proposed from the picked file without its extension: harbour.jpg gives
		// harbour.
		assertEquals("harbour", name.getText().toString());
		name.setText("");
		assertFalse("Save stays disabled while the name is empty", save.isEnabled());
		name.setText("Harbour photo");
		assertTrue(save.isEnabled());
		save.performClick();

		// The open button under the new name only shows once the upload is done and the new
		// document's details are open; 15 seconds allow for the upload.
		assertTrue("the new document opens", Host.idleUntil(() -> texts().contains(browser.getString(R.string.open_document, "\"Harbour photo\"")), 15000));
		String held = standIn("/type/document?search=Harbour");
		assertTrue(held, held.contains("Harbour photo"));
	}

}
