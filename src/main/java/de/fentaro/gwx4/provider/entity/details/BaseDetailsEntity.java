/*
 * Fetches detail records from the server, stores them in the local table and answers every query
 * from that local cache. queryNet loads one object, writes it with updateTable, and then may
 * refresh a related last-five cache, a cockpit row and a search row before reading the cache.
 * queryListNet loads one page of a list. Inside one database transaction it marks existing rows,
 * writes the fetched rows and deletes the rows still marked, so rows the server no longer returns
 * are dropped. Subclasses change the flow by overriding the hooks for REST paths, query
 * parameters, related entities and the fetch call.
 */
package de.fentaro.gwx4.provider.entity.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.provider.entity.Cockpit;
import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx4.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx4.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx4.provider.exceptions.ServerException;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for details of several entities.
 */
public abstract class BaseDetailsEntity extends ProviderEntity {
	/** currency name in natural language e.g. Euro */
	public static final Field CURRENCYNAT = new Field("CURRENCYNAT", "TEXT");
	/** entry start date (national Y-M-D) */
	public static final Field START_DT = new Field("START_DT", "DATEINT");
	/** entry end date (national Y-M-D) */
	public static final Field END_DT = new Field("END_DT", "DATEINT");
	private static FileLogger.Logger logger = FileLogger.getLogger(BaseDetailsEntity.class.getSimpleName());

	public BaseDetailsEntity(String database_table_name, boolean permanent_table, Field[] fields,
			Set<Field>[] uniques, Field[] fields_short) {
		super(database_table_name, permanent_table, fields, uniques, fields_short);
	}

	public BaseDetailsEntity(String database_table_name, boolean permanent_table, Field[] fields,
			Set<Field>[] uniques, String appLicense) {
		super(database_table_name, permanent_table, fields, uniques, appLicense);
	}

	public BaseDetailsEntity(String database_table_name, boolean permanent_table, Field[] fields,
			Set<Field>[] uniques, Field[] fields_short, String appLicense) {
		super(database_table_name, permanent_table, fields, uniques, fields_short, appLicense);
	}

	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		// Returns null when more than one argument is given, as in paged list calls where index 1
		// holds the page. Null or a single argument is returned unchanged.
		return selectionArgs != null && selectionArgs.length > 1 ? null : selectionArgs;
	}

	@Override
	protected boolean hasItemListTable() {		
		return true;
	}

	/**
	 * Returns the LastFive Entitiy related to this BaseDetailsEntity.
	 */
	public BaseLastFiveEntity getLastFiveForDetails() {
		// The default null makes queryNet skip both the last-five insert and the not-found cache
		// removal. Subclasses override this to link an entity.
		return null;
	}

	/**
	 * Returns the Search Entity related to this BaseDetailsEntity.
	 */
	public BaseSearchEntity getSearchForDetails() {
		// With null, queryNet skips the search-row update.
		return null;
	}

	/**
	 * Returns the Category Entity related to this BaseDetailsEntity.
	 */
	public BaseCategoryEntity getCategoryForDetails() {
		return null;
	}
	
	public int getCockpitType() {
		// The value -1 turns off the cockpit update in queryNet. Any other value is written as
		// Cockpit.TYPE.
		return -1;
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		logger.d("queryNet()");
		// The path is computed before the fetch because the not-found branch takes the GGUID from
		// its last segment.
		String restPath = getQueryNetRestPath(context, uri);
		JSONObject obj = null;
		try {
			obj = getObjectFromServer(restPath, getQueryParametersForQueryNet(selectionArgs, sortOrder));
		} catch (ServerException e1) {
			// On a "not-found" error the text after the final "/" of the path is removed from the
			// last-five cache, so "/a/b/xyz" removes "xyz". Every failure then returns an error
			// cursor instead of throwing.
			if (e1.getErrorCode().equals("not-found")) {
				BaseLastFiveEntity lastFiveEntity = getLastFiveForDetails();
				if (lastFiveEntity != null) {
					String GGUID = restPath.substring(restPath.lastIndexOf("/") + 1);
					lastFiveEntity.removeFromCache(context, GGUID);
				}
			}
			logger.e("return error cursor", e1);
			return getErrorCursor(e1);
		} catch (Exception e) {
			logger.e("return error cursor", e);
			return getErrorCursor(e);
		}

		// A null object skips all table updates, but the cache is still queried below.
		if (obj != null) {
			// The returned values are copied into the search row later. A null result skips the
			// cockpit and search updates, while the last-five insert still runs.
			ContentValues cur_details_cv = updateTable(context, obj, null, null, true);

			BaseLastFiveEntity lastFiveEntity = getLastFiveForDetails();
			if (lastFiveEntity != null) {
				lastFiveEntity.insertCacheWithSpecialRules(context, obj, null, null, true, null);
			}

			if (cur_details_cv != null) {
				try {
					JSONObject fieldsObj = obj.getJSONObject("fields");
					String gguid = fieldsObj.getString(GGUID.name);
					// If building the Gguid throws, the catch below only logs it and both
					// following updates are skipped.
					new Gguid(gguid);

					int CockpitType = getCockpitType();
					if (CockpitType != -1) {
						// update cockpit element
						String[] tmp = getKeywordAndSubtitleFromFields(fieldsObj, CockpitType);
						ContentValues cv = new ContentValues();
						cv.put(Cockpit.TYPE.name, CockpitType);
						cv.put(Cockpit.KEYWORD.name, tmp[0]);
						cv.put(Cockpit.SUBTITLE.name, tmp[1]);
						cv.put(Cockpit.DELETE_MARK.name, 0);
						cv.put(Cockpit.ACCOUNT_ID.name, getAccountId());
						cv.put(Cockpit.GGUID.name, gguid);
						cv.put(Cockpit.TEAM_FILTER.name, getSessionGGUIDAsText());
						// Updates only existing cockpit rows that match this account, TYPE '2' and
						// this GGUID. When no row matches, nothing is inserted.
						context.getContentResolver().update(getEntities().cockpit.getContentUriCache(), cv,
								Cockpit.ACCOUNT_ID.name + "='" + getAccountId() + "' AND " + Cockpit.TYPE.name
										+ "='2' AND " + Cockpit.GGUID.name + "='" + gguid + "'", null);
					}

					BaseSearchEntity searchEntity = getSearchForDetails();
					if (searchEntity != null) {
						// and now update the related search entry if exists
						ContentValues _values = new ContentValues();
						_values.put(GGUID.name, gguid);
						_values.put(ACCOUNT_ID.name, getAccountId());
						_values.put(SERVER_ID.name, getServerId());

						// parseCondition builds the filter from the search entity's key over
						// GGUID, account and server id, so only the matching search row gets the
						// copied detail values.
						String where = parseCondition(searchEntity.getKey(), _values);

                        context.getContentResolver().update(searchEntity.getContentUriCache(),
                                searchEntity.copyValues(cur_details_cv), where, null);
					}
				} catch (Exception e) {
					// Failures in these follow-up updates are only logged, and the cached result
					// is still returned.
					logger.e("", e);
				}
			}
		}

		// The answer always comes from the local cache, so it reflects whatever updateTable
		// stored.
		return queryCache(context, uri, projection, selection, selectionArgs, parseCollateLocalized(sortOrder));

	}

	protected JSONObject getObjectFromServer(String path, QueryParameter[] query_parameters) throws Exception {
		return getDataObject(path, query_parameters);
	}

	protected QueryParameter<String>[] getQueryParametersForQueryNet(String[] selectionArgs, String sortOrder) {
		return null;
	}

	/**
	 * selectionArgs must be non-null. A second element turns on paging and is sent as the page.
	 */
	protected QueryParameter<String>[] getQueryParametersForQueryListNet(String[] selectionArgs, String sortOrder) {

		boolean listWithPaging = selectionArgs.length > 1;

		QueryParameter<String>[] query_parameters;
		// build up list of fields to return
		StringBuilder fieldsToShow = new StringBuilder();

		boolean isFirst = true;
		// Builds a comma list of the short fields, skipping names that start with "_" and
		// lowercasing the rest. For example GGUID and CACH_KEYWORD give "gguid,cach_keyword".
		for (Field f : this.fields_short) {
			if (f.name.startsWith("_")) {
				continue;
			}
			if (isFirst) {
				isFirst = false;
			} else {
				fieldsToShow.append(',');
			}
			fieldsToShow.append(f.name.toLowerCase(Locale.ENGLISH));
		}

		// Paged requests add page and entries-per-page from the session setting. order-by is sent
		// in both cases.
		if (listWithPaging) {
			query_parameters = new QueryParameter[] {
					new QueryParameter<String>("fields", fieldsToShow.toString()),
					new QueryParameter<String>("page", selectionArgs[1]),
					new QueryParameter<String>("entries-per-page", "" + getSessionRowsPerPage()),
					new QueryParameter<String>("order-by", sortOrder) };
		} else {
			query_parameters = new QueryParameter[] {
					new QueryParameter<String>("fields", fieldsToShow.toString()),
					new QueryParameter<String>("order-by", sortOrder) };
		}

		return query_parameters;
	}

	protected JSONArray getArrayFromServer(String restPath, QueryParameter[] queryParameters) throws Exception {

		String[] path_parts = restPath.split("/");
		// When the last path segment equals GguidOrAll.ALL, the full list for dataObjectType is
		// fetched instead of the path's list.
		if (GguidOrAll.ALL.equals(path_parts[path_parts.length - 1])) {
			return getFullObjectList(dataObjectType, queryParameters);
		} else {
			return getObjectList(restPath, queryParameters);
		}
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		String restPath = getQueryListNetRestPath(context, uri);
		restPath.split("/");
		// selectionArgs needs at least one element: index 0 is the parent id. A non-numeric index
		// 1 throws NumberFormatException before any server call.
		String parentID = selectionArgs[0];
		logger.d("queryListNet()");

		logger.d("queryListNet selectionArgs: " + Arrays.deepToString(selectionArgs));

		logger.d("parentID:" + parentID);

		int page = 0;
		if (selectionArgs.length > 1) {
			page = Integer.parseInt(selectionArgs[1]);
		}

		QueryParameter<String>[] queryParameters = getQueryParametersForQueryListNet(selectionArgs, sortOrder);

		JSONArray obj = null;
		try {
			// A failed fetch returns an error cursor and leaves the cache untouched.
			obj = getArrayFromServer(restPath, queryParameters);
		} catch (Exception e) {
			logger.e("return error cursor", e);
			return getErrorCursor(e);
		}

		if (obj != null) {
			// If mark, update or delete throws, setTransactionSuccessful is skipped and
			// endTransaction rolls back, so no marked rows are lost.
			SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
			try {
				db.beginTransaction();
				markToDeleteRecords(context, selection, selectionArgs, page, parentID);
				updateTable(context, obj, parentID, null, null, page);
				deleteMarkedRecords(context);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// Reads the cache filtered by the same parent id and page that were just written.
		return queryCache(context, uri, projection, selection, selectionArgs, parseCollateLocalized(sortOrder),
				parentID, page);
	}

}
