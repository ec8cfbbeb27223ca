/*
 * Caches users, groups and resources in one table and tells them apart by USERTYPE. queryListNet
 * fetches the three lists in the order of REST_PATH and adds a member count to each group. It
 * writes every list with its type and, within one transaction, removes the cached rows that were
 * marked before the fetch and not rewritten. Reads go straight to the local table without looking
 * at the URI.
 */
package de.fentaro.gwx4.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ugr extends ProviderEntity {

	private static FileLogger.Logger logger = FileLogger.getLogger(Ugr.class.getSimpleName());
	
	/**
	 * The order must follow TYPE_USER, TYPE_GROUP and TYPE_RESOURCE, because queryListNet stores
	 * the index as the type.
	 */
	public static final String[] REST_PATH = { "/user/list", "/group/full", "/resource/list" };
	
	public static final Field GGUID = new Field("GGUID", "TEXT");
	public static final Field DISPLAYNAME = new Field("DISPLAYNAME", "TEXT");
	public static final Field DESCRIPTION = new Field("DESCRIPTION", "TEXT");
	public static final Field USERTYPE = new Field("USERTYPE", "INTEGER");
	/**
	 * Holds the number of members of a group; it is filled only for groups with a non-empty member
	 * list.
	 */
	public static final Field MEMBERS = new Field("_MEMBERS", "INTEGER");
	
	public static final int TYPE_USER = 0;
	public static final int TYPE_GROUP = 1;
	public static final int TYPE_RESOURCE = 2;
	
	public Ugr() {
		// Rows are unique per server and GGUID, so a user, group or resource is stored once for
		// each server.
		super("ugr", false, new Field[] { DELETE_MARK, SERVER_ID, GGUID, DISPLAYNAME, DESCRIPTION, USERTYPE, MEMBERS }, new Set[] { newSet(new Field[] { SERVER_ID, GGUID }) });
	}
	
	@Override
	public Uri insertCache(Context context, Uri uri, ContentValues values) {
		logger.w("insertCache() - Not implemented yet!");
		return null;
	}
	
	@Override
	public Cursor queryCache(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		logger.d("queryCache");
		SQLiteDatabase readableDatabase = getDBHelper(context).getReadableDatabase();
		return readableDatabase.query(getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
	}
	
	@Override
	public int updateCache(Context context, Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		logger.w("updateCache() - Not implemented yet!");
		return 0;
	}

	@Override
	public int deleteCache(Context context, Uri uri, String selection, String[] selectionArgs) {
		logger.w("deleteCache() - Not implemented yet!");
		return 0;
	}

	@Override
	public Uri insertNet(Context context, Uri uri, ContentValues values) {
		logger.w("insertNet() - Not implemented yet!");
		return null;
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		logger.w("queryNet() - Not implemented yet!");
		return null;
	}

	@Override
	public int updateNet(Context context, Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		logger.w("updateNet() - Not implemented yet!");
		return 0;
	}

	@Override
	public int deleteNet(Context context, Uri uri, String selection, String[] selectionArgs) {
		logger.w("deleteNet() - Not implemented yet!");
		return 0;
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		logger.d("queryListNet");
		// The same object-type=APPOINTMENT parameter is sent with each of the three requests.
		QueryParameter[] query_parameters = new QueryParameter[] {
				new QueryParameter<String>("object-type", "APPOINTMENT")
		};
		SQLiteDatabase writableDatabase = getDBHelper(context).getWritableDatabase();
		try {
			writableDatabase.beginTransaction();
			// Marking happens once before all three fetches and deletion once after them, so the
			// sweep works on the combined result of the three lists.
			markToDeleteRecords(context, selection, selectionArgs);
			// the index into REST_PATH is stored as the user type
			for (int i = 0; i < REST_PATH.length; i++) {
				JSONArray array = getArray(REST_PATH[i], query_parameters);
				if (array != null) {
					// For a group with members [a, b, c], its "fields" object gets _MEMBERS = 3.
					// Groups without members are left alone, and a group missing "fields" throws
					// and ends the whole refresh.
					if (i == TYPE_GROUP) {
						for (int j = 0; j < array.length(); j++) {
							JSONObject object = array.getJSONObject(j);
							if (!object.isNull("members")) {
								JSONArray members = object.optJSONArray("members");
								if (members != null && members.length() > 0) {
									JSONObject fields = object.getJSONObject("fields");
									fields.put(MEMBERS.name, members.length());
								}
							}
						}
					}
					ContentValues values = new ContentValues();
					// Extra values applied to every row of this list, e.g. 2 for each entry from
					// "/resource/list".
					values.put(USERTYPE.name, i);
					updateTable(context, array, null, null, values, 0);
				}
			}
			deleteMarkedRecords(context);
			writableDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			logger.e("return error cursor", e);
			return getErrorCursor(e);
		} finally {
			writableDatabase.endTransaction();
		}
		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
	}

}
