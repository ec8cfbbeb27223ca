package de.fentaro.gwx4.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.support.Host;

/**
 * Issue 16: tasks (J26 browse/search/view, J27 create/edit), driven from the login through the screens.
 */
public class TasksJobsTest extends OppsTasksScreens {

	@Test
	public void createTask() throws Exception {
		final View root = browser.getWindow().getDecorView();
		openApp("Tasks");
		openView("All tasks");
		assertTrue(idle(() -> Host.visibleTexts(root).contains("Send offer to Acme")));
		click(root, R.id.right_image_button);
		assertTrue(idle(() -> row(root, "Keyword") != null));
		System.out.println("NEW " + rowTexts(root));
		type(root, "Keyword", "Call back Acme");
		slide(root, "Done %", 100);
		System.out.println("AFTER SLIDE " + rowTexts(root));
		pickDay(root, row(root, "Due"), 2026, 0, 2);
		System.out.println("AFTER DUE " + rowTexts(root));
		save(root);
		System.out.println("AFTER SAVE " + rowTexts(root));
	}
}
