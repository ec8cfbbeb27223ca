/*
 * Runs the dossier jobs of a contact on the phone layout: listing and filtering linked records,
 * opening an archived e-mail's attachment, and creating a memo and a photo that get linked to the
 * contact. Each test opens a contact through openContact, then the dossier drawer through
 * openDossier, and waits through waitFor, which fails with a dump of the screen's state instead of
 * a bare timeout. The dossier is read in two ways: dossierTexts takes only what is on screen,
 * while dossierRows builds every adapter row, so rows scrolled out of sight count too. Links are
 * checked by fetching the contact's dossier from the test server as text.
 */
package de.fentaro.gwx4.jobs;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.fragment.DossierFragment;
import de.fentaro.gwx4.fragment.details.ContactDetailsFragment;
import de.fentaro.gwx4.fragment.details.DocumentDetailsFragment;
import de.fentaro.gwx4.fragment.details.DossierDetailsFragment;
import de.fentaro.gwx4.fragment.details.EmailDetailsFragment;
import de.fentaro.gwx4.fragment.dialog.DossierFilterSelectFragment;
import de.fentaro.gwx4.fragment.dialog.NameDialogFragment;
import de.fentaro.gwx4.fragment.separate.NewGwObjectFragment;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.support.ScreenTest;

/**
 * A record's dossier, archived e-mails and linked follow-ups, from the login against the
 * stand-in server (phone layout: the dossier is the drawer under a record's details).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DossierJobsTest extends ScreenTest {

	/**
	 * Id of the contact opened by name in two tests; it builds the server path of that contact's
	 * dossier.
	 */
	private static final String ACME = "A0000000000000000000000000000001";

	@Test
	public void dossierListsFiltersAndOpensLinkedRecords() throws Exception {
		openContact("Acme Tools GmbH");
		openDossier();
		waitFor("the dossier", () -> dossierTexts().contains("Spring mailing 2025"), 10000);
		assertTrue(dossierTexts().toString(), dossierTexts().contains("Prepare workshop") && dossierTexts().contains("Meeting notes"));

		// a campaign has no screen of its own: its details are built from the server's schema
		tap("Spring mailing 2025");
		// The budget value shows that the fields built from the schema have loaded, not just that
		// the fragment exists.
		waitFor("campaign details", () -> find(DossierDetailsFragment.class) != null && texts().contains("2500 EUR"), 10000);
		assertTrue(texts().toString(), texts().contains("Budget"));
		browser.onBackPressed();
		// Waiting for the campaign details to close makes sure the next openDossier acts on the
		// contact's screen.
		waitFor("back at the contact", () -> find(DossierDetailsFragment.class) == null, 10000);

		// only documents
		openDossier();
		find(DossierFragment.class).getView().findViewById(R.id.right_image_button).performClick();
		waitFor("the filter dialog", () -> find(DossierFilterSelectFragment.class) != null, 5000);
		DossierFilterSelectFragment filter = find(DossierFilterSelectFragment.class);
		// The dialog's rows live in its own window, not in the activity's, so the search for the
		// list starts at the dialog's decor view.
		View dialog = filter.getDialog().getWindow().getDecorView();
		ListView types = listWith(dialog, browser.getString(R.string.documents));
		types.getChildAt(rowOf(types, browser.getString(R.string.documents))).performClick();
		dialog.findViewById(R.id.dialogAccept_btn).performClick();
		// Both conditions are needed: an empty or still loading list would also lack the job, and
		// the notes must still be there.
		waitFor("only documents", () -> !dossierTexts().contains("Prepare workshop") && dossierTexts().contains("Meeting notes"), 10000);
		assertFalse(dossierTexts().contains("Spring mailing 2025"));

		tap("Meeting notes");
		waitFor("opens in a new layer", () -> find(DocumentDetailsFragment.class) != null
				&& texts().contains(browser.getString(R.string.open_document, "\"Meeting notes\"")), 10000);
	}

	@Test
	public void emailAttachmentsAreDownloadedListedAndHandedToAViewer() throws Exception {
		openContact("Smith, Peter");
		openDossier();
		tap("Offer request");
		waitFor("the e-mail", () -> find(EmailDetailsFragment.class) != null && texts().contains("Peter Smith <peter.smith@acme.example>"), 10000);
		// the attachments are at the foot of the e-mail: scroll down
		ListView details = (ListView) find(EmailDetailsFragment.class).getView().findViewById(R.id.listDetails);
		// The last adapter index scrolls the list to its foot, where the download row is, so that
		// row is on screen for the tap.
		details.setSelection(details.getAdapter().getCount() - 1);
		tap(browser.getString(R.string.download_attachments));
		tap("requirements.txt");
		Intent view = nextStarted(5000);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals("10 drills, 5 saws, 2 ladders", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()),
				StandardCharsets.UTF_8));
	}

	@Test
	public void followUpMemoAndPhotoAreLinkedAndShowInTheDossier() throws Exception {
		openContact("Acme Tools GmbH");
		recordMenu(browser.getString(R.string.memo));
		waitFor("the memo form", () -> find(NewGwObjectFragment.class) != null && editTexts(find(NewGwObjectFragment.class).getView()).size() > 0, 10000);
		NewGwObjectFragment form = find(NewGwObjectFragment.class);
		editTexts(form.getView()).get(0).setText("Visit report Acme");
		form.getView().findViewById(R.id.right_image_button).performClick();
		// The memo counts as linked once its keyword appears in the contact's dossier on the
		// server.
		waitFor("linked on the stand-in", () -> standIn("/type/address/" + ACME + "/dossier").contains("Visit report Acme"), 10000);
		waitFor("the new memo opens", () -> find(DocumentDetailsFragment.class) != null, 10000);
		browser.onBackPressed();
		// Both conditions make sure the memo's details are closed and the contact is on top, so
		// recordMenu finds the contact's button.
		waitFor("back at the contact", () -> find(ContactDetailsFragment.class) != null && find(DocumentDetailsFragment.class) == null, 10000);

		recordMenu(browser.getString(R.string.import_photo));
		pickPicture("site.jpg");
		waitFor("the name dialog", () -> find(NameDialogFragment.class) != null && find(NameDialogFragment.class).getView() != null, 5000);
		// Save is pressed with the name proposed from the file, which is site for site.jpg.
		find(NameDialogFragment.class).getView().findViewById(R.id.btn_save).performClick();
		// The quotes match the name as a whole JSON string value, so "site" inside a longer text
		// does not count.
		waitFor("photo linked", () -> standIn("/type/address/" + ACME + "/dossier").contains("\"site\""), 15000);
		waitFor("the photo opens", () -> texts().contains(browser.getString(R.string.open_document, "\"site\"")), 10000);
		browser.onBackPressed();
		waitFor("back at the contact", () -> find(ContactDetailsFragment.class) != null && find(DocumentDetailsFragment.class) == null, 10000);

		openDossier();
		// dossierRows is used because the new rows may lie below the visible part of the list.
		waitFor("the dossier lists both", () -> dossierRows().contains("Visit report Acme") && dossierRows().contains("site"), 10000);
	}

	/**
	 * Opens the contacts app, its list of all contacts and the named contact; the wait also needs
	 * the dossier handle shown, since openDossier taps it.
	 */
	private void openContact(String name) {
		openApp(1, "All contacts");
		tap("All contacts");
		tap(name);
		waitFor("contact details", () -> find(ContactDetailsFragment.class) != null && isShown(browser.findViewById(R.id.extraFrameHandle)), 10000);
	}

	/** Waits for the condition; on failure tells what the screen showed then. */
	void waitFor(String what, java.util.concurrent.Callable<Boolean> condition, long ms) {
		// On timeout the message carries the texts on screen, the open fragments, the controller's
		// private isEventLockFree flag read by reflection, and whether the top layer is animating
		// and has created its fragments, which tells where the screen stalled.
		if (!Host.idleUntil(condition, ms)) {
			Object c = ((de.fentaro.gwx4.XRMApplication) browser.getApplication()).getController();
			fail(what + ": " + texts() + " " + fragments() + " lockFree=" + org.robolectric.util.ReflectionHelpers.getField(c, "isEventLockFree")
					+ " animating=" + top().isAnimating() + " created=" + top().isLayerFragmentsCreated());
		}
	}

	/** Opens the dossier drawer under the record's details by a tap on its handle at the foot of the screen. */
	private void openDossier() {
		waitFor("the dossier handle", () -> isShown(browser.findViewById(R.id.extraFrameHandle)), 10000);
		browser.findViewById(R.id.extraFrameHandle).performClick();
		// getView is checked first because the fragment can be found before its view exists.
		waitFor("the dossier drawer", () -> find(DossierFragment.class) != null && find(DossierFragment.class).getView() != null
				&& find(DossierFragment.class).getView().isShown(), 10000);
	}

	/** The texts of all the dossier's rows, also those below the visible part of the list. */
	private java.util.List<String> dossierRows() {
		// With no shown list in the drawer, shownList returns null, the loop is skipped and the
		// result is empty.
		ListView list = shownList(find(DossierFragment.class).getView());
		java.util.List<String> all = new java.util.ArrayList<String>();
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position, so rows
			// off screen are read too; their texts are added one by one, flattened.
			collectTexts(list.getAdapter().getView(i, null, list), all);
		}
		return all;
	}

	/**
	 * Depth-first search, in child order, for the first ListView that is shown; a shown ListView
	 * is returned without looking inside it, and null comes back when there is none.
	 */
	private static ListView shownList(View v) {
		if (v instanceof ListView && v.isShown()) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			ListView l = shownList(((android.view.ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	/**
	 * Adds the trimmed text of every TextView under v in layout order; buttons and edit fields
	 * count as text views, and views of other kinds add nothing.
	 */
	private static void collectTexts(View v, java.util.List<String> all) {
		if (v instanceof android.widget.TextView) {
			all.add(((android.widget.TextView) v).getText().toString().trim());
		} else if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				collectTexts(((android.view.ViewGroup) v).getChildAt(i), all);
			}
		}
	}

	private java.util.List<String> dossierTexts() {
		// Only the drawer's visible texts, unlike dossierRows.
		return Host.visibleTexts(find(DossierFragment.class).getView());
	}

	/** Chooses an item of the record's menu (the right button of the phone's navigation bar). */
	private void recordMenu(String item) {
		// The button is looked up in the contact's details view rather than the activity, since
		// several screens here use the same button id.
		find(ContactDetailsFragment.class).getView().findViewById(R.id.right_image_button).performClick();
		tap(item);
	}
}
