package de.fentaro.gwx4.support;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.fentaro.gwx4.activity.XRMBrowser;
import stubs.StandInServer;

/**
 * Base of the job tests: starts the stand-in CRM server on a free port of 127.0.0.1, logs in from the Login
 * screen as the data file's user "demo" and keeps the browser that the login opened.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LoggedInTest {

	protected StandInServer server;
	protected ActivityController<XRMBrowser> browserController;
	protected XRMBrowser browser;

	@Before
	public void startServerAndLogIn() throws Exception {
		server = Host.startServer(0);
		browserController = Host.login(server, "demo", "demo");
		assertNotNull("the login opens the browser", browserController);
		browser = browserController.get();
		Host.idleUntil(() -> false, 500);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}
}
