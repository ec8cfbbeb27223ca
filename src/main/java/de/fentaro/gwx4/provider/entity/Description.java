/*
 * Fetches a data object description from the server for one URI and stores selected attributes of
 * it as a row in a local table declared with account id and data object fields. queryNet derives
 * the REST path from the URI and asks getDataObjectDescription for the JSON. It then writes one
 * row with db.replace and reads back from the table with the caller's selection narrowed to the
 * current account. List queries are not served.
 */
package de.fentaro.gwx4.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Description extends ProviderEntity {

	private static FileLogger.Logger logger = FileLogger.getLogger(Description.class.getSimpleName());

	// Table Property Defines
	public static final Field DATA_OBJECT = new Field("DATA_OBJECT", "TEXT");
	public static final Field USER_SENSITIVE = new Field("isUserSensitive", "TEXT");
	public static final Field OBJECT_TYPE_PERMISSION = new Field("dataObjectTypePermission", "INTEGER");

	public Description() {
		super("description",
					false,
					new Field[] { DELETE_MARK, ACCOUNT_ID, DATA_OBJECT, USER_SENSITIVE, OBJECT_TYPE_PERMISSION },
					new Set[] {
										newSet(new Field[] {
																	ACCOUNT_ID,
																	DATA_OBJECT
										})
					});
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		logger.d("queryNet()");
		Cursor cursor = null;

		String uriEnc = uri.getEncodedPath();
		// Drops the leading slash, the data object type and the slash after it; for an encoded
		// path "/T/abc" and a type "T" of length 1 this is substring(3), which gives "abc".
		String path = uriEnc.substring(getDataObjectType().length() + 2, uriEnc.length());
		logger.d(path);

		// The caller's selection is extended with an account id condition, so the read-back only
		// sees rows of the current account.
		String selectionAdd = selection + " AND " + Schema.ACCOUNT_ID.name + "=" + getAccountId();

		JSONObject jsonObj;
		try {
			jsonObj = getDataObjectDescription(path);
		} catch (Exception e) {
			logger.e("return error cursor", e);
			cursor = getErrorCursor(e);
			return cursor;
		}

		if (jsonObj != null) {
			SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
			ContentValues values = new ContentValues();
			// selectionArgs[0] is taken as the data object name, so the caller must pass at least
			// one argument.
			values.put(Schema.DATA_OBJECT.name, selectionArgs[0]);
			values.put(Schema.ACCOUNT_ID.name, getAccountId());

			// A missing key stops at the put that needs it: the row below is still replaced, just
			// without that column, and without the permission too if the user-sensitive key is the
			// one missing.
			try {
				values.put(USER_SENSITIVE.name, jsonObj.getString(USER_SENSITIVE.name));
				values.put(OBJECT_TYPE_PERMISSION.name, jsonObj.getInt(OBJECT_TYPE_PERMISSION.name));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			db.replace(getTableName(), null, values);
			cursor = db.query(getTableName(), projection, selectionAdd, selectionArgs, null, null, sortOrder);
		}

		return cursor;
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		logger.w("queryListNet() - Not implemented yet!");
		return null;
	}
}
