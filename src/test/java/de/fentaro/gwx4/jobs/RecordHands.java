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
 * What a person's hands do on the phone layout in the documents and dossier job tests: open an app, tap rows and
 * buttons, read the screen; and what the stand-in holds, read over its HTTP interface.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class RecordHands extends LoggedInTest {


	Layer top() {
		return XRMApplication.getAppNavigationController().getActiveTabController().getTopLayer();
	}

	void openApp(int appId, String firstView) {
		if (!isShown(browser.findViewById(R.id.dashboard_gridview))) {
			browser.onBackPressed();
			assertTrue(Host.idleUntil(() -> isShown(browser.findViewById(R.id.dashboard_gridview)), 5000));
		}
		GridView grid = (GridView) browser.findViewById(R.id.dashboard_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItemId(i) == appId) {
				grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, appId);
				assertTrue(Host.idleUntil(() -> texts().contains(firstView), 10000));
				return;
			}
		}
		fail("no app " + appId);
	}

	static boolean isShown(View v) {
		return v != null && v.isShown();
	}

	void search(String text) {
		EditText field = (EditText) browser.findViewById(R.id.header_search);
		field.setText(text);
		browser.findViewById(R.id.header_search_btn).performClick();
	}

	static ListView listWith(View root, String text) {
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

	static int rowOf(ListView list, String text) {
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

	/** Taps the list row that shows the text, in the browser or in a shown dialog. */
	void tap(final String text) {
		final ListView[] found = new ListView[1];
		if (!Host.idleUntil(() -> (found[0] = listWithAnywhere(text)) != null, 10000)) {
			fail("shows " + text + ": " + texts());
		}
		// a person taps when the screen has settled: the program takes no tap while a layer is being built or moved
		Host.idleUntil(() -> !top().isAnimating() && top().isLayerFragmentsCreated(), 5000);
		Host.idleUntil(() -> false, 300);
		ListView list = found[0];
		int pos = rowOf(list, text);
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		if (row == null) {
			row = list.getAdapter().getView(pos, null, list);
		}
		list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
	}

	ListView listWithAnywhere(String text) {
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
	void tapButton(String text) {
		View v = findText(browser.getWindow().getDecorView(), text);
		assertNotNull("shows " + text, v);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	static TextView findText(View v, String text) {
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

	static List<EditText> editTexts(View v) {
		List<EditText> all = new java.util.ArrayList<EditText>();
		collectEdits(v, all);
		return all;
	}

	static void collectEdits(View v, List<EditText> all) {
		if (v instanceof EditText && v.isShown()) {
			all.add((EditText) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectEdits(((ViewGroup) v).getChildAt(i), all);
			}
		}
	}

	List<String> texts() {
		return Host.visibleTexts(browser.getWindow().getDecorView());
	}

	@SuppressWarnings("unchecked")
	List<Fragment> fragments() {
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

	<T extends Fragment> T find(Class<T> type) {
		for (Fragment f : fragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	Intent nextStarted(long ms) {
		final Intent[] next = new Intent[1];
		assertTrue("an activity is started", Host.idleUntil(() -> (next[0] = shadowOf(browser).getNextStartedActivity()) != null, ms));
		return next[0];
	}

	ShadowActivity.IntentForResult startedForResult(long ms) {
		final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		assertTrue("an activity is started for a result",
				Host.idleUntil(() -> (next[0] = shadowOf(browser).getNextStartedActivityForResult()) != null, ms));
		return next[0];
	}

	/** Answers the program's gallery pick as the system would, with a small picture made here. */
	void pickPicture(String fileName) throws Exception {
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

	/** What the stand-in holds, read as demo over its HTTP interface. */
	String standIn(String path) throws Exception {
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
