/*
 * Logs a user into the selected server and keeps one cached account row per server and username,
 * stored in the "account" table. insertNet runs the login first, then copies the session's GGUID,
 * display name and description into the values, inserts the row or updates it if that key already
 * exists, and reads back its _id to store as the current account id. It returns null on success;
 * on any exception it records the error through the error log entity and returns that entry's URI
 * instead. queryListNet reads the cached rows that match the current server and the session's
 * GGUID.
 */
package de.fentaro.gwx4.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

public class Account extends ProviderEntity {

    private static FileLogger.Logger logger = FileLogger.getLogger(Account.class.getSimpleName());

    public static final Field USERNAME = new Field("USERNAME", "TEXT");
    public static final Field PASSWORD = new Field("PASSWORD", "TEXT");
    public static final Field GGUID = new Field("GGUID", "TEXT");
    public static final Field DISPLAYNAME = new Field("DISPLAYNAME", "TEXT");
    public static final Field DESCRIPTION = new Field("DESCRIPTION", "TEXT");
    public static final Field AUTOLOGIN = new Field("AUTOLOGIN", "TEXT");
    public static final Field UNTRUSTED_CONNECT = new Field("UNTRUSTED_CONNECT", "TEXT");

    public Account() {
        // Declares SERVER_ID plus USERNAME as this table's only key set; PASSWORD is not a column
        // here.
        super(
                "account",
                false,
                new Field[] {
                        DELETE_MARK,
                        SERVER_ID,
                        USERNAME,
                        GGUID,
                        DISPLAYNAME,
                        DESCRIPTION,
                        UNTRUSTED_CONNECT
                },
                new Set[] {
                        newSet(new Field[] {SERVER_ID, USERNAME})
                }
        );
    }

    @Override
    public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logger.w("queryNet() - Not implemented yet!");
        return null;
    }

    @Override
    public Uri insertNet(Context context, Uri uri, ContentValues values) {
        logger.d("insertCache()");
        String username = values.getAsString(USERNAME.name);
        String password = values.getAsString(PASSWORD.name);
        // UNTRUSTED_CONNECT must be present: unboxing a missing Boolean throws before the try
        // block, so that failure propagates instead of reaching the error log.
        boolean connectToUntrustedServer = values.getAsBoolean(UNTRUSTED_CONNECT.name);
        Uri errorLogUri = null;
        try {
            logger.v("LoginTask -  login()");
            // Any exception from login skips all database work and goes straight to the error-log
            // path below.
            login(username, password, connectToUntrustedServer);
            logger.v("LoginTask -  login() DONE");
            SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
            int server_id = getServerId();
            // A server id of -1 means no server is selected; throwing here routes the case through
            // the same error-log handling as a login failure.
            if(server_id==-1) {
                throw new Exception("Select server first!");
            }
            // The password is removed so it is never written to the table.
            values.remove(PASSWORD.name);
            values.put(GGUID.name, getSessionGGUIDAsText());
            values.put(DISPLAYNAME.name, getSessionDisplayName());
            values.put(DESCRIPTION.name, getSessionDescription());
            values.put(SERVER_ID.name, server_id);
            // The condition is built from the key fields while they are still in values, so it
            // still finds the row after removeFromValues drops them for the update.
            String condition = parseCondition(getKey(), values);
            logger.v("LoginTask -  try()");
            try {
                logger.v("LoginTask -  db.insertOrThrow()");
                db.insertOrThrow(getTableName(), null, values);
                logger.v("LoginTask -  db.insertOrThrow() DONE");
            } catch (SQLiteConstraintException e) {
                logger.v("LoginTask -  db.update()");
                // A constraint conflict means a row with this server and username exists; dropping
                // the key columns makes the update change only the session data.
                removeFromValues(getKey(), values);
                db.update(getTableName(), values, condition, null);
                logger.v("LoginTask -  db.update() DONE");
            }
            logger.v("LoginTask -  try() DONE");

            // The _id is read back with the same condition, so both the insert and the update path
            // yield the row id; it stays -1 if no row matches.
            Cursor c = db.query(getTableName(), new String[]{"_id"}, condition, null, null, null, null);
            int account_id = -1;
            if(c!=null && c.moveToFirst()) {
                account_id = CursorUtility.getInt(c, "_id");
            }
            if(c!=null) {
                c.close();
            }
            // The stored id is what other entities read through getAccountId, for example
            // AdditionalFields in its ACCOUNT_ID filter.
            setAccountId(account_id);

            // return null for success!!!
        }
        catch(final Exception e) {
            logger.e("", e);
            long errorId = getEntities().errorLog.insertException(context, e);
            logger.e("ERROR ID: " + errorId);
            // The new error id is appended to the error log's content URI, so an id of 42 yields
            // that URI followed by "/42".
            errorLogUri = Uri.withAppendedPath(getEntities().errorLog.getContentUri(), Long.valueOf(errorId).toString());
            // This read-back only logs the stored error code; the returned value is errorLogUri
            // either way.
            Cursor c = context.getContentResolver().query(errorLogUri, new String[] {ErrorLog.CODE.name}, null, null, null);
            if(c!=null && c.getCount()>0) {
                c.moveToFirst();
                String errorCodeString = CursorUtility.getString(c, ErrorLog.CODE.name);
                Log.d("LOGIN", "ERROR CODE: " + errorCodeString);
            }
            if(c!=null) {
                c.close();
            }
        }
        return errorLogUri;
    }

    @Override
    public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logger.d("queryCache()");
        SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
        Gguid gguid = getSessionGGUID();
        int server_id = getServerId();
        // The server id is concatenated into the SQL, while the GGUID text is bound as a query
        // argument.
        return db.query(getTableName(), projection, SERVER_ID +" = "+ server_id +" AND "+ GGUID.name +" = ?", new String[] {String.valueOf(gguid.idAsText)}, null, null, sortOrder);
    }

}
