/*
 * Keeps a local table of recently seen records for one details entity, named after the parent's
 * table plus "_lastfive", with four session columns ahead of all the parent's columns. Two content
 * URIs are registered: a plain one and one ending in "_cache". Callers write through
 * insertCacheWithSpecialRules, delete by GGUID through removeFromCache, and read through queryNet,
 * which only queries the local table.
 */
package de.fentaro.gwx4.provider.entity.lastfive;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

import org.json.JSONObject;

public abstract class BaseLastFiveEntity extends ProviderEntity {
	
	private static FileLogger.Logger logger = FileLogger.getLogger(ContactLastFive.class.getSimpleName());
	
	/**
	 * Session columns that come first in every last-five table, ahead of the parent's columns.
	 */
	private static final Field[] LAST_FIVE_FIELDS = new Field[] {
		SESSION_HOST,
		SESSION_GGUID,
		SESSION_ITEMTYPE,
		SESSION_TIMESTAMP
	};

	/**
	 * One uniqueness set: session host, session GGUID and record GGUID taken together.
	 */
	private static final Set[] LAST_FIVE_UNIQUES = new Set[] {
		newSet(SESSION_HOST, SESSION_GGUID, GGUID)
	};
	
	private BaseDetailsEntity parent;
	
	public BaseLastFiveEntity (BaseDetailsEntity parent) {
		super(parent.getTableName() + "_lastfive", true, getFields(parent), LAST_FIVE_UNIQUES);
		this.parent = parent;
	}
	
	/**
	 * Puts the session fields first and the parent fields after them, so a parent with 10 fields
	 * gives 14 columns, with the session columns at indices 0 to 3.
	 */
	private static Field[] getFields(BaseDetailsEntity parent) {
		Field[] fields = new Field[parent.getFields().length + LAST_FIVE_FIELDS.length];
		System.arraycopy(LAST_FIVE_FIELDS, 0, fields, 0, LAST_FIVE_FIELDS.length);
		System.arraycopy(parent.getFields(), 0, fields, LAST_FIVE_FIELDS.length, parent.getFields().length);
		return fields;
	}
	
	/**
	 * @return the parent
	 */
	public BaseDetailsEntity getParent() {
		return parent;
	}
	
	@Override
	public void addUrisToUriMatcher(UriMatcher uriMatcher) {
		uriMatcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType(), getMatchId());
		uriMatcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType()+"_cache", getCachedMatchId());
	}
	
	@Override
	public boolean hasItemListTable() {
		return true;
	}
	

	public Uri insertCacheWithSpecialRules(Context context, JSONObject fields,
			String parentGGUID, String markAsLastFive, boolean deleteAliens,
			String host) {
		logger.w("insertCacheWithSpecialRules()");
		// Hands the write to updateTable, then notifies observers of the content URI so open
		// cursors reload; the method always returns null.
		updateTable(context, fields, parentGGUID, markAsLastFive, deleteAliens, true, true);
		context.getContentResolver().notifyChange(getContentUri(), null);
		return null;
	}
	
	public Uri removeFromCache(Context context, String gguid) {
		logger.w("removeFromCache()");
		SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
		String[] tmp = new String[] { gguid };
		// Removes every row with this GGUID, whatever its session host or session GGUID.
		db.delete(getTableName(), GGUID.name + "=?", tmp);
		context.getContentResolver().notifyChange(getContentUri(), null);
		return null;
	}
	
	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs,
			String sortOrder) {
		logger.d("queryCache() " + getTableName());
		SQLiteDatabase db = getDBHelper(context).getReadableDatabase();
		// Answers from the local table with the caller's projection, selection and sort, without
		// contacting the server.
		return db.query(getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	
}
