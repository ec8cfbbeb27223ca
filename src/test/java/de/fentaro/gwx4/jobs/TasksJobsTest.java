/*
 * Drives the Tasks screens from a logged-in browser window and checks what they show and what the
 * server then holds. Each test opens an app and a view by its title, waits for rows to appear,
 * then reads the screen as "Title=Value" texts or reads records back through
 * ServerCalls.getObjectList with a search parameter. The static and instance helpers in between
 * find the edit button, pick from list dialogs and locate the status value row, and they expect a
 * record's detail screen to be shown already. One test runs at a tablet size so that the list and
 * the record are shown side by side.
 */
package de.fentaro.gwx4.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.support.ScreenTest;

/**
 * Tasks (browse, search and view; create and edit), driven from the login through the screens.
 */
public class TasksJobsTest extends ScreenTest {

	/** The list (newest start first), a search, and the record with status, percent and priority. */
	@Test
	public void browseSearchAndViewTask() throws Exception {
		// All lookups below search from the decor view, so they also find views in the navigation
		// bar and the list beside the record, not only the content frame.
		final View root = browser.getWindow().getDecorView();
		openApp("Tasks");
		openView("All tasks");
		// The list has to be filled before its order can be read, or the indexOf comparison below
		// would compare -1 values.
		assertTrue(idle(() -> Host.visibleTexts(root).contains("Send offer to Acme")));
		List<String> list = Host.visibleTexts(root);
		// Host.visibleTexts returns texts in layout order, so a smaller index means the row is
		// shown higher; the row "Update price list" has the newer start and must come first.
		assertTrue("newest start first " + list, list.indexOf("Update price list") < list.indexOf("Send offer to Acme"));
		// Going back from the view returns to the app's list of views ("My tasks" among them),
		// where the search field is reached.
		browser.onBackPressed();
		assertTrue(idle(() -> Host.visibleTexts(root).contains("My tasks")));
		search(root, "offer");
		assertTrue(idle(() -> tapRow(root, "Send offer to Acme")));
		// "Done %" appears only in a task record, so its row marks that the detail screen has
		// loaded before its rows are read.
		assertTrue(idle(() -> row(root, "Done %") != null));
		List<String> rows = rowTexts(root);
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Keyword=Send offer to Acme", "Status=in progress",
				"Done %=50", "Priority=A")));
	}

	/**
	 * A new task: the percent slider sets the status, an end before the start is not taken, and the task is saved
	 * on the stand-in.
	 */
	@Test
	public void createTask() throws Exception {
		final View root = browser.getWindow().getDecorView();
		openApp("Tasks");
		openView("All tasks");
		assertTrue(idle(() -> Host.visibleTexts(root).contains("Send offer to Acme")));
		// On the task list, the right image button of the navigation bar starts a new task.
		click(root, R.id.right_image_button);
		assertTrue(idle(() -> row(root, "Keyword") != null));
		// A new task starts as not started, at 0 percent and with priority A.
		assertTrue(rowTexts(root).toString(), rowTexts(root).containsAll(Arrays.asList("Status=not started", "Done %=0", "Priority=A")));
		type(root, "Keyword", "Call back Acme");
		// Sliding to 100 moves the status to completed, and sliding back to 30 moves it to in
		// progress, so the status follows the percent both ways.
		slide(root, "Done %", 100);
		assertTrue("the slider sets the status", rowTexts(root).contains("Status=completed"));
		slide(root, "Done %", 30);
		assertTrue(rowTexts(root).contains("Status=in progress"));
		pickDay(root, row(root, "Start"), 2025, 6, 10);
		// The due value is kept so that the refused date below can be checked against it: with the
		// start on day 10, due on day 1 leaves it unchanged.
		String due = row(root, "Due").getValue();
		pickDay(root, row(root, "Due"), 2025, 6, 1);
		assertEquals("an end before the start is not taken", due, row(root, "Due").getValue());
		pickDay(root, row(root, "Due"), 2025, 6, 20);
		save(root);

		List<String> rows = rowTexts(root);
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Keyword=Call back Acme", "Status=in progress", "Done %=30")));
		// The month passed to pickDay is zero-based, as in java.util.Calendar: 2025, 6, 20 is
		// shown as "Jul 20, 2025".
		assertTrue(rows.toString(), row(root, "Due").getValue().startsWith("Jul 20, 2025"));
		// The record is found on the server by its keyword; exactly one hit shows that saving
		// created it once.
		JSONArray saved = de.fentaro.gwx4.provider.ServerCalls.getInstance().getObjectList(0, "todo/",
				new de.fentaro.gwx4.provider.QueryParameter[] { new de.fentaro.gwx4.provider.QueryParameter<String>("search", "Call back Acme") });
		assertEquals("saved on the stand-in", 1, saved.length());
	}

	/** The navigation bar button of the shown record: with "Edit" as its only entry, it edits at once. */
	static View editButton(View root) {
		// Climbs from the details list through its parents until an ancestor holds the right image
		// button; findViewById also tests the view itself and its descendants. It returns null
		// once a parent is no longer a View, at the top of the window.
		for (View v = detailsList(root); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.findViewById(R.id.right_image_button) != null) {
				return v.findViewById(R.id.right_image_button);
			}
		}
		return null;
	}

	/** Picks an entry in the list dialog that a tap on the row's value opened. */
	void pickFromList(View root, de.fentaro.gwx4.adapter.datas.Data row, String label) {
		tapValue(root, row);
		// A one-element array lets the lambda store the dialog it finds, because a lambda can only
		// read effectively final locals.
		final de.fentaro.gwx4.fragment.dialog.ListDialogFragment[] d = new de.fentaro.gwx4.fragment.dialog.ListDialogFragment[1];
		assertTrue("list dialog", idle(() -> (d[0] = dialog(browser, de.fentaro.gwx4.fragment.dialog.ListDialogFragment.class)) != null
				&& d[0].getView() != null));
		// The entry is searched in the dialog's own window, since the dialog is not part of the
		// activity's decor view.
		assertTrue(label, idle(() -> tapRow(d[0].getDialog().getWindow().getDecorView(), label)));
		// The result is not asserted; it gives the dialog time to close before the next step
		// touches the form.
		idle(() -> dialog(browser, de.fentaro.gwx4.fragment.dialog.ListDialogFragment.class) == null);
	}

	/** The status row (after the "Status" heading). */
	static de.fentaro.gwx4.adapter.datas.Data status(View root) {
		// The status heading and its value are separate rows, so the value is the entry one place
		// after the heading in rows(root).
		return rows(root).get(rows(root).indexOf(row(root, "Status")) + 1);
	}

	/**
	 * Editing a task: keyword, a status picked from the list sets the percent, the working comment that "deferred"
	 * asks for, priority, due date (one before the start is not taken), person in charge, permission, keywords and notes
	 * are saved on the stand-in.
	 */
	@Test
	public void editTask() throws Exception {
		final View root = browser.getWindow().getDecorView();
		openApp("Tasks");
		openView("All tasks");
		assertTrue(idle(() -> tapRow(root, "Send offer to Acme")));
		assertTrue(idle(() -> row(root, "Done %") != null));
		// rowTexts entries read "Title=Value", so this matches any row whose value is the
		// full-access text; a task with no permission stored is shown that way.
		assertTrue("no stored permission is full access", rowTexts(root).contains("=" + browser.getString(R.string.permission_full_access)));
		// The edit button becomes visible only after the record's rights have been read, so the
		// test waits for isShown rather than for the view to exist.
		assertTrue("edit offered once the rights are read", idle(() -> editButton(root) != null && editButton(root).isShown()));
		editButton(root).performClick();
		// The keyword row turns into a TitleValueEditData once the form is in edit mode.
		assertTrue(idle(() -> row(root, "Keyword") instanceof de.fentaro.gwx4.adapter.datas.TitleValueEditData));

		type(root, "Keyword", "Send final offer to Acme");
		pickFromList(root, status(root), "completed");
		// Picking "completed" sets the percent to 100; the comment row stays absent until
		// "deferred" is picked.
		assertTrue("the status sets the percent", rowTexts(root).contains("Done %=100"));
		assertEquals("no comment asked for", null, row(root, "Comment"));
		pickFromList(root, status(root), "deferred");
		type(root, "Comment", "waiting for prices");
		pickFromList(root, row(root, "Priority"), "B");
		String due = row(root, "Due").getValue();
		// Here the month 5 is June: day 1 is refused against the start, day 20 is taken and is
		// shown below as "Jun 20, 2025 - 4:00 PM".
		pickDay(root, row(root, "Due"), 2025, 5, 1);
		assertEquals("an end before the start is not taken", due, row(root, "Due").getValue());
		pickDay(root, row(root, "Due"), 2025, 5, 20);
		pickColleague(root, row(root, "Person in charge"), "Max Muster");
		// Among the views of the permission row, the radio button labelled with full access must
		// already be checked and is then clicked.
		for (View b : views(rowView(root, row(root, "FOREIGNEDITPERMISSION")), new java.util.ArrayList<View>())) {
			if (b instanceof android.widget.RadioButton && ((android.widget.RadioButton) b).getText().toString().equals(browser.getString(R.string.permission_full_access))) {
				assertTrue("the form starts at the stored full access", ((android.widget.RadioButton) b).isChecked());
				b.performClick();
			}
		}
		List<de.fentaro.gwx4.adapter.datas.Data> rows = rows(root);
		// As with Status, the Keywords heading is followed by its value row, which carries the
		// same display name.
		assertEquals("the keywords row has its display name", "Keywords", rows.get(rows.indexOf(row(root, "Keywords")) + 1).getTitle());
		for (View e : views(rowView(root, rows.get(rows.indexOf(row(root, "Keywords")) + 1)), new java.util.ArrayList<View>())) {
			if (e instanceof android.widget.EditText) {
				((android.widget.EditText) e).setText("offer, acme");
			}
		}
		de.fentaro.gwx4.adapter.datas.Data notes = rows.get(rows.indexOf(row(root, "Notes")) + 1);
		for (View e : views(rowView(root, notes), new java.util.ArrayList<View>())) {
			if (e instanceof android.widget.EditText) {
				((android.widget.EditText) e).setText("Prices from the supplier first.");
			}
		}
		save(root);

		assertTrue(idle(() -> rowTexts(root).contains("Keyword=Send final offer to Acme")));
		List<String> shown = rowTexts(root);
		// The status was changed to deferred after "completed", yet the percent stays at 100:
		// picking deferred does not reset it.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Status=deferred", "Comment=waiting for prices", "Done %=100",
				"Priority=B", "Due=Jun 20, 2025 - 4:00 PM", "Person in charge=Max Muster")));
		// The saved record is the first hit of a search for its new keyword; its stored values sit
		// under "fields".
		org.json.JSONObject saved = de.fentaro.gwx4.provider.ServerCalls.getInstance().getObjectList(0, "todo/",
				new de.fentaro.gwx4.provider.QueryParameter[] { new de.fentaro.gwx4.provider.QueryParameter<String>("search", "Send final offer") })
				.getJSONObject(0);
		org.json.JSONObject f = saved.getJSONObject("fields");
		assertEquals("D0000000000000000000000000000001", f.getString("GGUID"));
		assertEquals("deferred", f.getString("WORKINGSTATUS"));
		assertEquals("waiting for prices", f.getString("WORKINGCOMMENT"));
		assertEquals("100", f.getString("WORKINGPERCENT"));
		assertEquals("B", f.getString("PRIORITY"));
		assertEquals("Max Muster", f.getString("PERSONINCHARGE"));
		// The permission is read from the top level of the object, beside "fields", not from
		// inside it.
		assertEquals("the permission picked", 65535, saved.getInt("foreignEditPermissionRestriction"));
		// The keywords entered are stored in NOTES and the notes text in NOTES2.
		assertEquals("offer, acme", f.getString("NOTES"));
		assertEquals("Prices from the supplier first.", f.getString("NOTES2"));
	}

	/** A follow-up task from an opportunity is linked to it on the stand-in. */
	@Test
	public void followUpTaskIsLinked() throws Exception {
		final View root = browser.getWindow().getDecorView();
		openApp("Opportunities");
		openView("All opportunities");
		assertTrue(idle(() -> tapRow(root, "Acme tool upgrade")));
		assertTrue(idle(() -> row(root, "Probability") != null));
		// The follow-up entry in the overflow menu of an opportunity opens a new task form.
		overflow(root, browser.getString(R.string.follow_up));
		assertTrue(idle(() -> row(root, "Done %") != null && row(root, "Keyword") != null));
		type(root, "Keyword", "Follow up Acme upgrade");
		save(root);
		// The new task must appear among the objects linked to the opportunity's id on the server.
		assertTrue("linked", idle(() -> linkedOnServer("todo", "F0000000000000000000000000000001").toString().contains("Follow up Acme upgrade")));
	}

	/** On a tablet: once an edit of a task is saved, the list beside it shows the new keyword, percent and status. */
	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void editedTaskInListBeside() throws Exception {
		// The qualifiers give a 1280 by 800 dp landscape screen, where the task list stays beside
		// the record and edit and save use btnEdit and btnEditSave.
		final View root = browser.getWindow().getDecorView();
		openApp("Tasks");
		openView("All tasks");
		assertTrue(idle(() -> tapRow(root, "Send offer to Acme")));
		assertTrue(idle(() -> row(root, "Done %") != null));
		click(root, R.id.btnEdit);
		assertTrue(idle(() -> row(root, "Keyword") instanceof de.fentaro.gwx4.adapter.datas.TitleValueEditData));
		type(root, "Keyword", "Send final offer to Acme");
		pickFromList(root, status(root), "completed");
		click(root, R.id.btnEditSave);
		assertTrue(idle(() -> rowTexts(root).contains("Keyword=Send final offer to Acme")));
		// The list row must show the new keyword, the status with its percent, and the percent
		// alone.
		final List<String> beside = Arrays.asList("Send final offer to Acme", "100%, completed", "100 %");
		boolean shown = idle(() -> Host.visibleTexts(root.findViewById(R.id.list)).containsAll(beside));
		assertTrue("the list beside shows " + beside + ": " + Host.visibleTexts(root.findViewById(R.id.list)), shown);
	}
}
