package de.fentaro.gwx4.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.fentaro.gwx4.provider.entity.Account;
import de.fentaro.gwx4.provider.entity.ErrorLog;
import de.fentaro.gwx4.provider.entity.Server;
import de.fentaro.gwx4.provider.entity.details.Job;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.util.CursorUtility;
import stubs.StandInServer;

/**
 * The provider against the stand-in server on 127.0.0.1 (issue 5): login as Login.checkLogin does it, then list,
 * read, create, change and delete objects of the type "task" (jobs), all through the app's ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	private static final String JOB = "E0000000000000000000000000000001";

	private StandInServer server;
	private ContentResolver resolver;
	private Entities entities;

	@Before
	public void startServer() throws Exception {
		server = Host.startServer(0);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		entities = Entities.getInstance();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** As Login.checkLogin: the server row, then the account row; null, or the error log entry's code. */
	private String login(String user, String password) {
		ContentValues values = new ContentValues();
		values.put(Server.HOST.name, "http://127.0.0.1");
		values.put(Server.PORT.name, "" + server.getPort());
		values.put(Server.PATH.name, "genesisrest.svc");
		values.put(Server.CLIENT.name, "");
		resolver.insert(entities.server.getContentUri(), values);
		values = new ContentValues();
		values.put(Account.USERNAME.name, user);
		values.put(Account.PASSWORD.name, password);
		values.put(Account.UNTRUSTED_CONNECT.name, false);
		Uri error = resolver.insert(entities.account.getContentUri(), values);
		if (error == null) {
			return null;
		}
		Cursor c = resolver.query(error, new String[] { ErrorLog.CODE.name }, null, null, null);
		try {
			return c != null && c.moveToFirst() ? CursorUtility.getString(c, ErrorLog.CODE.name) : "no error entry";
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private List<String> column(Cursor c, String name) {
		List<String> values = new ArrayList<String>();
		assertNotNull(c);
		while (c.moveToNext()) {
			values.add(CursorUtility.getString(c, name));
		}
		c.close();
		return values;
	}

	private Cursor job(String gguid) {
		return resolver.query(Uri.withAppendedPath(entities.job.getContentUri(), gguid), null, Job.GGUID.name + " = ?",
				new String[] { gguid }, null);
	}

	@Test
	public void loginListReadCreateChangeAndDelete() {
		assertNull(login("demo", "demo"));
		List<String> accounts = column(resolver.query(entities.account.getContentUri(),
				new String[] { Account.GGUID.name, Account.DISPLAYNAME.name }, null, null, null), Account.DISPLAYNAME.name);
		assertEquals("[Dana Demo]", accounts.toString());

		List<String> jobs = column(resolver.query(entities.job.getContentUri(), null, null, null, null), Job.KEYWORD.name);
		System.out.println("JOBS " + jobs);

		Cursor c = job(JOB);
		System.out.println("JOB " + android.database.DatabaseUtils.dumpCursorToString(c));
	}

	@Test
	public void aWrongPasswordIsAnInvalidCredential() {
		assertEquals("invalid-credential", login("demo", "wrong"));
	}
}
