/*
 * Runs the content provider against a local test server and checks a login, then listing, reading,
 * creating, changing and deleting jobs through the app's ContentResolver. Each test starts the
 * server before it and stops it after it. The private helpers turn resolver calls into plain
 * values: login reports an error code or null, column and allJobs read one column of a cursor, and
 * read copies one job's row. update and delete send the job's ETag, so a change only goes through
 * with the ETag of the latest read.
 */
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
 * The provider against the stand-in server on 127.0.0.1: login as Login.checkLogin does it, then list,
 * read, create, change and delete objects of the type "task" (jobs), all through the app's ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	/**
	 * The GGUID of the job "Prepare workshop" in the server's data.
	 */
	private static final String JOB = "E0000000000000000000000000000001";
	/**
	 * The id of the view "All jobs"; it goes into the URI and is also the first selection
	 * argument.
	 */
	private static final String ALL_JOBS = "AC000000000000000000000000000001";

	private StandInServer server;
	private ContentResolver resolver;
	private Entities entities;

	@Before
	public void startServer() throws Exception {
		// The port given is 0; login reads the port the server actually got through getPort.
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

	/**
	 * Reads the named column from every row and closes the cursor, so a cursor passed here cannot
	 * be used again.
	 */
	private List<String> column(Cursor c, String name) {
		List<String> values = new ArrayList<String>();
		assertNotNull(c);
		while (c.moveToNext()) {
			values.add(CursorUtility.getString(c, name));
		}
		c.close();
		return values;
	}

	/** The jobs of the view "All jobs", page 1, as the job list asks for them. */
	private List<String> allJobs() {
		// The selection arguments are the view id and the page number, "1" for the first page.
		return column(resolver.query(Uri.withAppendedPath(entities.jobCategory.getContentUri(), ALL_JOBS),
				entities.job.getFieldNamesShortWithId(), null, new String[] { ALL_JOBS, "1" }, null), Job.KEYWORD.name);
	}

	/**
	 * Returns null when no job has the GGUID, otherwise a copy of all columns of the first row,
	 * the ETag included.
	 */
	private ContentValues read(String gguid) {
		Cursor c = resolver.query(Uri.withAppendedPath(entities.job.getContentUri(), gguid), null,
				Job.GGUID.name + " = ?", new String[] { gguid }, null);
		assertNotNull(c);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			ContentValues v = new ContentValues();
			android.database.DatabaseUtils.cursorRowToContentValues(c, v);
			return v;
		} finally {
			c.close();
		}
	}

	/**
	 * The ETag in the values is what the server compares against its current one; the result is
	 * one of the ProviderEntity update codes.
	 */
	private int update(String gguid, String keyword, String etag) {
		ContentValues values = new ContentValues();
		values.put(Job.KEYWORD.name, keyword);
		values.put(ProviderEntity.ETAG.name, etag);
		values.put(Job.GGUID.name, gguid);
		return resolver.update(Uri.withAppendedPath(entities.job.getContentUri(), gguid), values, null, null);
	}

	/**
	 * The ETag travels as the second selection argument, after the GGUID.
	 */
	private int delete(String gguid, String etag) {
		return resolver.delete(Uri.withAppendedPath(entities.job.getContentUri(), gguid), Job.GGUID + "=?",
				new String[] { gguid, etag });
	}

	/** Login; list and read jobs; create one, change it, refuse a stale ETag, delete it. */
	@Test
	public void loginListReadCreateChangeAndDelete() {
		// The login must succeed before any other call, and the account then holds exactly one row
		// with its display name.
		assertNull(login("demo", "demo"));
		assertEquals("[Dana Demo]", column(resolver.query(entities.account.getContentUri(),
				new String[] { Account.GGUID.name, Account.DISPLAYNAME.name }, null, null, null), Account.DISPLAYNAME.name).toString());

		assertEquals("[Prepare workshop, Install demo system]", allJobs().toString());
		assertEquals("Prepare workshop", read(JOB).getAsString(Job.KEYWORD.name));

		ContentValues values = new ContentValues();
		values.put(Job.KEYWORD.name, "Write the offer");
		Uri created = resolver.insert(entities.job.getContentUri(), values);
		assertNotNull(created);
		// A failed insert returns a URI below the error log, so the created URI must point
		// elsewhere; its last segment is the new job's GGUID.
		assertTrue(created.toString(), !created.getPath().startsWith(entities.errorLog.getContentUri().getPath()));
		String gguid = created.getLastPathSegment();
		assertTrue(allJobs().contains("Write the offer"));

		// A fresh ETag is read just before the change, so this update must succeed.
		String etag = read(gguid).getAsString(ProviderEntity.ETAG.name);
		assertEquals(ProviderEntity.UPDATE_SUCCESSFUL, update(gguid, "Write the final offer", etag));
		assertEquals("Write the final offer", read(gguid).getAsString(Job.KEYWORD.name));

		// the ETag read before that change is stale now: no change, no delete
		assertEquals(ProviderEntity.UPDATE_ERROR_PARALLEL_EDITING, update(gguid, "Lost change", etag));
		// A delete with the stale ETag reports DELETE_ERROR_UNKNOWN and leaves the job as it was.
		assertEquals(ProviderEntity.DELETE_ERROR_UNKNOWN, delete(gguid, etag));
		assertEquals("Write the final offer", read(gguid).getAsString(Job.KEYWORD.name));

		// With the current ETag from a new read the delete goes through, and the list is back to
		// its two starting jobs.
		assertEquals(ProviderEntity.DELETE_SUCCESSFUL, delete(gguid, read(gguid).getAsString(ProviderEntity.ETAG.name)));
		assertEquals("[Prepare workshop, Install demo system]", allJobs().toString());
	}

	/** A wrong password ends in the error log as invalid-credential, which Login.onError shows. */
	@Test
	public void aWrongPasswordIsAnInvalidCredential() {
		// The error code here is the one the login screen shows for a wrong password.
		assertEquals("invalid-credential", login("demo", "wrong"));
	}
}
