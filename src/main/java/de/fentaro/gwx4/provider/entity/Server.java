/*
 * Stores server connection entries (host, port, path, client), keyed by host and client. insertNet
 * writes the entry or updates the existing one for the same key, then looks up its row _id. It
 * hands the connection details together with that id to setServer, so the provider works against
 * this server from then on.
 */
package de.fentaro.gwx4.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

public class Server extends ProviderEntity {

	public static final int DEFAULT_PORT = -1;

	private static FileLogger.Logger logger = FileLogger.getLogger(Server.class.getSimpleName());
	
	public static final Field HOST = new Field("HOST", "TEXT");
	public static final Field PORT = new Field("PORT", "INTEGER");
	public static final Field CLIENT = new Field("CLIENT", "TEXT");
	public static final Field PATH = new Field("PATH", "TEXT");
	public static final Field SSL = new Field("SSL", "TEXT");

	public Server() {
		super("server", false, new Field[] { DELETE_MARK, HOST, PORT, PATH, CLIENT }, new Set[] { newSet(new Field[] { HOST, CLIENT }) });
	}

	@SuppressWarnings("unchecked")
	@Override
	public Uri insertNet(Context context, Uri uri, ContentValues values) {
		logger.d("insertCache");
		String host = values.getAsString(HOST.name);
		// If PORT is missing, getAsInteger yields null and unboxing throws. The empty catch then
		// leaves DEFAULT_PORT (-1).
		int port = DEFAULT_PORT;
		try {
			port = values.getAsInteger(PORT.name);
		} catch (Exception e) {}
		String path = values.getAsString(PATH.name);
		String client = values.getAsString(CLIENT.name);
		
		SQLiteDatabase writableDatabase = getDBHelper(context).getWritableDatabase();
		
		// Built before the insert because removeFromValues later strips the key columns from
		// values.
		String condition = parseCondition(getKey(), values);
	
		// insert first, fall back to updating the row matching the key
		try {
			logger.d("INSERT");
			writableDatabase.insertOrThrow(getTableName(), null, values);
		} catch (SQLiteConstraintException e) {
			logger.d("UPDATE");
			logger.d("UPDATE COND: " + condition);
			// Only non-key columns are updated; the condition built earlier still locates the row
			// by host and client.
			removeFromValues(getKey(), values);
			writableDatabase.update(getTableName(), values, condition, null);
			logger.d("UPDATE 2");
		} 
		
		// The same key condition finds the row's _id whether it was just inserted or updated;
		// server_id stays -1 if nothing matches.
		Cursor c = writableDatabase.query(getTableName(), new String[] { "_id" }, condition, null, null, null, null);
		int server_id = -1;
        if (c != null && c.moveToFirst()) {
            server_id = CursorUtility.getInt(c, "_id");
        }
        if (c != null) {
            c.close();
        }
        // Uses the values read before the insert, so the key columns stripped from values are
        // still passed on.
        setServer(host, port, path, client, server_id);
		
		return null;
	}
	
	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		logger.w("queryNet() - Not implemented yet!");
		return null;
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		logger.w("queryListNet() - Not implemented yet!");
		return null;
	}

}
