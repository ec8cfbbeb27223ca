package de.fentaro.gwx4.support;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.widget.picker.TimePicker;
import stubs.StandInServer;

/**
 * Base of the job tests that work the screens as a person does on the phone layout: open an app, tap rows and
 * buttons, type into form rows, pick dates, find the shown dialog; and read back what the stand-in holds.
 */
public abstract class ScreenTest extends LoggedInTest {

	private TimeZone zone;

	/** The sample times are UTC; the shown and picked times are read in UTC too, on any machine. */
	@Before
	public void inUtc() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void zoneBack() {
		TimeZone.setDefault(zone);
	}

	// ---- what the screen shows ----

	public static View screen(XRMBrowser browser) {
		return browser.getWindow().getDecorView();
	}

	public static List<String> texts(XRMBrowser browser) {
		return Host.visibleTexts(screen(browser));
	}

	protected List<String> texts() {
		return texts(browser);
	}

	public static boolean isShown(View v) {
		return v != null && v.isShown();
	}

	public static boolean idle(Callable<Boolean> condition) {
		return Host.idleUntil(condition, 15000);
	}

	protected Layer top() {
		return XRMApplication.getAppNavigationController().getActiveTabController().getTopLayer();
	}

	/** The visible views of the type under view (itself included), in layout order. */
	public static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	public static List<View> views(View v, List<View> out) {
		collect(v, View.class, out);
		return out;
	}

	/** The input fields under v that show on the screen. */
	public static List<EditText> editTexts(View v) {
		List<EditText> all = new ArrayList<EditText>();
		collect(v, EditText.class, all);
		all.removeIf(e -> !e.isShown());
		return all;
	}

	/** The first text view under v that shows the text on the screen. */
	public static TextView findText(View v, String text) {
		List<TextView> all = new ArrayList<TextView>();
		collect(v, TextView.class, all);
		for (TextView t : all) {
			if (t.isShown() && text.equals(t.getText().toString().trim())) {
				return t;
			}
		}
		return null;
	}

	// ---- apps, rows and buttons ----

	/** Goes back from the start app, which lies over the dashboard on a phone, to the dashboard. */
	static void toDashboard(final XRMBrowser browser) {
		Host.idleUntil(() -> texts(browser).contains("Cockpit"), 10000);
		if (!isShown(browser.findViewById(R.id.dashboard_gridview))) {
			browser.onBackPressed();
			assertTrue("dashboard shown", Host.idleUntil(() -> isShown(browser.findViewById(R.id.dashboard_gridview)), 10000));
		}
	}

	/** Taps the app with the given id on the dashboard and waits for the text its first screen shows. */
	public static void openApp(final XRMBrowser browser, int appId, final String title) {
		toDashboard(browser);
		GridView grid = (GridView) browser.findViewById(R.id.dashboard_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItemId(i) == appId) {
				grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, appId);
				assertTrue(title, Host.idleUntil(() -> texts(browser).contains(title), 10000));
				return;
			}
		}
		fail("no app " + appId);
	}

	protected void openApp(int appId, String firstView) {
		openApp(browser, appId, firstView);
	}

	/** Taps the app with the given name on the dashboard. */
	protected void openApp(String app) {
		toDashboard(browser);
		assertTrue(tapRow(screen(browser), app));
	}

	protected void openView(final String view) {
		final View root = screen(browser);
		assertTrue("views shown", idle(() -> Host.visibleTexts(root).contains(view)));
		assertTrue(tapRow(root, view));
	}

	/** The shown row of the last list under root whose texts hold the given one. */
	static View shownRow(View root, String text) {
		List<AbsListView> lists = new ArrayList<AbsListView>();
		collect(root, AbsListView.class, lists);
		for (int l = lists.size() - 1; l >= 0; l--) {
			AbsListView list = lists.get(l);
			for (int i = 0; i < list.getChildCount(); i++) {
				if (Host.visibleTexts(list.getChildAt(i)).contains(text)) {
					return list.getChildAt(i);
				}
			}
		}
		return null;
	}

	/**
	 * Taps the list row that shows the given text (in the last list under root that shows it), waiting for it; fails
	 * when none shows it.
	 */
	public static boolean tapRow(final View root, final String text) {
		final View[] row = new View[1];
		if (!Host.idleUntil(() -> (row[0] = shownRow(root, text)) != null, 10000)) {
			fail("no row shows " + text + ": " + Host.visibleTexts(root));
		}
		AbsListView list = (AbsListView) row[0].getParent();
		int pos = list.getPositionForView(row[0]);
		// a row with its own click listener takes the tap itself
		if (row[0].hasOnClickListeners()) {
			row[0].performClick();
		} else {
			list.performItemClick(row[0], pos, list.getAdapter().getItemId(pos));
		}
		return true;
	}

	/** Taps the list row that shows the text, in the browser or in a shown dialog, once the screen has settled. */
	protected void tap(final String text) {
		final ListView[] found = new ListView[1];
		if (!Host.idleUntil(() -> (found[0] = listWithAnywhere(text)) != null, 10000)) {
			fail("shows " + text + ": " + texts());
		}
		// a person taps when the screen has settled: the program takes no tap while a layer is being built or moved
		Host.idleUntil(() -> !top().isAnimating() && top().isLayerFragmentsCreated(), 5000);
		Host.idleUntil(() -> false, 300);
		tapRow(found[0], text);
	}

	ListView listWithAnywhere(String text) {
		for (Fragment f : fragments()) {
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
				ListView l = listWith(((DialogFragment) f).getDialog().getWindow().getDecorView(), text);
				if (l != null) {
					return l;
				}
			}
		}
		return listWith(screen(browser), text);
	}

	/** The first shown list under root with a row (also one below its visible part) that shows the text. */
	public static ListView listWith(View root, String text) {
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

	public static int rowOf(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.visibleTexts(list.getChildAt(i)).contains(text)) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (Host.visibleTexts(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the view that shows the text: the nearest one that takes a click. */
	public static void clickText(View root, String text) {
		View v = findText(root, text);
		assertNotNull("shows " + text, v);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	protected void tapButton(String text) {
		clickText(screen(browser), text);
	}

	/** Clicks the last shown view with the id (the top layer's one). */
	public static void click(View root, int id) {
		View found = null;
		for (View v : views(root, new ArrayList<View>())) {
			if (v.getId() == id) {
				found = v;
			}
		}
		assertNotNull("a shown view " + id, found);
		found.performClick();
	}

	/** Searches the shown list screen as a person types and presses search. */
	public static void search(View root, String text) {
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

	public static void search(XRMBrowser browser, String text) {
		search(screen(browser), text);
	}

	protected void search(String text) {
		search(browser, text);
	}

	// ---- form rows ----

	/** The shown row of a list under root whose texts hold the given title; the lists are scrolled to find it. */
	public static View rowView(View root, String title) {
		View found = shownRow(root, title);
		List<AbsListView> lists = new ArrayList<AbsListView>();
		collect(root, AbsListView.class, lists);
		for (int l = lists.size() - 1; l >= 0 && found == null; l--) {
			AbsListView list = lists.get(l);
			for (int pos = 0; pos < list.getCount() && found == null; pos++) {
				list.setSelection(pos);
				Host.idleUntil(() -> true, 100);
				found = shownRow(root, title);
			}
		}
		assertNotNull("no row " + title + ": " + Host.visibleTexts(root), found);
		return found;
	}

	/** The value shown in the form row with the given title. */
	public static String value(XRMBrowser browser, String title) {
		return ((TextView) rowView(screen(browser), title).findViewById(R.id.value)).getText().toString();
	}

	/** Types the text into the edit field of the form row with the given title. */
	public static void type(View root, String title, String text) {
		// the row itself, or the row under its title
		View row = rowView(root, title);
		AbsListView list = (AbsListView) row.getParent();
		// brought to the top, so that the row under a title shows too
		int pos = list.getPositionForView(row);
		list.setSelection(pos);
		Host.idleUntil(() -> true, 100);
		row = list.getChildAt(pos - list.getFirstVisiblePosition());
		List<EditText> edits = new ArrayList<EditText>();
		for (int i = list.indexOfChild(row); i < list.getChildCount() && edits.isEmpty(); i++) {
			collect(list.getChildAt(i), EditText.class, edits);
		}
		edits.get(0).setText(text);
	}

	/** The rows (Data) of the shown details form. */
	public static List<Data> rows(View root) {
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

	public static ListView detailsList(View root) {
		ListView list = null;
		for (View v : views(root, new ArrayList<View>())) {
			if (v instanceof ListView && v.getId() == R.id.listDetails) {
				list = (ListView) v;
			}
		}
		return list;
	}

	public static Data row(View root, String title) {
		for (Data d : rows(root)) {
			if (title.equals(d.getTitle())) {
				return d;
			}
		}
		return null;
	}

	public static List<String> rowTexts(View root) {
		List<String> texts = new ArrayList<String>();
		for (Data d : rows(root)) {
			texts.add(d.getTitle() + "=" + d.getValue());
		}
		return texts;
	}

	/** Scrolls the details list to the row and returns its view. */
	public static View rowView(View root, Data row) {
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

	public static void tapDetailsRow(View root, Data row) {
		View v = rowView(root, row);
		ListView list = detailsList(root);
		int pos = list.getPositionForView(v);
		list.performItemClick(v, pos, list.getAdapter().getItemId(pos));
	}

	/** Taps the row's clickable value (e.g. a date or a list value). */
	public static void tapValue(View root, Data row) {
		View found = null;
		for (View v : views(rowView(root, row), new ArrayList<View>())) {
			if (v.hasOnClickListeners()) {
				found = v;
			}
		}
		assertNotNull("clickable value in " + row.getTitle(), found);
		found.performClick();
	}

	/** Moves the slider of the row as a person drags it. */
	public static void slide(View root, String title, int percent) {
		for (View v : views(rowView(root, row(root, title)), new ArrayList<View>())) {
			if (v instanceof android.widget.SeekBar) {
				android.widget.SeekBar bar = (android.widget.SeekBar) v;
				android.widget.SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
				l.onStartTrackingTouch(bar);
				bar.setProgress(percent);
				l.onStopTrackingTouch(bar);
				return;
			}
		}
		throw new AssertionError("no slider in " + title);
	}

	/** Saves the form with the navigation bar's save button and waits for the view mode. */
	protected void save(final View root) {
		click(root, R.id.right_image_button);
		assertTrue("saved", idle(() -> row(root, "Keyword") instanceof de.fentaro.gwx4.adapter.datas.TitleValueData
				&& !(row(root, "Keyword") instanceof de.fentaro.gwx4.adapter.datas.TitleValueEditData)));
	}

	// ---- dates ----

	/** Taps the date of the form row with the given title and picks the day in the date dialog (time as offered). */
	public static void pickDate(XRMBrowser browser, String title, int year, int month, int day) {
		pickDate(browser, title, year, month, day, -1, 0);
	}

	/** Taps the date of the form row and picks the day, then on the time page (if any) the hour and minute. */
	public static void pickDate(XRMBrowser browser, String title, int year, int month, int day, int hour, int minute) {
		Host.idleUntil(() -> false, 300);
		rowView(screen(browser), title).findViewById(R.id.value).performClick();
		pickInDateDialog(browser, year, month, day, hour, minute);
	}

	/** Picks a day in the date dialog that a tap on the date row opened (date and time: the time is kept). */
	protected void pickDay(View root, Data row, int year, int month, int day) {
		tapValue(root, row);
		pickInDateDialog(browser, year, month, day, -1, 0);
	}

	/** Picks the day in the shown date dialog, then on the time page (if any) the hour and minute (hour -1: as offered). */
	static void pickInDateDialog(final XRMBrowser browser, int year, int month, int day, int hour, int minute) {
		View picker = dialogView(browser);
		((android.widget.DatePicker) picker.findViewById(R.id.datePicker)).updateDate(year, month, day);
		picker.findViewById(R.id.dialogAccept_btn).performClick();
		// with date and time the first press turns to the time page
		if (!Host.idleUntil(() -> topDialog(browser) == null, 1000)) {
			if (hour >= 0) {
				TimePicker time = (TimePicker) picker.findViewById(R.id.timePicker);
				time.setCurrentHour(hour);
				time.setCurrentMinute(minute);
			}
			picker.findViewById(R.id.dialogAccept_btn).performClick();
		}
		Host.idleUntil(() -> topDialog(browser) == null, 5000);
	}

	// ---- dialogs and fragments ----

	/** The view of the dialog shown last (support DialogFragment), after waiting for one. */
	public static View dialogView(final XRMBrowser browser) {
		assertTrue("a dialog shows", Host.idleUntil(() -> topDialog(browser) != null, 5000));
		return topDialog(browser).getDialog().getWindow().getDecorView();
	}

	public static DialogFragment topDialog(XRMBrowser browser) {
		List<Fragment> added = ReflectionHelpers.getField(browser.getSupportFragmentManager(), "mAdded");
		if (added != null) {
			for (int i = added.size() - 1; i >= 0; i--) {
				Fragment f = added.get(i);
				if (f instanceof DialogFragment && f.isVisible() && ((DialogFragment) f).getDialog() != null
						&& ((DialogFragment) f).getDialog().isShowing()) {
					return (DialogFragment) f;
				}
			}
		}
		return null;
	}

	/** The fragments that are added to the activity. */
	@SuppressWarnings("unchecked")
	public static List<Fragment> fragments(FragmentActivity a) {
		List<Fragment> active = (List<Fragment>) ReflectionHelpers.getField(a.getSupportFragmentManager(), "mActive");
		List<Fragment> all = new ArrayList<Fragment>();
		if (active != null) {
			for (Fragment f : active) {
				if (f != null && f.isAdded()) {
					all.add(f);
				}
			}
		}
		return all;
	}

	protected List<Fragment> fragments() {
		return fragments(browser);
	}

	/** The first added fragment of the given class. */
	protected <T extends Fragment> T find(Class<T> type) {
		for (Fragment f : fragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	/** The newest shown dialog fragment of the given class. */
	public static <T extends DialogFragment> T dialog(FragmentActivity a, Class<T> type) {
		T found = null;
		for (Fragment f : fragments(a)) {
			if (type.isInstance(f)) {
				found = type.cast(f);
			}
		}
		return found;
	}

	/** Picks a colleague in the colleague dialog that a tap on the row opened. */
	protected void pickColleague(View root, Data row, String name) {
		tapDetailsRow(root, row);
		final de.fentaro.gwx4.fragment.dialog.ParticipantDialogFragment[] d = new de.fentaro.gwx4.fragment.dialog.ParticipantDialogFragment[1];
		assertTrue("colleague dialog", idle(() -> (d[0] = dialog(browser, de.fentaro.gwx4.fragment.dialog.ParticipantDialogFragment.class)) != null
				&& d[0].getView() != null));
		clickText(d[0].getDialog().getWindow().getDecorView(), name);
		idle(() -> dialog(browser, de.fentaro.gwx4.fragment.dialog.ParticipantDialogFragment.class) == null);
	}

	/** Opens the overflow of the shown record (navigation bar) and picks the entry. */
	protected void overflow(View root, String entry) {
		click(root, R.id.right_image_button);
		final de.fentaro.gwx4.fragment.dialog.SelectWhatToDoDialogFragment[] d = new de.fentaro.gwx4.fragment.dialog.SelectWhatToDoDialogFragment[1];
		assertTrue("overflow", idle(() -> (d[0] = dialog(browser, de.fentaro.gwx4.fragment.dialog.SelectWhatToDoDialogFragment.class)) != null
				&& d[0].getView() != null));
		assertTrue(entry, tapRow(d[0].getDialog().getWindow().getDecorView(), entry));
	}

	// ---- activities the program starts ----

	protected Intent nextStarted(long ms) {
		final Intent[] next = new Intent[1];
		assertTrue("an activity is started", Host.idleUntil(() -> (next[0] = shadowOf(browser).getNextStartedActivity()) != null, ms));
		return next[0];
	}

	protected ShadowActivity.IntentForResult startedForResult(long ms) {
		final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		assertTrue("an activity is started for a result",
				Host.idleUntil(() -> (next[0] = shadowOf(browser).getNextStartedActivityForResult()) != null, ms));
		return next[0];
	}

	/** Answers the program's gallery pick as the system would, with a small picture made here. */
	protected void pickPicture(String fileName) throws Exception {
		ShadowActivity.IntentForResult pick = startedForResult(5000);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picture = new File(browser.getCacheDir(), fileName);
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(browser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
	}

	// ---- what the stand-in and the program hold ----

	/** What the stand-in holds at the path, read as demo over its HTTP interface. */
	public static String get(StandInServer server, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("demo:demo".getBytes(StandardCharsets.UTF_8)));
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	protected String standIn(String path) throws Exception {
		return get(server, path);
	}

	/** The objects of the type that the stand-in holds, as its JSON text. */
	public static String listed(StandInServer server, String type) throws Exception {
		return get(server, "/type/" + type);
	}

	/** The fields the stand-in holds for the object, read back as demo. */
	public static JSONObject stored(StandInServer server, String type, String gguid) throws Exception {
		return new JSONObject(get(server, "/type/" + type + "/" + gguid)).getJSONObject("fields");
	}

	/** The objects of the type that the stand-in links to the given one, read back through the program's server client. */
	public static JSONArray linkedOnServer(String type, String gguid) throws Exception {
		return de.fentaro.gwx4.provider.ServerCalls.getInstance().getObjectList(0, type + "/",
				new de.fentaro.gwx4.provider.QueryParameter[] { new de.fentaro.gwx4.provider.QueryParameter<String>("linked-to", gguid) });
	}

	protected Cursor query(Uri uri) {
		return browser.getContentResolver().query(uri, null, null, null, null);
	}
}
