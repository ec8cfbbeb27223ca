/*
 * Loads campus exam bricks: a list by module GGUID from getbricks and a single brick by brick
 * GGUID from getbrick. The fetches use getArray and getObject instead of the base fetch methods.
 * The queryListCalled flag records whether the latest call was a list or a detail query. queryNet,
 * queryListNet and queryListCache set it before delegating, and prepareSelectionArgs returns null
 * while it is true. These methods are synchronized because they all share that one flag.
 */
package de.fentaro.gwx4.provider.entity.details;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.provider.entity.Field;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampusExam extends BaseDetailsEntity {

	public static final String CREDITS_STATUS = "CREDITS_STATUS";
	public static final String MODULE = "MODULE";
	public static final String STATUS = "STATUS";

	public static final Field CABR_ID = new Field("CABR_ID", "TEXT");
	public static final Field CABR_NAME = new Field("CABR_NAME", "TEXT");
	public static final Field CAGR_GRADEINPUBLICATIONSYSTEM = new Field("CAGR_GRADEINPUBLICATIONSYSTEM", "TEXT");
	public static final Field CSBR_PASSED = new Field("CSBR_PASSED", "TEXT");
	public static final Field CSBR_STARTED = new Field("CSBR_STARTED", "TEXT");

	public static final Field CABV_REQUIREDCREDITS = new Field("CABV_REQUIREDCREDITS", "INTEGER");
	public static final Field CSBR_DEFINITIVENOTPASSED = new Field("CSBR_DEFINITIVENOTPASSED", "TEXT");

	public static final Field EVENTGGUID = new Field("EVENTGGUID", "TEXT");

	/**
	 * Set to false by queryNet and to true by queryListNet and queryListCache. It is read only by
	 * prepareSelectionArgs.
	 */
	private boolean queryListCalled;

	public CampusExam() {
		super("brick", false, new Field[] { WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID,
				CABR_ID, CABR_NAME, CAGR_GRADEINPUBLICATIONSYSTEM, CSBR_PASSED, CSBR_STARTED, CSBR_DEFINITIVENOTPASSED,
				CABV_REQUIREDCREDITS, EVENTGGUID, SERVER_SORT_ORDER, ETAG }, new Set[] { newSet(ACCOUNT_ID, GGUID) },
				new Field[] { GGUID, CABR_ID, CABR_NAME, CAGR_GRADEINPUBLICATIONSYSTEM, CSBR_PASSED, CSBR_STARTED,
						CSBR_DEFINITIVENOTPASSED, CABV_REQUIREDCREDITS });
	}

	@Override
	public String getQueryListNetRestPath(Context context, Uri uri) {
		return "/externalservice/campus/getbricks";
	}

	@Override
	public String getQueryNetRestPath(Context context, Uri uri) {
		return "/externalservice/campus/getbrick";
	}

	@Override
	protected JSONArray getArrayFromServer(String restPath, QueryParameter[] queryParameters) throws Exception {
		return getArray(restPath, queryParameters);
	}

	@Override
	protected JSONObject getObjectFromServer(String path, QueryParameter[] query_parameters) throws Exception {
		return getObject(path, query_parameters);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected QueryParameter<String>[] getQueryParametersForQueryListNet(String[] selectionArgs, String sortOrder) {
		boolean listWithPaging = selectionArgs.length > 1;

		// modulegguid always comes from index 0. A second argument adds page and entries-per-page,
		// so {"mod","3"} requests page 3 of module "mod".
		return listWithPaging ? new QueryParameter[] { new QueryParameter<String>("modulegguid", selectionArgs[0]),
				new QueryParameter<String>("page", selectionArgs[1]),
				new QueryParameter<String>("entries-per-page", "" + getSessionRowsPerPage()) }
				: new QueryParameter[] { new QueryParameter<String>("modulegguid", selectionArgs[0]) };
	}

	@SuppressWarnings("unchecked")
	@Override
	protected QueryParameter<String>[] getQueryParametersForQueryNet(String[] selectionArgs, String sortOrder) {
		// The brick GGUID is index 0, so a detail query needs at least one argument.
		return new QueryParameter[] { new QueryParameter<String>("brickgguid", selectionArgs[0]) };
	}

	/**
	 * This function just need to know, if ListNet has been called and will send null for such a case
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		// List calls of either kind pass null. A detail call passes its arguments through
		// unchanged.
		return this.queryListCalled ? null : selectionArgs;
	}

	@Override
	public synchronized Cursor queryNet(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The flag is reset here so that a detail query that follows a list call does not see a
		// stale true.
		this.queryListCalled = false;
		return super.queryNet(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public synchronized Cursor queryListNet(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		this.queryListCalled = true;
		return super.queryListNet(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public synchronized Cursor queryListCache(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		this.queryListCalled = true;
		// Filters the cache by selectionArgs[0] as parent at page 0, passing the arguments along
		// as well.
		return super.queryCache(context, uri, projection, selection, selectionArgs,
				parseCollateLocalized(sortOrder), selectionArgs[0], 0);
	}
}
