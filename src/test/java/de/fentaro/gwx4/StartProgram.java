package de.fentaro.gwx4;

import java.io.File;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import de.fentaro.gwx4.activity.Login;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.support.Host;
import stubs.StandInServer;

/**
 * The program's start under its host, Robolectric: starts the stand-in CRM server on 127.0.0.1 and opens the
 * launcher activity Login on a tablet screen (-Dgw.qualifiers, default w1280dp-h800dp-land; e.g. w320dp-h470dp for a
 * phone). Given -Dgw.user and -Dgw.password it fills the login form (server -Dgw.server, default
 * 127.0.0.1, and the stand-in's port) and presses login; the program then opens its browser. The screen is
 * written to -Dgw.png (default target/screen.png) and its visible texts are printed. Run it with the command in
 * the README; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

	@Test
	public void start() throws Exception {
		RuntimeEnvironment.setQualifiers(System.getProperty("gw.qualifiers", "w1280dp-h800dp-land"));
		StandInServer server = Host.startServer(Integer.getInteger("gw.stubPort", 0));
		System.out.println("Stand-in CRM server on 127.0.0.1:" + server.getPort());
		try {
			Login login = Host.openLogin().get();
			Activity shown = login;
			String user = System.getProperty("gw.user");
			if (user != null) {
				Host.pressLogin(login, System.getProperty("gw.server", "127.0.0.1"), "" + server.getPort(), user,
						System.getProperty("gw.password", ""));
				ActivityController<XRMBrowser> browser = Host.openStarted(login, XRMBrowser.class, 30000);
				if (browser != null) {
					shown = browser.get();
					Host.idleUntil(() -> false, 3000);
				}
			}
			File png = new File(System.getProperty("gw.png", "target/screen.png"));
			Host.writePng(shown, png);
			System.out.println("Screen: " + shown.getClass().getSimpleName() + ", written to " + png);
			for (String text : Host.onScreenTexts(shown.getWindow().getDecorView())) {
				System.out.println("  " + text);
			}
		} finally {
			server.stop();
		}
	}
}
