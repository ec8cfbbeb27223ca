/*
 * Serves dossier entries from the server and caches them in the "dossier" table, declared with a
 * field set of server id, GGUID and parent GGUID. Single-object queries fetch one JSON object and
 * store it. They then read back only the columns that the stored form schema for the object type
 * lists. List queries build paging and object type filter parameters from selectionArgs and fetch
 * the full list. They run the mark, update and delete steps for that page inside one transaction,
 * then read the page from the cache. getRestPath strips the dossier prefix and a leading type
 * segment from the inherited REST path.
 */
package de.fentaro.gwx4.provider.entity;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.util.FileLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class Dossier extends ProviderEntity {
	
	private static FileLogger.Logger logger = FileLogger.getLogger(Dossier.class.getSimpleName());
	
	public static final Field PARENT_GGUID = new Field("_PARENT_GGUID", "TEXT");
	public static final Field GGUID = new Field("GGUID", "TEXT");
	public static final Field KEYWORD = new Field("KEYWORD", "TEXT");
	public static final Field NOTES = new Field("NOTES", "TEXT");	
	public static final Field NOTES2 = new Field("NOTES2", "TEXT");
	public static final Field GGUID1 = new Field("GGUID1", "TEXT");
	public static final Field GGUID2 = new Field("GGUID2", "TEXT");
	public static final Field OBJECTTYPE1 = new Field("OBJECTTYPE1", "TEXT");
	public static final Field OBJECTTYPE2 = new Field("OBJECTTYPE2", "TEXT");
	public static final Field PLUSINFO = new Field("PLUSINFO", "TEXT");
	public static final Field SORTDATE = new Field("SORTDATE", "TEXT");
	public static final Field DOCEXT = new Field("DOCEXT", "TEXT");
	
	public static final String TYPE_EMAILSTORE = "emailstore";
	public static final String TYPE_PROJECT = "project";
	public static final String TYPE_TODO = "todo";
	public static final String TYPE_TASK = "task";
	public static final String TYPE_BESUCHSBERICHT = "besuchsbericht";
	public static final String TYPE_GWSLLEAD = "gwsllead";
	public static final String TYPE_GWOPPORTUNITY = "gwopportunity";
	public static final String TYPE_GWPHONECALL = "gwphonecall";
	public static final String TYPE_GWCMCAMPAIGN = "gwcmcampaign";
	public static final String TYPE_GWDISTRIBUTION = "gwdistribution";
	public static final String TYPE_GWQUESTIONAIRE = "gwquestionaire";
	public static final String TYPE_GWREPORT = "gwreport";
	public static final String TYPE_ITDRISK = "itdrisk";
	public static final String TYPE_ITDTIME = "itdtime";
	public static final String TYPE_ITDSPESEN = "itdspesen";
	public static final String TYPE_ITDEXTERNALCOST = "itdexternalcost";
	public static final String TYPE_ITDTRANCHE = "itdtranche";
	public static final String TYPE_ITDSA = "itdsa";
	public static final String TYPE_ITDRESPLAN = "itdresplan";
	public static final String TYPE_ITDPRODUSAGE = "itdprodusage";
	public static final String TYPE_ITDTARGET = "itdtarget";
	public static final String TYPE_BSVOUCHER = "bsvoucher";
	public static final String TYPE_BSPRODUCT = "bsproduct";
	public static final String TYPE_BSPRODUCTGROUP = "bsproductgroup";

	public static final String OT_ADDRESS = "ADDRESS";
	public static final String OT_APPOINTMENT = "APPOINTMENT";
	
	public Dossier() {
		super("dossier",
					false,
					new Field[] {
						DELETE_MARK,
						SERVER_ID,
						GGUID,
						PARENT_GGUID,
						GGUID1,
						GGUID2,
						NOTES,
						NOTES2,
						OBJECTTYPE1,
						OBJECTTYPE2,
						KEYWORD,
						PLUSINFO,
						DOCEXT,
						SORTDATE,
						PAGE,
						SERVER_SORT_ORDER
					},
					new Set[] {
								newSet(new Field[] {
											SERVER_ID,
											GGUID,
											PARENT_GGUID
								})
					});
		this.parentIdField = PARENT_GGUID;
	}

	@Override
	public void addUrisToUriMatcher(UriMatcher matcher) {
		matcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType() + "/*/*", getMatchId());
		matcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType() + "/*/*/" + getDataObjectType(), getListMatchId());
		matcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType() + "/*/*/" + getDataObjectType() + "_cache", getCachedListMatchId());
	}
	
	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		String[] neededFieldsArray = getNeededFieldsArray(uri);

		logger.d("queryNet()");
		Cursor cursor = null;
 
		String path = getQueryNetRestPath(context, uri);

		JSONObject jsonObj;
		try {
			jsonObj = getDataObject(path, null);
		} catch (Exception e) {
			logger.e("return error cursor", e);
			cursor = getErrorCursor(e);
			return cursor;
		}

		if (jsonObj != null) {
			// Passes "-" in the place where the list call below passes the parent GGUID taken from
			// the path.
			updateTable(context, jsonObj, "-", null, true);
		}

		// Reads with the schema-derived column list; the caller's projection is not used by this
		// method.
		cursor = queryCache(context, uri, neededFieldsArray, selection, selectionArgs, sortOrder);

		return cursor;
	}

	private String[] getNeededFieldsArray(Uri uri) {

		List<String> pathSegments = uri.getPathSegments();
		// The object type name is the second-to-last path segment; for segments [a, b, c, d] it is
		// "c".
		String objectTypeName = pathSegments.get(pathSegments.size()-2);

		FormSchema formSchema = FormSchema.getStoredSchema(objectTypeName);

		List<String> neededFields = new ArrayList<>();

		for (FieldCategory category : formSchema.getFieldCategories()) {
			addFieldNamesOfCategoryToList(neededFields, category);
		}
		
		// Names keep the order of categories and fields, and each name appears once even when
		// several categories contain it.
		String[] neededFieldsArray = neededFields.toArray(new String[0]);
		return neededFieldsArray;
	}

	private void addFieldNamesOfCategoryToList(List<String> neededFields, FieldCategory page) {
		for (de.fentaro.gwx4.field.Field field : page.getFields()) {

			String fieldName = field.getFieldName();
			// fields of type 20 are not requested
			if (!neededFields.contains(fieldName) && field.getType() != 20) {
				neededFields.add(fieldName);
			}
		}
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		logger.d("queryListNet selectionArgs: " + Arrays.deepToString(selectionArgs));
		Cursor cursor = null;
		QueryParameter[] qp = null;

		String path = getQueryListNetRestPath(context, uri);

		int page = 0;
		boolean pageing = false;
		// Only index 0 survives prepareSelectionArgs for the cache query; an argument at index 1
		// is parsed as the page number and turns paging on, so it must be an integer string or
		// parseInt throws NumberFormatException.
		if (selectionArgs.length > 1) {
			page = Integer.parseInt(selectionArgs[1]);
			pageing = true;
		}

		boolean filter = false;
		if (selectionArgs.length > 2) {
			filter = true;
		}

		if (pageing) {
			// Example: {"pid","2","ADDRESS"} gives page=2 and the parameters page=2,
			// entries-per-page=session rows and object-types=ADDRESS; {"pid","2"} gives only the
			// first two; {"pid"} leaves qp null.
			qp = new QueryParameter[filter ? 3 : 2];
			qp[0] = new QueryParameter("page", selectionArgs[1]);
			qp[1] = new QueryParameter("entries-per-page", "" + getSessionRowsPerPage());
			// Argument 2 is sent as the object type filter; it comes only with a page.
			if (filter) {
				qp[2] = new QueryParameter("object-types", selectionArgs[2]);
			}
		}

		String[] segments = path.split("/");
		// The parent GGUID is the second-to-last segment of the REST path; for "a/P1/b" it is
		// "P1".
		String parentGGUID = segments[segments.length-2];

		JSONArray jsonArray;
		try {
			jsonArray = getFullObjectList(path, qp);
		} catch (Exception e) {
			logger.e("return error cursor", e);
			cursor = getErrorCursor(e);
			return cursor;
		}

		if (jsonArray != null) {
			SQLiteDatabase db = getDBHelper(context).getWritableDatabase();

			try {
				// Mark, update and delete run in one transaction: if any of them throws,
				// setTransactionSuccessful is skipped and endTransaction in the finally block
				// rolls back what was done on this database inside it.
				db.beginTransaction();
				markToDeleteRecords(context, selection, selectionArgs, page);
				updateTable(context, jsonArray, parentGGUID, null, null, page);
				deleteMarkedRecords(context);

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		// Also runs when the fetch returned null, so the cache for this parent and page is read
		// without a refresh.
		cursor = queryCache(context, uri, projection, selection, selectionArgs, sortOrder, parentGGUID, page);
		return cursor;
	}

	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		String[] prepArgs;
		// Keeps only the first argument when more are given: {"pid","2","ADDRESS"} becomes
		// {"pid"}. Page and filter are read straight from selectionArgs in queryListNet. Null or a
		// single-element array is returned as is.
		if (selectionArgs != null && selectionArgs.length > 1) {
			prepArgs = new String[1];
			System.arraycopy(selectionArgs, 0, prepArgs, 0, 1);
		} else {
			prepArgs = selectionArgs;
		}
		return prepArgs;
	}
	
	@Override
	public String getRestPath(Context context, Uri uri) {
		String restPath = super.getRestPath(context, uri);
		
		// String.replace removes every occurrence of the prefix, not only a leading one.
		restPath = restPath.replace(getDossierPrefix(), "");
		
		// With type "T", "T/abc/def" becomes "abc/def"; a path that does not start with "T/" is
		// left as it is.
		if(restPath.startsWith(getDataObjectType() + "/")) {
			restPath = restPath.substring(getDataObjectType().length() + 1);
		}
		
		return restPath;
	}

}
