/*
 * Holds cached line-item rows that belong to a parent details entity, with each subclass naming
 * the columns that play the roles of title, value, position, quantity, unit and currency. Its URIs
 * hang below the parent's content URI as <parent>/<gguid>/dependenttype/<type>, and the same
 * pattern is registered with the UriMatcher. A list refresh fetches a JSON array from the server
 * at the URI's own path. Within one transaction it then marks the cached rows, writes the fetched
 * rows tagged with the parent GGUID, and deletes the rows still marked. The answer is always read
 * back from the local cache.
 */
package de.fentaro.gwx4.provider.entity;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

import org.json.JSONArray;

public abstract class PositionEntity extends ProviderEntity {
	
	private static FileLogger.Logger logger = FileLogger.getLogger(VoucherPosition.class.getSimpleName());
	
	/**
	 * Supplies the content URI and data object type that both getListUriFor and the registered URI
	 * patterns are built on.
	 */
	private BaseDetailsEntity parent;
	
	public PositionEntity(String tableName, Field[] fields, Set<Field>[] unique, BaseDetailsEntity parent, Field parentIdField) {
		super(tableName, false, fields, unique);
		this.parent = parent;
		// Assigns the field inherited from ProviderEntity; subclasses pass the column that links a
		// row to its parent.
		this.parentIdField = parentIdField;
	}
	
	public abstract Field getTitleField();
	public abstract Field getValueField();
	
	public abstract Field getPositionField();
	public abstract Field getQuantityField();
	public abstract Field getQuantityUnitField();
	public abstract Field getCurrentcyNatField();
	
	/**
	 * For gguid "ABC" this yields <parent content URI>/ABC/dependenttype/<this type>, the shape
	 * queryListNet later splits to recover "ABC".
	 */
	public Uri getListUriFor(String gguid) {
		return Uri.withAppendedPath(parent.getContentUri(), gguid + "/dependenttype/" + getDataObjectType());
	}
	
	@Override
	public void addUrisToUriMatcher(UriMatcher uriMatcher) {
		addUrisWithParentToUriMatcher(uriMatcher, parent.getDataObjectType(), "dependenttype/" + getDataObjectType());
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
		
		logger.d("queryListNet()");
		
		JSONArray array = null;
		try {
			// The encoded URI path is used unchanged as the REST path, and a failed fetch is
			// turned into an error cursor instead of being thrown to the caller.
			array = getObjectList(uri.getEncodedPath(), null);
		} catch (Exception e) {
			logger.e("return error cursor", e);
			return getErrorCursor(e);
		}
		
		logger.d("restPath:" + uri.getEncodedPath());
		// the parent GGUID sits three segments from the end: .../<parent>/dependenttype/<type>
		String[] segments = uri.getEncodedPath().split("/");
		// For "/voucher/ABC/dependenttype/pos", split gives ["", "voucher", "ABC",
		// "dependenttype", "pos"] (length 5), so index 2 yields "ABC".
		String parentGGUID = segments[segments.length - 3];
		logger.d("parentGGUID:" + parentGGUID);
		
		// When no array comes back, the cache is left as it was and the old rows are returned.
		if (array != null) {
			SQLiteDatabase writableDatabase = getDBHelper(context).getWritableDatabase();
			try {
				// Marking has to come before updateTable and deletion after it, so only rows that
				// are not rewritten stay marked. If any step throws, endTransaction runs without
				// setTransactionSuccessful and all three steps are rolled back.
				writableDatabase.beginTransaction();
				markToDeleteRecords(context, selection, selectionArgs);
				updateTable(context, array, parentGGUID, null);
				deleteMarkedRecords(context);
				writableDatabase.setTransactionSuccessful();
			} finally {
				writableDatabase.endTransaction();
			}
		}
		
		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
	}
}
