package de.fentaro.gwx4.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import de.fentaro.gwx4.support.LoggedInTest;

/**
 * Screen helpers of OpportunitiesJobsTest and TasksJobsTest (the shared host has no list or dialog helpers):
 * they find, tap and fill what a person sees.
 */
public abstract class OppsTasksScreens extends LoggedInTest {

	static List<View> views(View v, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				views(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	static boolean idle(Callable<Boolean> condition) {
		return Host.idleUntil(condition, 15000);
	}

	/** Taps the (last shown) list row that shows the text, as a person taps it. */
	static boolean tapRow(View root, String text) {
		List<View> all = views(root, new ArrayList<View>());
		for (int k = all.size() - 1; k >= 0; k--) {
			if (all.get(k) instanceof AbsListView) {
				AbsListView l = (AbsListView) all.get(k);
				for (int i = 0; i < l.getChildCount(); i++) {
					View c = l.getChildAt(i);
					if (Host.visibleTexts(c).contains(text)) {
						int pos = l.getPositionForView(c);
						l.performItemClick(c, pos, l.getAdapter().getItemId(pos));
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Clicks the last shown view with the id (the top layer's one). */
	static void click(View root, int id) {
		View found = null;
		for (View v : views(root, new ArrayList<View>())) {
			if (v.getId() == id) {
				found = v;
			}
		}
		assertNotNull("a shown view " + id, found);
		found.performClick();
	}

	/** The rows (Data) of the shown details form. */
	static List<Data> rows(View root) {
		List<Data> rows = new ArrayList<Data>();
		for (View v : views(root, new ArrayList<View>())) {
			if (v instanceof ListView && v.getId() == R.id.listDetails) {
				ListAdapter a = ((ListView) v).getAdapter();
				rows.clear();
				for (int i = 0; i < a.getCount(); i++) {
					if (a.getItem(i) instanceof Data) {
						rows.add((Data) a.getItem(i));
					}
				}
			}
		}
		return rows;
	}

	static ListView detailsList(View root) {
		ListView list = null;
		for (View v : views(root, new ArrayList<View>())) {
			if (v instanceof ListView && v.getId() == R.id.listDetails) {
				list = (ListView) v;
			}
		}
		return list;
	}

	static Data row(View root, String title) {
		for (Data d : rows(root)) {
			if (title.equals(d.getTitle())) {
				return d;
			}
		}
		return null;
	}

	static List<String> rowTexts(View root) {
		List<String> texts = new ArrayList<String>();
		for (Data d : rows(root)) {
			texts.add(d.getTitle() + "=" + d.getValue());
		}
		return texts;
	}

	/** Scrolls the details list to the row and returns its view. */
	static View rowView(View root, Data row) {
		ListView list = detailsList(root);
		int pos = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == row) {
				pos = i;
			}
		}
		assertTrue("row shown " + row.getTitle(), pos >= 0);
		list.setSelection(pos);
		Host.idleUntil(() -> false, 100);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).getTag() == row) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no view for row " + row.getTitle());
	}

	static void tapDetailsRow(View root, Data row) {
		View v = rowView(root, row);
		ListView list = detailsList(root);
		int pos = list.getPositionForView(v);
		list.performItemClick(v, pos, list.getAdapter().getItemId(pos));
	}

	static void type(View root, String title, String text) {
		View v = rowView(root, row(root, title));
		for (View e : views(v, new ArrayList<View>())) {
			if (e instanceof EditText) {
				((EditText) e).setText(text);
				return;
			}
		}
		throw new AssertionError("no input in row " + title);
	}

	/** The newest shown dialog fragment of the given class. */
	@SuppressWarnings("unchecked")
	static <T extends DialogFragment> T dialog(android.support.v4.app.FragmentActivity a, Class<T> type) {
		Object active = ReflectionHelpers.getField(a.getSupportFragmentManager(), "mActive");
		T found = null;
		if (active != null) {
			for (Fragment f : (List<Fragment>) active) {
				if (f != null && type.isInstance(f) && f.isAdded()) {
					found = (T) f;
				}
			}
		}
		return found;
	}

	void openApp(final String app) {
		final View root = browser.getWindow().getDecorView();
		browser.onBackPressed(); // the start app (cockpit) lies over the dashboard on a phone
		assertTrue("dashboard shown", idle(() -> Host.visibleTexts(root).contains(app)));
		assertTrue(tapRow(root, app));
	}

	void openView(final String view) {
		final View root = browser.getWindow().getDecorView();
		assertTrue("views shown", idle(() -> Host.visibleTexts(root).contains(view)));
		assertTrue(tapRow(root, view));
	}

	Cursor query(Uri uri) {
		return browser.getContentResolver().query(uri, null, null, null, null);
	}

	/** Clicks the innermost clickable view that shows the text. */
	static void clickText(View root, String text) {
		View found = null;
		for (View v : views(root, new ArrayList<View>())) {
			if (v.hasOnClickListeners() && Host.visibleTexts(v).contains(text)) {
				found = v;
			}
		}
		assertNotNull("clickable " + text, found);
		found.performClick();
	}

	/** Moves the slider of the row as a person drags it. */
	static void slide(View root, String title, int percent) {
		for (View v : views(rowView(root, row(root, title)), new ArrayList<View>())) {
			if (v instanceof android.widget.SeekBar) {
				android.widget.SeekBar bar = (android.widget.SeekBar) v;
				android.widget.SeekBar.OnSeekBarChangeListener l = org.robolectric.Shadows.shadowOf(bar).getOnSeekBarChangeListener();
				l.onStartTrackingTouch(bar);
				bar.setProgress(percent);
				l.onStopTrackingTouch(bar);
				return;
			}
		}
		throw new AssertionError("no slider in " + title);
	}

	/** Picks a colleague in the colleague dialog that a tap on the row opened. */
	void pickColleague(View root, Data row, String name) {
		tapDetailsRow(root, row);
		final de.fentaro.gwx4.fragment.dialog.ParticipantDialogFragment[] d = new de.fentaro.gwx4.fragment.dialog.ParticipantDialogFragment[1];
		assertTrue("colleague dialog", idle(() -> (d[0] = dialog(browser, de.fentaro.gwx4.fragment.dialog.ParticipantDialogFragment.class)) != null
				&& d[0].getView() != null));
		clickText(d[0].getDialog().getWindow().getDecorView(), name);
		idle(() -> dialog(browser, de.fentaro.gwx4.fragment.dialog.ParticipantDialogFragment.class) == null);
	}

	/** Saves the form with the navigation bar's save button and waits for the view mode. */
	void save(final View root) {
		click(root, R.id.right_image_button);
		assertTrue("saved", idle(() -> row(root, "Keyword") instanceof de.fentaro.gwx4.adapter.datas.TitleValueData
				&& !(row(root, "Keyword") instanceof de.fentaro.gwx4.adapter.datas.TitleValueEditData)));
	}

	/** Taps the row's clickable value (e.g. a date or a list value). */
	static void tapValue(View root, Data row) {
		View found = null;
		for (View v : views(rowView(root, row), new ArrayList<View>())) {
			if (v.hasOnClickListeners()) {
				found = v;
			}
		}
		assertNotNull("clickable value in " + row.getTitle(), found);
		found.performClick();
	}

	/** Picks a day in the date dialog that a tap on the date row opened (date and time: the time is kept). */
	void pickDay(View root, Data row, int year, int month, int day) {
		tapValue(root, row);
		final de.fentaro.gwx4.fragment.dialog.DateTimeSelectorDialogFragment[] d = new de.fentaro.gwx4.fragment.dialog.DateTimeSelectorDialogFragment[1];
		assertTrue("date dialog", idle(() -> (d[0] = dialog(browser, de.fentaro.gwx4.fragment.dialog.DateTimeSelectorDialogFragment.class)) != null
				&& d[0].getView() != null));
		android.widget.DatePicker picker = ReflectionHelpers.getField(d[0], "mDatePicker");
		picker.updateDate(year, month, day);
		View window = d[0].getDialog().getWindow().getDecorView();
		while (dialog(browser, de.fentaro.gwx4.fragment.dialog.DateTimeSelectorDialogFragment.class) != null) {
			click(window, R.id.dialogAccept_btn); // date page, then the time page where there is one
			Host.idleUntil(() -> false, 200);
		}
	}

	/** Searches the shown list screen as a person types and presses search. */
	static void search(View root, String text) {
		EditText field = null;
		for (View v : views(root, new ArrayList<View>())) {
			if (v instanceof EditText && (v.getId() == R.id.header_search || v.getId() == R.id.search)) {
				field = (EditText) v;
			}
		}
		assertNotNull("search field", field);
		field.setText(text);
		click(root, field.getId() == R.id.header_search ? R.id.header_search_btn : R.id.search_btn);
	}

	/** Opens the overflow of the shown record (navigation bar) and picks the entry. */
	void overflow(View root, String entry) {
		click(root, R.id.right_image_button);
		final de.fentaro.gwx4.fragment.dialog.SelectWhatToDoDialogFragment[] d = new de.fentaro.gwx4.fragment.dialog.SelectWhatToDoDialogFragment[1];
		assertTrue("overflow", idle(() -> (d[0] = dialog(browser, de.fentaro.gwx4.fragment.dialog.SelectWhatToDoDialogFragment.class)) != null
				&& d[0].getView() != null));
		assertTrue(entry, tapRow(d[0].getDialog().getWindow().getDecorView(), entry));
	}

	/** The objects of the type that the stand-in links to the given one, read back through the program's server client. */
	static org.json.JSONArray linkedOnServer(String type, String gguid) throws Exception {
		return de.fentaro.gwx4.provider.ServerCalls.getInstance().getObjectList(0, type + "/",
				new de.fentaro.gwx4.provider.QueryParameter[] { new de.fentaro.gwx4.provider.QueryParameter<String>("linked-to", gguid) });
	}
}
