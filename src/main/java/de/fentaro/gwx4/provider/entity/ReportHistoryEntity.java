/*
 * Keeps a local, network-free history of reports, one row per session host, session GGUID and
 * GGUID, with the item type, a timestamp and an optional file path. insertCacheWithSpecialRules
 * writes or refreshes a row, removeOldEntries prunes rows by age and removeFromCache drops a row
 * by GGUID. The two methods that change rows for a single report notify observers of the content
 * URI.
 */
package de.fentaro.gwx4.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

public class ReportHistoryEntity extends ProviderEntity {
	private static FileLogger.Logger logger = FileLogger.getLogger(BaseCategoryEntity.class.getSimpleName());
	
	
	public static final Field GGUID = new Field("GGUID", "TEXT");
	public static final Field SESSION_HOST = new Field("_SESSION_HOST", "TEXT");
	public static final Field SESSION_GGUID = new Field("_SESSION_GGUID", "TEXT");
	public static final Field SESSION_ITEMTYPE = new Field("_SESSION_ITEMTYPE", "TEXT");
	public static final Field SESSION_TIMESTAMP = new Field("_SESSION_TIMESTAMP", "BIGINT");
	
	public static final Field FILE_PATH = new Field("_REPORT_FILEPATH", "TEXT");
	
	private final String typePrefix;
	private final String restPath;
	
	private final BaseDetailsEntity parent;
	public ReportHistoryEntity(BaseDetailsEntity parent, String typePrefix, String restPath) {
		// The table is named from the prefix, so "x" gives "x_history". The unique key is the same
		// triple that the update in insertCacheWithSpecialRules matches on, so a failed insert
		// finds exactly the existing row.
		super(typePrefix + "_history", true, new Field[] { GGUID, SESSION_HOST, SESSION_GGUID, SESSION_ITEMTYPE, SESSION_TIMESTAMP, FILE_PATH }, new Set[] { newSet(new Field[] { SESSION_HOST, SESSION_GGUID, GGUID }) });
		this.typePrefix = typePrefix;
		this.restPath = restPath;
		
		this.parent = parent;
	}
	
	@Override
	public String getRestPathName() {
		return restPath;
	}
	
	public BaseDetailsEntity getParent() {
		return parent;
	}
	
	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}
	
	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}
	
	/**
	 * backcrossRefID becomes the GGUID. uplinkID is stored only when a parent id field exists, and
	 * the file path only when it is non-empty, so a refresh with an empty path leaves the earlier
	 * path in place. Exceptions are printed and swallowed, so callers get no signal of failure.
	 */
	public Uri insertCacheWithSpecialRules(Context context, String backcrossRefID, String uplinkID, String jsonFileString, boolean jsonAvailable, String pathIncluded) {
		logger.w("insertCacheWithSpecialRules()");
		SQLiteDatabase writableDatabase = getDBHelper(context).getWritableDatabase();
		
		try {
			
			ContentValues cv = new ContentValues();
			if(parentIdField != null && uplinkID != null){
				cv.put(parentIdField.name, uplinkID);
			} 
			if (jsonFileString != null) {
				cv.put(searchExpField.name, jsonFileString);
			}
			
			// Session host and GGUID are part of the key, so the same report seen under another
			// session gets its own row.
			cv.put(SESSION_HOST.name, getSessionHostWithoutProtocol());
			cv.put(SESSION_GGUID.name, getSessionGGUIDAsText());
			// Set on every call, including the update path, so a refreshed report counts as new
			// for removeOldEntries.
			cv.put(SESSION_TIMESTAMP.name, System.currentTimeMillis());
			
			cv.put(GGUID.name, backcrossRefID);
			
			cv.put(SESSION_ITEMTYPE.name, dataObjectType);
			
			if (pathIncluded != null && !pathIncluded.equals("")) {
				cv.put(FILE_PATH.name, pathIncluded);
			}
			
			// Account and server ids are added only when those columns are part of this entity's
			// key.
			if (getKey().contains(ACCOUNT_ID)) {
				cv.put(ACCOUNT_ID.name, getAccountId());
			}
			if (getKey().contains(SERVER_ID)) {
				cv.put(SERVER_ID.name, getServerId());
			}
			
			ContentValues values = new ContentValues(cv);
			
			try {
				final String where = GGUID.name + "=? AND " + SESSION_HOST.name + "=? AND " + SESSION_GGUID.name + "=?";
				final String[] whereArgs = new String[] { backcrossRefID, cv.getAsString(SESSION_HOST.name), cv.getAsString(SESSION_GGUID.name) };
				// insert first, update the existing row if the insert fails
				if (writableDatabase.insert(getTableName(), null, values) < 0) {
					// insert returns -1 on a conflict. The update then matches on the full unique
					// key.
					writableDatabase.update(getTableName(), values, where, whereArgs);
				}
				
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Observers are notified even when the write failed and was swallowed above.
		context.getContentResolver().notifyChange(getContentUri(), null);
		return null;
	}
	
	public Uri removeOldEntries(Context context) {
		SQLiteDatabase writableDatabase = getDBHelper(context).getWritableDatabase();

		
		// 1000*60*60*24*7 = 604,800,000 ms, which is seven days and fits in an int; rows stamped
		// before that moment are deleted.
		String weekago = "" + (System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7);
		String[] tmp = { weekago };
		
		// No change notification is sent for this bulk delete.
		writableDatabase.delete(getTableName(), SESSION_TIMESTAMP.name + "<?", tmp);
		
		return null;
	}
	
	public Uri removeFromCache(Context context,String refID){
		logger.w("removeFromCache()");
		SQLiteDatabase writableDatabase = getDBHelper(context).getWritableDatabase();
		String[] tmp = { refID };
		// Matches on GGUID alone, so the rows for that report are removed across every session
		// host and session.
		writableDatabase.delete(getTableName(), GGUID.name + "=?", tmp);
		context.getContentResolver().notifyChange(getContentUri(), null);
		
		return null;
	}
}
