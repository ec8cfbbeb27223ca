package de.fentaro.gwx4.support;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import com.nineoldandroids.animation.ValueAnimator;

import de.fentaro.gwx4.Preferences;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.activity.Login;
import de.fentaro.gwx4.activity.XRMBrowser;
import stubs.StandInServer;

/**
 * Does the host's part for the start example and the job tests: starts the stand-in server, opens the launcher
 * activity, fills and presses login, and opens the activity that the program asked to start.
 */
public class Host {

	public static final String DATA = "stubs/data/crm.json";

	public static StandInServer startServer(int port) throws IOException {
		return StandInServer.start(new File(System.getProperty("gw.data", DATA)), port);
	}

	/** The windows the host shows; it draws their frames while it runs the program. */
	private static final List<Activity> windows = new ArrayList<Activity>();
	private static Bitmap frame;

	/**
	 * Opens the launcher activity as in a new process: the app's settings singleton and the animation library's
	 * running animations start anew. The windows are in touch mode, as after a finger's first tap on a device, so
	 * lists hold no selected row.
	 */
	public static ActivityController<Login> openLogin() {
		windows.clear();
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		Preferences.clearInstance();
		ValueAnimator.clearAllAnimations();
		return show(Robolectric.buildActivity(Login.class).setup());
	}

	private static <T extends Activity> ActivityController<T> show(ActivityController<T> controller) {
		windows.add(controller.get());
		return controller;
	}

	/** Draws one frame of each shown window at the current frame time, as a device does; view animations advance only so. */
	public static void drawFrames() {
		if (frame == null) {
			frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		for (Activity activity : windows) {
			View root = activity.getWindow().getDecorView();
			Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
			if (attachInfo != null && !activity.isFinishing()) {
				ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
				root.draw(new Canvas(frame));
			}
		}
	}

	/** Fills the login form as a person would and presses login. */
	public static void pressLogin(Login login, String server, String port, String user, String password) {
		((TextView) login.findViewById(R.id.server_tv)).setText(server);
		((TextView) login.findViewById(R.id.port_tv)).setText(port);
		((TextView) login.findViewById(R.id.username_tv)).setText(user);
		((TextView) login.findViewById(R.id.password_tv)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
	}

	/** Runs the main looper until the condition holds; background threads (server calls) go on meanwhile. */
	public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				drawFrames();
				if (condition.call()) {
					return true;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return false;
	}

	/** Waits for the activity that the given one asked to start, and opens it as the system would. */
	public static <T extends Activity> ActivityController<T> openStarted(final Activity from, Class<T> type, long timeoutMs) {
		final Intent[] next = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		}, timeoutMs);
		if (next[0] == null) {
			return null;
		}
		return show(Robolectric.buildActivity(type, next[0]).setup());
	}

	/** Logs in with the given values and returns the browser that the login opened (null when it did not). */
	public static ActivityController<XRMBrowser> login(StandInServer server, String user, String password) {
		Login login = openLogin().get();
		pressLogin(login, "127.0.0.1", "" + server.getPort(), user, password);
		return openStarted(login, XRMBrowser.class, 30000);
	}

	/** The texts of the visible views, in layout order (including pages of a pager beside the shown one). */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts, false);
		return texts;
	}

	/** The texts a person sees on the screen, in layout order. */
	public static List<String> onScreenTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts, true);
		return texts;
	}

	private static void collect(View view, List<String> texts, boolean onScreen) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && (!onScreen || view.getGlobalVisibleRect(new Rect()))) {
			CharSequence t = ((TextView) view).getText();
			if (t != null && t.toString().trim().length() > 0) {
				texts.add(t.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) view;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), texts, onScreen);
			}
		}
	}

	private static void clearDisappearingViews(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) view;
			g.clearDisappearingChildren();
			for (int i = 0; i < g.getChildCount(); i++) {
				clearDisappearingViews(g.getChildAt(i));
			}
		}
	}

	/** Draws the window as a person would see it into a PNG file. */
	public static void writePng(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		// Robolectric runs view animations on its own and can leave a removed view behind that a device drops
		// when its animation ends.
		clearDisappearingViews(root);
		root.draw(new Canvas(bitmap));
		file.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
