/*
 * Provides a searchable provider entity that copies a details entity's columns into its own
 * "_search" table, fetches matching rows from a web service and answers queries from that local
 * cache. queryNet takes a view ID from the URI path and builds the REST path and query parameters
 * from it. It then fetches a JSON array and, inside one transaction, marks old rows, writes the
 * new page and deletes the marked rows. Finally it rewrites the sort order for locale-aware
 * collation and reads the cache. Subclasses change the request through createQueryParameters,
 * getRestPath and getJsonArrayFromWebservice, and change row handling through inherited hooks such
 * as markNullDate.
 */
package de.fentaro.gwx4.provider.entity.search;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.exceptions.ServerException;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseSearchEntity extends ProviderEntity {

	/**
	 * Extra text column placed in front of every search table's columns, and set as the
	 * search-expression field in the constructor.
	 */
	public final static Field SEARCHEXPRESSION = new Field("_SEARCHEXPRESSION", "TEXT");
	private static FileLogger.Logger logger = FileLogger.getLogger(BaseSearchEntity.class.getSimpleName());

	private static final Field[] SEARCH_FIELDS = new Field[] { SEARCHEXPRESSION };

	private BaseDetailsEntity parent;

	/**
	 * The parent's short fields minus those whose names start with "_". It is sent as the "fields"
	 * request parameter when the caller gives no projection.
	 */
	protected Field[] query_fields;

	// constructor

	public BaseSearchEntity(BaseDetailsEntity parent) {
		this(parent, "");
	}
	public BaseSearchEntity(BaseDetailsEntity parent, String tableSuffix) {
		// Example: parent table "contact" with suffix "_campus" gives "contact_search_campus", so
		// several searches over one parent keep separate tables. Uniques and short fields come
		// from the parent.
		super(parent.getTableName() + "_search"+ tableSuffix, false, getFields(parent), parent.getUniques(), parent.getFieldsShort());
		this.parent = parent;

		// ohne leere Spalten

		ArrayList<Field> tmp= new ArrayList<Field>();
		// fields_short is only available once the super constructor has run, so this filter must
		// come after it. Underscore-prefixed columns are dropped so they are never requested from
		// the server.
		for(Field f: fields_short)
			if(!f.name.startsWith("_"))
				tmp.add(f);

		query_fields= new Field[tmp.size()];
		query_fields=tmp.toArray(query_fields);

		// Tells the inherited code which column holds the search expression.
		searchExpField = SEARCHEXPRESSION;
	}

	// getters setters

	public BaseDetailsEntity getParent() {
		return parent;
	}

	// methods


	private static Field[] getFields(BaseDetailsEntity parent) {
		// The result is SEARCHEXPRESSION followed by every parent field in order, so a parent with
		// 10 fields yields 11.
		Field[] fields = new Field[parent.getFields().length + SEARCH_FIELDS.length];
		System.arraycopy(SEARCH_FIELDS, 0, fields, 0, SEARCH_FIELDS.length);
		System.arraycopy(parent.getFields(), 0, fields, SEARCH_FIELDS.length, parent.getFields().length);
		return fields;
	}

	@Override
	public void addUrisToUriMatcher(UriMatcher uriMatcher) {
		// Paths of one or two segments under the type go to the network match ID. The "_cache"
		// variants, including the bare "_cache/", go to the cached match ID.
		uriMatcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType() + "/*", getMatchId());
		uriMatcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType() + "/*/*", getMatchId());

		uriMatcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType() + "_cache/", getCachedMatchId());
		uriMatcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType() + "_cache/*", getCachedMatchId());
		uriMatcher.addURI("de.fentaro.gwx4.provider.serverprovider", getDataObjectType() + "_cache/*/*", getCachedMatchId());
	}

	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		// Keeps only the search expression, so {"smith","_gs","0"} becomes {"smith"}. An array
		// with one entry or none is returned unchanged.
		if (selectionArgs.length > 1)
			return new String[] { selectionArgs[0] };
		return selectionArgs;
	}

	@Override
	public Cursor queryNet(Context context, Uri uri,
						   String[] projection, String selection,
						   String[] selectionArgs,
						   String sortOrder) {

		logger.d("queryNet");


		// kompletten Pfad auswerten, hier kanns Unterobjekte geben:
		// /Projekt/view/{viewgguid}/Aufgabe
		// Dem Server muss im restpath die viewgguid mitgeteilt werden!
		// also schnappschuss! (viewgguid!)

		logger.d("queryNetLog1 uri " + uri.toString());
		String restPathOriginal = uri.getEncodedPath();
		logger.d("queryNetLog2 restPathOriginal " + restPathOriginal);

		// Example: "/Projekt/view/abc/Aufgabe" splits to ["", "Projekt", "view", "abc",
		// "Aufgabe"], and createViewID picks "abc".
		String[] segments = restPathOriginal.split("/");

		String viewID = createViewID(segments);

		String viewPath = createViewPath(viewID);

		// Backslashes and newlines become underscores and the result is trimmed. The cleaned value
		// is written back into the caller's array, so the marking and cache steps see the same
		// expression that was sent.
		selectionArgs[0] = selectionArgs[0].replace('\\', '_').replace('\n', '_').trim();
		String searchExp = selectionArgs[0];

		String restPath = getRestPath(viewPath);

		logger.d("queryNetLog3 restPathOriginal " + restPath);
		StringBuilder selectColoumns = new StringBuilder();

		// Example: {"NAME","CITY"} becomes "NAME,CITY". With a null projection the builder stays
		// empty and the default fields are used instead.
		if (projection != null) {
			boolean first = true;
			for (String s : projection) {
				if (!first) {
					selectColoumns.append(',');
				} else {
					first = false;
				}
				selectColoumns.append(s);
			}
		}
		QueryParameter[] qp = createQueryParameters(context, projection, selectionArgs, sortOrder, searchExp, selectColoumns);

		JSONArray jsonArray;
		try {
			jsonArray = getJsonArrayFromWebservice(restPath, qp);
		} catch (Exception e) {
			logger.e("return error cursor", e);
			return getErrorCursor(e);
		}

		// selectionArgs needs a numeric third entry holding the page, otherwise parseInt throws.
		int page = Integer.parseInt(selectionArgs[2]);
		// With a null array the cache is not changed, but results are still read from it below.
		if (jsonArray != null) {
			SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
			try {
				// Marking, writing and deleting share one transaction. If any step throws,
				// everything rolls back and the previous cache stays intact.
				db.beginTransaction();
				markToDeleteRecords(context, selection, selectionArgs, page, viewID);
				updateTable(context, jsonArray, viewID, searchExp, null, page);
				deleteMarkedRecords(context);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// Runs after the request was built, so the server gets the original order. Example: "NAME
		// desc, CITY" becomes "NAME COLLATE LOCALIZED desc,CITY COLLATE LOCALIZED". Empty terms
		// are skipped.
		if (sortOrder != null){
			boolean first = true;
			String sort = "";
			for(String w : sortOrder.split(",")){
				if (Utility.isNotEmpty(w)){
					if (first)
						first = false;
					else
						sort += ",";
					String[] ww = w.trim().split(" ");
					sort += ww[0] + " COLLATE LOCALIZED";
					if (ww.length > 1)
						for(int i = 1; i < ww.length; i++){
							sort += " " + ww[i];
						}
				}
			}
			sortOrder = sort;
		}
		return queryCache(context, uri, projection, selection, selectionArgs,
				sortOrder, viewID, page);
	}

	protected JSONArray getJsonArrayFromWebservice(String restPath, QueryParameter[] qp) throws IOException, JSONException, ServerException {
		return getFullObjectList(restPath, qp);
	}

	protected String getRestPath(String viewPath) {
		return parent.getRestPathName() + viewPath;
	}

	protected String createViewPath(String viewID) {
		String viewPath = "";
		// Only a valid gguid adds a "/view/<id>/" segment; the "_gs" default adds nothing.
		if (Gguid.isValidGguid(viewID))
			viewPath = "/view/" + viewID + "/";
		return viewPath;
	}

	protected String createViewID(String[] segments) {
		// Example: "/Aufgabe/x" splits to ["", "Aufgabe", "x"]. If "Aufgabe" is the data object
		// type, the view ID becomes "_gs". The path must split into at least two parts.
		String viewID = segments[segments.length - 2];
		if (viewID == null || viewID.equals("") || viewID.equals(getDataObjectType()))
			viewID = "_gs";
		return viewID;
	}

	/**
	 * Creates and returns query parameters based on given attributes and the selection arguments.
	 * @param projection the projection which contains the wanted contact fields
	 * @param selectColoumns a string builder in which all wanted fields are stored and separated by a comma
	 */
	protected QueryParameter[] createQueryParameters(Context context, String[] projection, String[] selectionArgs, String sortOrder, String searchExp, StringBuilder selectColoumns) {
		// Page comes from selectionArgs[2] and page size from the session.
		QueryParameter[] qp = new QueryParameter[] {
				new QueryParameter("fields", projection != null ? selectColoumns : getFieldString(query_fields)),
				new QueryParameter("search", searchExp),
				new QueryParameter("page", selectionArgs[2]),
				new QueryParameter("entries-per-page", getSessionRowsPerPage()),
				new QueryParameter("order-by", sortOrder)
		};

		// When a fifth argument equals the contact-persons category string, the paging parameters
		// are dropped.
		if (selectionArgs.length == 5 && selectionArgs[4].equals(context.getString(R.string.cform_cat_contact_persons))){
			qp = new QueryParameter[] {
					new QueryParameter("fields", projection == null ? getFieldString(query_fields) : selectColoumns),
					new QueryParameter("search", searchExp),
					new QueryParameter("order-by", sortOrder)
			};
		}

		return qp;
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
							   String sortOrder) {
		logger.w("queryListNet() - Not implemented yet!");
		return null;
	}

	@Override public boolean hasItemListTable() {
		return true;
	}

	@Override public Cursor queryCache(Context context, Uri uri,
									   String[] projection, String selection,
									   String[] selectionArgs, String sortOrder) {
		// The second argument serves as the view ID and the page is 0. With a single argument the
		// view ID is null.
		return queryCache(context, uri, projection, selection, selectionArgs,
				sortOrder, selectionArgs.length > 1 ? selectionArgs[1] : null,
				0);
	}
}
