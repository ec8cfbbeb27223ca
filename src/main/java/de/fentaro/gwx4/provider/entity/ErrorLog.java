/*
 * Records exceptions as rows in an "error_log" table and reads a single row back by its row id.
 * insertException classifies the exception with getExceptionCode and stores that code together
 * with the full stack trace text, the time, the pid and the account id. It returns the new row id.
 * The three query entry points read the local table, using the last URI path segment as the row
 * id; none of them makes a network request.
 */
package de.fentaro.gwx4.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.exceptions.LowServerVersionException;
import de.fentaro.gwx4.provider.exceptions.LowerThanMinSupportedServerVersionException;
import de.fentaro.gwx4.provider.exceptions.ServerException;
import de.fentaro.gwx4.util.FileLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.ConnectTimeoutException;

public class ErrorLog extends ProviderEntity {

	private static FileLogger.Logger logger = FileLogger.getLogger(ErrorLog.class.getSimpleName());

	// Table Property Defines
	public static final Field CODE = new Field("CODE", "TEXT");
	public static final Field EXCEPTION = new Field("EXCEPTION", "TEXT");
	public static final Field PID = new Field("PID", "INTEGER");
	public static final Field CREATED_AT = new Field("CREATED_AT", "DATEINT");

	public ErrorLog() {
		super("error_log",
					false,
					new Field[] { DELETE_MARK, ACCOUNT_ID, CODE, EXCEPTION, PID, CREATED_AT },
					new Set[] {
										newSet(new Field[0])
					});
	}

	@Override
	public Cursor queryCache(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		logger.w("queryCache()");

		// the last path segment holds the row id of the error
		String error_id_string = uri.getLastPathSegment();
		// Parsing as long keeps the where clause numeric; a non-numeric segment throws
		// NumberFormatException. The caller's selection, arguments and sort order are ignored.
		long error_id = Long.parseLong(error_id_string);

		SQLiteDatabase db = getDBHelper(context).getWritableDatabase();

		cursor = db.query(	getTableName(),
											projection,
											"_id=" + error_id,
											null,
											null,
											null,
											null);
		return cursor;
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
	}
	
	public static String getExceptionCode(Exception e) {
		// Checks run top to bottom and the first match wins. ConnectException is a
		// SocketException, so it is tested first and yields "connect" rather than "url-format".
		// SSLPeerUnverifiedException is an SSLException, and both give "ssl-peer-unverified". Any
		// other type, and null, yields "unknown".
		String code = "unknown";
		if (e instanceof ServerException) {
			ServerException se = (ServerException) e;
			code = se.getErrorCode();
		} else if (e instanceof LowServerVersionException) {
			code = "low-server-version";
		} else if (e instanceof LowerThanMinSupportedServerVersionException) {
			code = "lowe-than-min-supported-server-version";
		} else if (e instanceof UnknownHostException) {
			code = "unknown-host";
		} else if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
			code = "timeout";
		} else if (e instanceof ConnectException) {
			code = "connect";
		} else if (e instanceof SSLPeerUnverifiedException || e instanceof SSLException) {
			code = "ssl-peer-unverified";
		} else if (e instanceof SocketException || e instanceof IllegalArgumentException || e instanceof MalformedURLException || e instanceof URISyntaxException) {
			code = "url-format";
		}
		return code;
	}

	public long insertException(Context context, Exception e) {
		SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(CODE.name, getExceptionCode(e));
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Printing into a StringWriter stores the whole trace, causes included, as one text value.
		e.printStackTrace(pw);
		values.put(EXCEPTION.name, sw.toString());

		// Wall-clock milliseconds since the epoch, as returned by System.currentTimeMillis.
		values.put(CREATED_AT.name, System.currentTimeMillis());
		values.put(PID.name, pid);
		
		values.put(ACCOUNT_ID.name, getAccountId());

		// Returns the new row id, or -1 if the insert fails; a row id is the number queryCache
		// reads from the last URI segment.
		return db.insert(getTableName(), null, values);
	}
}
