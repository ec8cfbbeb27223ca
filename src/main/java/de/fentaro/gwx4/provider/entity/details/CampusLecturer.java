/*
 * Describes lecturer records fetched from the campus service for a single event. The constructor
 * fixes the columns, and the overrides give a fixed list endpoint, pass the event id from the
 * first selection argument as "eventgguid", and read the reply as a JSON array.
 */
package de.fentaro.gwx4.provider.entity.details;

import android.content.Context;
import android.net.Uri;

import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.provider.entity.Field;

import java.util.Set;

import org.json.JSONArray;

public class CampusLecturer extends BaseDetailsEntity {

	public static final Field NAME = new Field("NAME", "TEXT");
	public static final Field CHRISTIANNAME = new Field("CHRISTIANNAME",
			"TEXT");
	public static final Field COMPNAME = new Field("COMPNAME", "TEXT");
	
	public CampusLecturer() {
		// Columns are the inherited bookkeeping fields plus the three name fields, with ACCOUNT_ID
		// and GGUID grouped into one set by newSet.
		super("lecturer", false, new Field[] { WRITABLE, DELETE_MARK,
				ACCOUNT_ID, GGUID, NAME, CHRISTIANNAME, COMPNAME,
				SERVER_SORT_ORDER, ETAG }, new Set[] { newSet(new Field[] {
				ACCOUNT_ID, GGUID }) }, new Field[] { GGUID, NAME, CHRISTIANNAME,
				COMPNAME, SERVER_SORT_ORDER });
	}

	@Override
	public String getQueryListNetRestPath(Context context, Uri uri) {
		return "/externalservice/campus/getaddressesforevent";
	}

	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		// Drops the selection arguments in every case.
		return null;
	}

	@Override
	protected JSONArray getArrayFromServer(String path,
			QueryParameter[] query_parameters) throws Exception {
		return getArray(path, query_parameters);
	}

	@Override
	protected QueryParameter<String>[] getQueryParametersForQueryListNet(
			String[] selectionArgs, String sort_order) {
		// selectionArgs must hold at least one element, or this throws.
		return new QueryParameter[] { new QueryParameter<String>("eventgguid", selectionArgs[0]) };
	}

}
