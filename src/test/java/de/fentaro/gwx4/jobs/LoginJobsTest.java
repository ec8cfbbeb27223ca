package de.fentaro.gwx4.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import de.fentaro.gwx4.Preferences;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.activity.Login;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.controller.NavigationController;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CockpitPagerFragment;
import de.fentaro.gwx4.fragment.DashboardFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.SettingsFragment;
import de.fentaro.gwx4.provider.Entities;
import de.fentaro.gwx4.provider.entity.Server;
import de.fentaro.gwx4.support.Host;
import roboguice.RoboGuice;
import stubs.StandInServer;

/**
 * Configure the server, log in, log in automatically, log out, newer-app prompt. The tests start at
 * the Login screen themselves, as the error cases need a Login without a finished login.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	private StandInServer server;
	private ServerSocket silent;

	/**
	 * The host's part of a fresh start: the tests share one process, in which the animation library keeps its running
	 * animations (one left over would keep new ones from ever getting a frame) and Preferences its instance with the
	 * values of an earlier test.
	 */
	@Before
	public void freshProcess() {
		ValueAnimator.clearAllAnimations();
		Preferences.clearInstance();
	}

	@After
	public void stop() throws IOException {
		if (server != null) {
			server.stop();
		}
		if (silent != null) {
			silent.close();
		}
	}

	private static boolean await(Callable<Boolean> condition) {
		return Host.idleUntil(condition, 20000);
	}

	private static String text(Login login, int id) {
		return ((TextView) login.findViewById(id)).getText().toString();
	}

	private static void type(Login login, int id, String text) {
		((TextView) login.findViewById(id)).setText(text);
	}

	/** The dialog that the activity shows under the tag "alertDialog", or null. */
	private static View dialog(android.support.v4.app.FragmentActivity activity) {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
		if (!(f instanceof DialogFragment) || ((DialogFragment) f).getDialog() == null || !((DialogFragment) f).getDialog().isShowing()) {
			return null;
		}
		return ((DialogFragment) f).getDialog().getWindow().getDecorView();
	}

	private static List<String> dialogTexts(android.support.v4.app.FragmentActivity activity) {
		return Host.visibleTexts(dialog(activity));
	}

	/** A free port of 127.0.0.1 on which nothing listens. */
	private static int closedPort() throws IOException {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** The browser finished: the system hands its result to the Login that started it and then destroys it. */
	private static void returnToLogin(Login login, ActivityController<XRMBrowser> browser) {
		assertTrue(browser.get().isFinishing());
		int resultCode = shadowOf(browser.get()).getResultCode();
		ReflectionHelpers.callInstanceMethod(login, "onActivityResult", ClassParameter.from(int.class, 1),
				ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, null));
		browser.pause().stop().destroy();
		Host.idleUntil(() -> false, 500);
	}

	private static TabController tab() {
		return XRMApplication.getAppInjector().getInstance(NavigationController.class).getActiveTabController();
	}

	private static FragmentBase topPanel() {
		return tab().getTopLayer().getLeftPanel();
	}

	private static boolean showsDashboard() {
		return topPanel() instanceof DashboardFragment && topPanel().getView() != null;
	}

	@Test
	public void j1_serverFormIsUsedForTheLoginAndKeptForTheNextStart() throws Exception {
		server = Host.startServer(0);
		final Login login = Host.openLogin().get();
		// the form slides in when the window gets the focus; a person waits for it
		Host.idleUntil(() -> false, 1500);
		assertEquals(View.GONE, login.findViewById(R.id.pref_ll).getVisibility());
		login.findViewById(R.id.pref_btn).performClick();
		assertTrue(await(() -> login.findViewById(R.id.pref_ll).getVisibility() == View.VISIBLE
				&& login.findViewById(R.id.login_ll).getVisibility() == View.GONE && login.findViewById(R.id.server_tv).isEnabled()));
		assertEquals(View.VISIBLE, login.findViewById(R.id.mandant2).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.path_tv).getVisibility());

		// ticking SSL sets its default port, unticking the plain one
		CheckBox ssl = (CheckBox) login.findViewById(R.id.ssl_cb);
		ssl.performClick();
		assertEquals("443", text(login, R.id.port_tv));
		ssl.performClick();
		assertEquals("80", text(login, R.id.port_tv));

		// the host is cleaned of scheme and slashes before the login uses it
		type(login, R.id.server_tv, "http://127.0.0.1/");
		type(login, R.id.port_tv, "" + server.getPort());
		type(login, R.id.mandant2, "Main");
		login.findViewById(R.id.prefOk_btn).performClick();
		assertTrue(await(() -> login.findViewById(R.id.login_ll).getVisibility() == View.VISIBLE && login.findViewById(R.id.login_btn).isEnabled()));
		type(login, R.id.username_tv, "demo");
		type(login, R.id.password_tv, "demo");
		login.findViewById(R.id.login_btn).performClick();
		ActivityController<XRMBrowser> browser = Host.openStarted(login, XRMBrowser.class, 30000);
		assertNotNull("the login opens the browser", browser);

		// the next start shows the values of the last login
		Login next = Host.openLogin().get();
		assertEquals("http://127.0.0.1/", text(next, R.id.server_tv));
		assertEquals("" + server.getPort(), text(next, R.id.port_tv));
		assertEquals("Main", text(next, R.id.mandant2));
		assertEquals("demo", text(next, R.id.username_tv));
		assertFalse(((CheckBox) next.findViewById(R.id.ssl_cb)).isChecked());
	}

	@Test
	public void j1_portOutsideTheRangeWalksTheDefaultPorts() throws Exception {
		final Login login = Host.openLogin().get();
		Host.pressLogin(login, "127.0.0.1", "70000", "demo", "demo");
		assertTrue(await(() -> dialog(login) != null));
		assertTrue(dialogTexts(login).toString(), dialogTexts(login).contains("Login failed"));
		assertEquals("the entered port is put back", "70000", text(login, R.id.port_tv));
		assertTrue(login.findViewById(R.id.login_btn).isEnabled());
		// the last server the login tried was 127.0.0.1 on the last port of the default list (80, 8080, 81, 82)
		Entities entities = RoboGuice.getInjector(login).getInstance(Entities.class);
		Cursor c = entities.server.getDBHelper(login).getReadableDatabase().query(entities.server.getTableName(),
				new String[] { Server.HOST.name, Server.PORT.name }, null, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("http://127.0.0.1", c.getString(0));
		assertEquals(82, c.getInt(1));
		c.close();
	}

	@Test
	public void j2_wrongPasswordOrUnreachableServerFailAndTheRightPasswordLogsIn() throws Exception {
		server = Host.startServer(0);
		final Login login = Host.openLogin().get();

		// a closed port on 127.0.0.1: the login fails after trying the default ports too
		Host.pressLogin(login, "127.0.0.1", "" + closedPort(), "demo", "demo");
		assertTrue(await(() -> dialog(login) != null));
		assertTrue(dialogTexts(login).toString(), dialogTexts(login).contains("Login failed"));
		assertTrue(dialogTexts(login).toString(), dialogTexts(login).contains("The login failed."));
		assertNull(shadowOf(login).getNextStartedActivity());
		dialog(login).findViewById(R.id.btnLeft).performClick();
		Host.idleUntil(() -> false, 300);

		Host.pressLogin(login, "127.0.0.1", "" + server.getPort(), "demo", "wrong");
		assertTrue(await(() -> dialog(login) != null && dialogTexts(login).toString().contains("password is wrong")));
		assertTrue(dialogTexts(login).toString(), dialogTexts(login).contains("The login failed.\nThe user name or the password is wrong."));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(login.findViewById(R.id.login_btn).isEnabled());

		// the person corrects the password: the dashboard opens with the start app
		Host.pressLogin(login, "127.0.0.1", "" + server.getPort(), "demo", "demo");
		ActivityController<XRMBrowser> browser = Host.openStarted(login, XRMBrowser.class, 30000);
		assertNotNull(browser);
		assertTrue(await(() -> topPanel() instanceof CockpitPagerFragment));
		assertEquals("Dana Demo", XRMApplication.getAppUserProfile().getDisplayName());
		assertNull("no newer-app prompt for a 14.x server", dialog(browser.get()));
	}

	@Test
	public void j2_connectingDespiteAnUnverifiedCertificateNeverLogsInOverPlainHttp() throws Exception {
		// a server that answers the TLS greeting in plain text; it counts the requests that come unencrypted
		silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		final AtomicInteger plain = new AtomicInteger();
		new Thread(() -> {
			try {
				while (true) {
					try (Socket s = silent.accept()) {
						if (s.getInputStream().read() != 0x16) {
							plain.incrementAndGet();
						}
						s.getInputStream().read(new byte[4096]);
						s.getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes());
						s.shutdownOutput();
					}
				}
			} catch (IOException closed) {
			}
		}).start();
		final Login login = Host.openLogin().get();
		((CheckBox) login.findViewById(R.id.ssl_cb)).setChecked(true);
		Host.pressLogin(login, "127.0.0.1", "" + silent.getLocalPort(), "demo", "demo");
		final String title = login.getString(R.string.error_xrm_failure_reason_ssl_peer_unverified_title);
		assertTrue(await(() -> dialog(login) != null && dialogTexts(login).contains(title)));
		final Fragment asked = login.getSupportFragmentManager().findFragmentByTag("alertDialog");
		dialog(login).findViewById(R.id.btnLeft).performClick();
		// "Connect" accepts the certificate; the login fails again over https and is not sent unencrypted
		assertTrue(await(() -> login.getSupportFragmentManager().findFragmentByTag("alertDialog") != asked && dialog(login) != null));
		assertEquals(0, plain.get());
	}

	@Test
	public void j2_cancelStopsASlowLogin() throws Exception {
		// a server that takes the connection and never answers
		silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		final Login login = Host.openLogin().get();
		Host.pressLogin(login, "127.0.0.1", "" + silent.getLocalPort(), "demo", "demo");
		Host.idleUntil(() -> false, 300);
		assertFalse(login.findViewById(R.id.login_btn).isEnabled());
		assertEquals(View.GONE, login.findViewById(R.id.cancel_btn).getVisibility());

		// after 15 s the notice and the cancel button appear
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertTrue(await(() -> login.findViewById(R.id.cancel_btn).getVisibility() == View.VISIBLE));
		assertEquals("Connecting takes longer than usual. Please wait or cancel.", text(login, R.id.info_tv));

		login.findViewById(R.id.cancel_btn).performClick();
		assertTrue(await(() -> login.findViewById(R.id.cancel_btn).getVisibility() == View.GONE
				&& login.findViewById(R.id.login_btn).isEnabled()));
		assertEquals("" + silent.getLocalPort(), text(login, R.id.port_tv));
		assertTrue(login.findViewById(R.id.username_tv).isEnabled());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** Logs in from the given Login screen and waits for the dashboard layer under the start app. */
	private ActivityController<XRMBrowser> logIn(Login login) {
		Host.pressLogin(login, "127.0.0.1", "" + server.getPort(), "demo", "demo");
		ActivityController<XRMBrowser> browser = Host.openStarted(login, XRMBrowser.class, 30000);
		assertNotNull("the login opens the browser", browser);
		assertTrue(await(() -> topPanel() instanceof CockpitPagerFragment));
		return browser;
	}

	/** Back from the start app to the phone dashboard. */
	private static void backToDashboard(XRMBrowser browser) {
		browser.onBackPressed();
		assertTrue(await(LoginJobsTest::showsDashboard));
	}

	private static void tapApp(String name) {
		GridView grid = (GridView) topPanel().getView().findViewById(R.id.dashboard_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			if (Host.visibleTexts(item).contains(name)) {
				grid.performItemClick(item, i, grid.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no app " + name);
	}

	@Test
	public void j3_autoLoginSwitchedOnInSettingsLogsInAtTheNextStart() throws Exception {
		server = Host.startServer(0);
		Login login = Host.openLogin().get();
		ActivityController<XRMBrowser> browser = logIn(login);
		backToDashboard(browser.get());
		tapApp("Settings");
		assertTrue(await(() -> topPanel() instanceof SettingsFragment && topPanel().getView() != null));
		CheckBox autoLogin = (CheckBox) topPanel().getView().findViewById(R.id.setting_auto_login);
		assertFalse(autoLogin.isChecked());
		autoLogin.performClick();
		backToDashboard(browser.get());

		// Back at the root with auto login ends the app without asking
		browser.get().onBackPressed();
		assertNull(dialog(browser.get()));
		returnToLogin(login, browser);
		assertTrue(login.isFinishing());

		// the next start logs in with the stored values, without a press on login
		ActivityController<Login> start = Host.openLogin();
		start.windowFocusChanged(true);
		ActivityController<XRMBrowser> again = Host.openStarted(start.get(), XRMBrowser.class, 30000);
		assertNotNull("the start logs in by itself", again);
		assertEquals("demo", text(start.get(), R.id.password_tv));
		assertTrue(await(() -> topPanel() instanceof CockpitPagerFragment));
	}

	@Test
	public void j4_timeChangeAndLogoutLeadBackToTheLoginForm() throws Exception {
		server = Host.startServer(0);
		final Login login = Host.openLogin().get();
		ActivityController<XRMBrowser> browser = logIn(login);

		// a change of the time zone logs out; the form keeps the password
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		assertTrue(await(() -> browser.get().isFinishing()));
		returnToLogin(login, browser);
		assertFalse(login.isFinishing());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_ll).getVisibility());
		assertEquals("demo", text(login, R.id.password_tv));

		// the dashboard's Log out button ends the session and clears the password
		ActivityController<XRMBrowser> second = logIn(login);
		backToDashboard(second.get());
		Button logout = (Button) topPanel().getView().findViewById(R.id.right_button);
		assertEquals("Log out", logout.getText().toString());
		logout.performClick();
		assertTrue(await(() -> second.get().isFinishing()));
		returnToLogin(login, second);
		assertFalse(login.isFinishing());
		assertEquals("", text(login, R.id.password_tv));
		assertEquals("demo", text(login, R.id.username_tv));

		// Back at the root asks first; yes logs out
		Host.pressLogin(login, "127.0.0.1", "" + server.getPort(), "demo", "demo");
		ActivityController<XRMBrowser> third = Host.openStarted(login, XRMBrowser.class, 30000);
		assertTrue(await(() -> topPanel() instanceof CockpitPagerFragment));
		backToDashboard(third.get());
		third.get().onBackPressed();
		assertTrue(await(() -> dialog(third.get()) != null));
		assertTrue(dialogTexts(third.get()).contains("Are you sure?"));
		dialog(third.get()).findViewById(R.id.btnLeft).performClick();
		assertTrue(await(() -> third.get().isFinishing()));
		returnToLogin(login, third);
		assertEquals("", text(login, R.id.password_tv));
	}

	@Test
	public void j5_newerServerOffersTheNewerAppAndAnOldOneTheMatchingApp() throws Exception {
		// a 13.x server: the login offers the app for that server instead
		server = StandInServer.start(new java.io.File(Host.DATA), 0, "13.1.0.1");
		final Login login = Host.openLogin().get();
		Host.pressLogin(login, "127.0.0.1", "" + server.getPort(), "demo", "demo");
		assertTrue(await(() -> dialog(login) != null));
		assertTrue(dialogTexts(login).toString(), dialogTexts(login).toString().contains("For server version 13.1.0.1 there is another app"));
		assertNull(shadowOf(login).getNextStartedActivity());
		dialog(login).findViewById(R.id.btnRight).performClick();
		Host.idleUntil(() -> false, 300);

		// a 15.x server: the browser offers the newer app; without a store app "no market" is shown
		server.setServerVersion("15.0.0.1");
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ActivityController<XRMBrowser> browser = logIn(login);
		assertTrue(await(() -> dialog(browser.get()) != null));
		assertTrue(dialogTexts(browser.get()).toString(), dialogTexts(browser.get()).contains("For server version x5 there is another app in the app store.\n\nDo you want to download it?"));
		CheckBox dontAsk = (CheckBox) dialog(browser.get()).findViewById(R.id.chkBoxDontShowAgain);
		assertEquals("Don't ask again", dontAsk.getText().toString());
		dontAsk.performClick();
		dialog(browser.get()).findViewById(R.id.btnLeft).performClick();
		assertTrue(await(() -> dialog(browser.get()) != null && dialogTexts(browser.get()).contains("No app store is installed on this device.")));

		// "don't ask again" holds for the next login
		browser.get().logout();
		returnToLogin(login, browser);
		ActivityController<XRMBrowser> second = logIn(login);
		Host.idleUntil(() -> false, 500);
		assertNull(dialog(second.get()));
	}
}
