/*
 * Describes campus modules loaded as a JSON array from a fixed endpoint. The selection arguments
 * pick the mode. A single argument other than "_campus" is kept as a selection, and no paging
 * parameters are sent. Two or more arguments switch to paged listing: the second argument becomes
 * the page number and the page size comes from the session, while the arguments themselves are
 * discarded.
 */
package de.fentaro.gwx4.provider.entity.details;

import android.content.Context;
import android.net.Uri;

import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.provider.entity.Field;

import java.util.Set;

import org.json.JSONArray;

public class CampusModule extends BaseDetailsEntity {

	public static final String CREDITS_STATUS = "CREDITS_STATUS";
	public static final String STATUS = "STATUS";
	public static final Field CAMO_ID = new Field("CAMO_ID", "TEXT");
	public static final Field CAMO_NAME = new Field("CAMO_NAME", "TEXT");
	public static final Field CSMO_PASSED = new Field("CSMO_PASSED", "TEXT");
	public static final Field CSMO_STARTED = new Field("CSMO_STARTED", "TEXT");
	public static final Field CSMO_DEFINITIVENOTPASSED = new Field(
			"CSMO_DEFINITIVENOTPASSED", "TEXT");
	public static final Field CSMO_CREDITS = new Field("CSMO_CREDITS",
			"INTEGER");
	public static final Field BRICKCOUNT = new Field("BRICKCOUNT", "INTEGER");
	public static final Field CAGR_GRADEINPUBLICATIONSYSTEM = new Field(
			"CAGR_GRADEINPUBLICATIONSYSTEM", "TEXT");
	public static final Field CAMV_REQUIREDCREDITS = new Field(
			"CAMV_REQUIREDCREDITS", "INTEGER");

	public CampusModule() {
		// The column list also carries BRICKCOUNT and CAMV_REQUIREDCREDITS, which are left out of
		// the shorter field list that ends the call.
		super("module", false, new Field[] { WRITABLE, DELETE_MARK,
				ACCOUNT_ID, GGUID, CAMO_ID, CAMO_NAME, CSMO_PASSED,
				CSMO_STARTED, CSMO_DEFINITIVENOTPASSED, CSMO_CREDITS, BRICKCOUNT,
				CAGR_GRADEINPUBLICATIONSYSTEM, CAMV_REQUIREDCREDITS,
				SERVER_SORT_ORDER, ETAG }, new Set[] { newSet(new Field[] {
				ACCOUNT_ID, GGUID }) }, new Field[] { GGUID, CAMO_ID,
				CAMO_NAME, CAGR_GRADEINPUBLICATIONSYSTEM, CSMO_PASSED,
				CSMO_STARTED, CSMO_DEFINITIVENOTPASSED, CSMO_CREDITS });
	}

	@Override
	public String getQueryListNetRestPath(Context context, Uri uri) {
		return "/externalservice/campus/getmodules";
	}

	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		// selectionArgs must be non-empty, because a single-element array reaches
		// selectionArgs[0]. For example, {"_campus"} gives null, {"x"} is returned as is, and
		// {"x","2"} gives null without reading its contents.
		if (selectionArgs.length > 1 || selectionArgs[0].equals("_campus")) {
			return null;
		}
		return selectionArgs;
	}

	@Override
	protected JSONArray getArrayFromServer(String path,
			QueryParameter[] query_parameters) throws Exception {
		return getArray(path, query_parameters);
	}

	@Override
	protected QueryParameter<String>[] getQueryParametersForQueryListNet(
			String[] selectionArgs, String sort_order) {
		// a second selection argument holds the page to load
		boolean isListView = false;
		// Only the count of arguments decides this, not their values, so {"_campus","3"} counts as
		// a list request.
		if (selectionArgs.length > 1) {
			isListView = true;
		}
		if (isListView) {
			// With selectionArgs {"_campus","3"} and 20 session rows per page, the request sends
			// page=3 and entries-per-page=20. The number is turned into text by string
			// concatenation.
			return new QueryParameter[] {
					new QueryParameter<String>("page", selectionArgs[1]),
					new QueryParameter<String>("entries-per-page", ""+getSessionRowsPerPage()) };
		}
		else {
			// A single-argument request sends no query parameters at all.
			return null;
		}
	}

}
