/*
 * Base for the category (view) tables: each subclass only supplies a table prefix and a REST path.
 * queryListNet downloads the server's view list, replaces the cached rows inside one transaction
 * and then answers from the cache through queryListCache. Single-row queries go elsewhere:
 * queryNet asks the parent details entity for a list refresh, and queryCache reads through the
 * parent. So every category depends on the BaseDetailsEntity it was built with.
 */
package de.fentaro.gwx4.provider.entity.category;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.ServerProvider;
import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

import org.json.JSONArray;

public abstract class BaseCategoryEntity extends ProviderEntity {
	private static FileLogger.Logger logger = FileLogger.getLogger(BaseCategoryEntity.class.getSimpleName());
	
	public static final Field PUBLICVIEW = new Field("PUBLICVIEW", "TEXT");
	public static final Field VIEWNAME = new Field("VIEWNAME", "TEXT");
	public static final Field VIEWID = new Field("VIEWID", "TEXT");
	public static final Field VIEWURI = new Field("VIEWURI", "TEXT");
	public static final Field VIEWTYPE = new Field("VIEWTYPE", "TEXT");
	public static final Field DELETABLE = new Field("DELETABLE", "TEXT");
	public static final Field SYSTEMDEFAULT = new Field("SYSTEMDEFAULT", "TEXT");
	
	private final BaseDetailsEntity parent;

	private final String typePrefix;
	private final String restPath;
	
	public BaseCategoryEntity(BaseDetailsEntity parent, String typePrefix, String restPath) {
		// The table name is the prefix plus "_category", e.g. "address_category" for
		// ContactCategory. SERVER_ID and VIEWID are grouped as one field set.
		super(typePrefix + "_category", false, new Field[] { DELETE_MARK, SERVER_ID, VIEWID, VIEWURI, VIEWNAME, VIEWTYPE, PUBLICVIEW, DELETABLE, SYSTEMDEFAULT, SERVER_SORT_ORDER }, new Set[] { newSet(SERVER_ID, VIEWID) });
		this.typePrefix = typePrefix;
		this.restPath = restPath;
		this.parent = parent;
	}

	public String getRestPathName() {
		return restPath;
	}
	
	public BaseDetailsEntity getParent() {
		return parent;
	}
	
	@Override
	public Cursor queryListNet(final Context context, final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		logger.d("queryNet()");

		// This local shadows the restPath field of the same name.
		final String restPath = getQueryListNetRestPath(context, uri);

		logger.d("queryNet():" + restPath);
		
		final JSONArray jsonArray;
		
		try {
			jsonArray = getObjectList(restPath, null);
		} catch (final Exception e) {
			logger.e("return error cursor", e);

			return getErrorCursor(e);
		}

		// A download exception returns the error cursor instead of cached data. A null list skips
		// the sync, leaves the cached rows as they are and still answers from the cache.
		if (jsonArray != null) {
			// Transaction is needed to mark update and delete the new records.
			// In the case of an error downloading or processing the data we don't want to delete all data in the database.
			final SQLiteDatabase db = getDBHelper(context).getWritableDatabase();

			try {
				db.beginTransaction();

				// Rows matching the selection are marked, the downloaded rows written, then rows
				// still marked are removed. If any step throws, setTransactionSuccessful is
				// skipped and endTransaction rolls all three back.
				markToDeleteRecords(context, selection, selectionArgs);

				updateTable(context, jsonArray, null, null);

				deleteMarkedRecords(context);

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		// This is a virtual call, so ReportCategory's override of queryListCache answers here for
		// reports.
		return queryListCache(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public Cursor queryNet(final Context context, final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		// A single category is answered by a list refresh of the parent details entity, using a
		// content URI built from this entity's query path.
		final Uri contentUri = Uri.withAppendedPath(ServerProvider.CONTENT_URI, getQueryNetRestPath(context, uri));

		return parent.queryListNet(context, contentUri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public Cursor queryCache(final Context context, final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		// Expects at least one selection argument. The first is passed to the parent as the
		// seventh argument with 0 as the last, while the selection arguments themselves are passed
		// as null.
		return parent.queryCache(context, uri, projection, selection, null, parseCollateLocalized(sortOrder), selectionArgs[0], 0);
	}
	
	@Override
	public Cursor queryListCache(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// Calls this entity's own eight-argument overload; when selectionArgs is null, null is
		// passed in place of its first element.
		return queryCache(context, uri, projection, selection, null, parseCollateLocalized(sortOrder), selectionArgs != null ? selectionArgs[0] : null, 0);
	}
}
