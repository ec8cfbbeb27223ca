/*
 * Loads the campus course structure, where the last selection argument chooses between top-level
 * groups and the subfields of a parent. queryListNet stores that choice in the shared type field
 * before delegating, and the REST path and parameter hooks read it during the same call. The
 * method is synchronized so that concurrent calls cannot swap the type midway. Cache reads ignore
 * the given arguments except the first, which is used as the parent id on page 0.
 */
package de.fentaro.gwx4.provider.entity.details;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.provider.entity.Field;

import java.util.Set;

import org.json.JSONArray;

/**
 * Retrieves the course structure for Campus Cockpit
 */
public class CampusCourseStructure extends BaseDetailsEntity {
	public static final String BASE_GROUP_NAME = "Vorlesungsverzeichnis";
	public static final String TYPE_GROUP = "Group";
	public static final String TYPE_SUBFIELD = "Subfield";
	public static final Field KEYWORD = new Field("KEYWORD", "TEXT");
	public static final Field CHILDCOUNT = new Field("CHILDCOUNT", "INTEGER");
	public static final Field EVENTCOUNT = new Field("EVENTCOUNT", "INTEGER");

	/**
	 * Holds the choice of the most recent list call and starts as TYPE_GROUP.
	 */
	private String type = TYPE_GROUP;

	public CampusCourseStructure() {
		super("RWTHFIELD", false, new Field[] { DELETE_MARK, ACCOUNT_ID, GGUID,
				KEYWORD, CHILDCOUNT, EVENTCOUNT, ETAG }, new Set[] { newSet(ACCOUNT_ID,
				GGUID) }, new Field[]{GGUID, KEYWORD, CHILDCOUNT, EVENTCOUNT});
	}

	@Override
	public synchronized Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// For {"parentGguid","2","Subfield"} the type becomes Subfield. The base class then reads
		// page 2 from index 1, calls getsubfields and sends parentgguid=parentGguid.
		type = selectionArgs[selectionArgs.length - 1];
		return super
				.queryListNet(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	private boolean isGroup() {
		return TYPE_GROUP.equals(this.type);
	}

	private boolean isSubField() {
		return TYPE_SUBFIELD.equals(this.type);
	}

	@Override
	public String getQueryListNetRestPath(Context context, Uri uri) {
		if (isGroup()) {
			return "/externalservice/campus/getfields";
		} else if (isSubField()) {
			return "/externalservice/campus/getsubfields";
		} else {
			// This is thrown from queryListNet outside its try block, so it reaches the caller
			// instead of becoming an error cursor.
			throw new IllegalArgumentException(type + " is wrong type for querying RWTHFIELD");
		}
	}

	@Override
	protected JSONArray getArrayFromServer(String restPath, QueryParameter[] queryParameters) throws Exception {
		return getArray(restPath, queryParameters);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected QueryParameter<String>[] getQueryParametersForQueryListNet(String[] selectionArgs, String sortOrder) {
		final QueryParameter[] queryParameters;
		if (isGroup()) {
			// Groups are fetched for the semester of the calling process's session under the fixed
			// BASE_GROUP_NAME. Both branches read index 1, so at least two arguments are required.
			queryParameters = new QueryParameter[] {
					new QueryParameter<String>("termgguid", mServerCalls
							.getSession(Binder.getCallingPid()).getSemesterGguid().idAsText),
					new QueryParameter<String>("groupname", BASE_GROUP_NAME),
					new QueryParameter<String>("page", selectionArgs[1]),
					new QueryParameter<String>("entries-per-page", "" + getSessionRowsPerPage()) };
		} else if (isSubField()) {
			// parent guid
			queryParameters = new QueryParameter[] {
					new QueryParameter<String>("parentgguid", selectionArgs[0]),
					new QueryParameter<String>("page", selectionArgs[1]),
					new QueryParameter<String>("entries-per-page", "" + getSessionRowsPerPage()) };
		} else {
			throw new IllegalArgumentException(type + " is wrong type for querying RWTHFIELD");
		}
		return queryParameters;
	}

	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		// Returns null for null or for more than two arguments, so the usual three-argument list
		// call passes null.
		return selectionArgs == null || selectionArgs.length > 2 ? null : selectionArgs;
	}

	@Override
	public Cursor queryCache(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Drops the given arguments and filters by selectionArgs[0] as parent at page 0, whatever
		// page was loaded.
		return super.queryCache(context, uri, projection, selection, null,
				parseCollateLocalized(sortOrder), selectionArgs[0], 0);
	}

	@Override
	public Cursor queryListCache(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Uses the same cache read as queryCache, so list and single queries return the same rows.
		return super.queryCache(context, uri, projection, selection, null,
				parseCollateLocalized(sortOrder), selectionArgs[0], 0);
	}
}
