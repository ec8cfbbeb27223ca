/*
 * Caches dossier entries in the "dossier_temp" table, while every server call still goes to the
 * dossier REST path by rewriting "dossier_temp" to "dossier" in the path. Single queries fetch one
 * JSON object and store it with parent "-". They then read back the caller's projection from the
 * cache. List queries turn selectionArgs into paging and filter parameters. They refresh the
 * cached page inside one transaction and then read that page. Unlike Dossier, it keeps the
 * inherited URI registration and does not swap the projection for a schema-derived column list.
 */
package de.fentaro.gwx4.provider.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class DossierTemp extends ProviderEntity {
	
	private static FileLogger.Logger logger = FileLogger.getLogger(DossierTemp.class.getSimpleName());
	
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
	
	public DossierTemp() {
		super("dossier_temp",
					false,
					new Field[] {
						DELETE_MARK,
						SERVER_ID,
						GGUID,
						PARENT_GGUID,
						// FIELDS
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
	public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		logger.d("queryNet()");
		Cursor cursor = null;

		// IMPORTANT: Call DOSSIER not DOSSIER_TEMP
		String path = getQueryNetRestPath(context, uri).replace("dossier_temp", "dossier");

		JSONObject jsonObj;
		try {
			jsonObj = getDataObject(path, null);
		} catch (Exception e) {
			logger.e("return error cursor", e);
			cursor = getErrorCursor(e);
			return cursor;
		}

		if (jsonObj != null) {
			// Passes "-" in the place where the list call passes the parent GGUID taken from the
			// path.
			updateTable(context, jsonObj, "-", null, true);
		}

		// The caller's projection is passed through unchanged.
		cursor = queryCache(context, uri, projection, selection, selectionArgs, sortOrder);

		return cursor;
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		logger.d("queryListNet selectionArgs: " + Arrays.deepToString(selectionArgs));
		Cursor cursor = null;
		QueryParameter[] qp = null;

		// selectionArgs
		// 0 = pid (necessary!)
		// optional:
		// 1 = page (offset)
		// 2 = object-types (filter)
		// IMPORTANT: Call DOSSIER not DOSSIER_TEMP
		String path = getQueryListNetRestPath(context, uri).replace("dossier_temp", "dossier");
		
		int page = 0;
		boolean pageing = false;
		// Index 1 must be an integer string, or NumberFormatException escapes before any network
		// call.
		if (selectionArgs.length > 1) {
			page = Integer.parseInt(selectionArgs[1]);
			pageing = true;
		}
		
		boolean filter = false;
		if (selectionArgs.length > 2) {
			filter = true;
		}

		if (filter) {
			if (pageing) {
				qp = new QueryParameter[3];
				qp[0] = new QueryParameter("page", selectionArgs[1]);
				qp[1] = new QueryParameter("entries-per-page", "" + getSessionRowsPerPage());
				qp[2] = new QueryParameter("object-types", selectionArgs[2]);
			} else {
				qp = new QueryParameter[1];
				qp[1] = new QueryParameter("object-types", selectionArgs[2]);
			}
		} else {
			if (pageing) {
				// Example: {"pid","3","ADDRESS"} sends page=3, entries-per-page=session rows and
				// object-types=ADDRESS; {"pid","3"} sends only page and page size; {"pid"} leaves
				// qp null, so the list is fetched without query parameters.
				qp = new QueryParameter[2];
				qp[0] = new QueryParameter("page", selectionArgs[1]);
				qp[1] = new QueryParameter("entries-per-page", "" + getSessionRowsPerPage());
			}			
		}

		String[] segments = path.split("/");
		// Taken from the rewritten path, so the parent GGUID is the second-to-last segment of the
		// dossier form of the path; for "a/P1/b" it is "P1".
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
				// All three steps share one transaction: an exception in any of them skips
				// setTransactionSuccessful, and endTransaction in the finally block rolls back the
				// work done inside it.
				db.beginTransaction();
				markToDeleteRecords(context, selection, selectionArgs, page);
				updateTable(context, jsonArray, parentGGUID, null, null, page);
				deleteMarkedRecords(context);

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		// Also runs when the fetch returned null, so the cached page is returned without a
		// refresh.
		cursor = queryCache(context, uri, projection, selection, selectionArgs, sortOrder, parentGGUID, page);
		return cursor;
	}

	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		String[] prepArgs;
		// Keeps only the first argument when more are given: {"pid","3","ADDRESS"} becomes
		// {"pid"}. Null or a single-element array is returned unchanged.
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
		
		// String.replace removes every occurrence of the dossier prefix, wherever it stands in the
		// path.
		restPath = restPath.replace(getDossierPrefix(), "");
		
		// With type "T", "T/x/y" becomes "x/y"; other paths stay as they are.
		if(restPath.startsWith(getDataObjectType() + "/")) {
			restPath = restPath.substring(getDataObjectType().length() + 1);
		}
		
		return restPath;
	}

}
