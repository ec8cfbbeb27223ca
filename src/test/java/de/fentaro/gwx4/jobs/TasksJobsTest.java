package de.fentaro.gwx4.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import android.view.View;

import org.json.JSONArray;
import org.junit.Test;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.support.Host;

/**
 * Issue 16: tasks (J26 browse/search/view, J27 create/edit), driven from the login through the screens.
 */
public class TasksJobsTest extends OppsTasksScreens {

	/** J26: the list (newest start first), a search, and the record with status, percent and priority. */
	@Test
	public void browseSearchAndViewTask() throws Exception {
		final View root = browser.getWindow().getDecorView();
		openApp("Tasks");
		openView("All tasks");
		assertTrue(idle(() -> Host.visibleTexts(root).contains("Send offer to Acme")));
		List<String> list = Host.visibleTexts(root);
		assertTrue("newest start first " + list, list.indexOf("Update price list") < list.indexOf("Send offer to Acme"));
		browser.onBackPressed();
		assertTrue(idle(() -> Host.visibleTexts(root).contains("My tasks")));
		search(root, "offer");
		assertTrue(idle(() -> tapRow(root, "Send offer to Acme")));
		assertTrue(idle(() -> row(root, "Done %") != null));
		List<String> rows = rowTexts(root);
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Keyword=Send offer to Acme", "Status=in progress",
				"Done %=50", "Priority=A")));
	}

	/**
	 * J27: a new task: the percent slider sets the status, an end before the start is not taken, and the task is saved
	 * on the stand-in.
	 */
	@Test
	public void createTask() throws Exception {
		final View root = browser.getWindow().getDecorView();
		openApp("Tasks");
		openView("All tasks");
		assertTrue(idle(() -> Host.visibleTexts(root).contains("Send offer to Acme")));
		click(root, R.id.right_image_button);
		assertTrue(idle(() -> row(root, "Keyword") != null));
		assertTrue(rowTexts(root).toString(), rowTexts(root).containsAll(Arrays.asList("Status=not started", "Done %=0", "Priority=A")));
		type(root, "Keyword", "Call back Acme");
		slide(root, "Done %", 100);
		assertTrue("the slider sets the status", rowTexts(root).contains("Status=completed"));
		slide(root, "Done %", 30);
		assertTrue(rowTexts(root).contains("Status=in progress"));
		pickDay(root, row(root, "Start"), 2025, 6, 10);
		String due = row(root, "Due").getValue();
		pickDay(root, row(root, "Due"), 2025, 6, 1);
		assertEquals("an end before the start is not taken", due, row(root, "Due").getValue());
		pickDay(root, row(root, "Due"), 2025, 6, 20);
		save(root);

		List<String> rows = rowTexts(root);
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Keyword=Call back Acme", "Status=in progress", "Done %=30")));
		assertTrue(rows.toString(), row(root, "Due").getValue().startsWith("Jul 20, 2025"));
		JSONArray saved = de.fentaro.gwx4.provider.ServerCalls.getInstance().getObjectList(0, "todo/",
				new de.fentaro.gwx4.provider.QueryParameter[] { new de.fentaro.gwx4.provider.QueryParameter<String>("search", "Call back Acme") });
		assertEquals("saved on the stand-in", 1, saved.length());
	}

	/** J27: a follow-up task from an opportunity is linked to it on the stand-in. */
	@Test
	public void followUpTaskIsLinked() throws Exception {
		final View root = browser.getWindow().getDecorView();
		openApp("Opportunities");
		openView("All opportunities");
		assertTrue(idle(() -> tapRow(root, "Acme tool upgrade")));
		assertTrue(idle(() -> row(root, "Probability") != null));
		overflow(root, browser.getString(R.string.follow_up));
		assertTrue(idle(() -> row(root, "Done %") != null && row(root, "Keyword") != null));
		type(root, "Keyword", "Follow up Acme upgrade");
		save(root);
		assertTrue("linked", idle(() -> linkedOnServer("todo", "F0000000000000000000000000000001").toString().contains("Follow up Acme upgrade")));
	}
}
