/*
 * Loads the campus chronology list from a fixed service path with a plain getArray call. Paging
 * uses only page and entries-per-page, with no field list and no sort order.
 */
package de.fentaro.gwx4.provider.entity.details;

import android.content.Context;
import android.net.Uri;

import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.provider.entity.Field;

import java.util.Set;

import org.json.JSONArray;

public class CampusCampchronology extends BaseDetailsEntity {
	public static final Field CACH_ISMANUALENTRY = new Field("CACH_ISMANUALENTRY", "TEXT");
	public static final Field CACH_KEYWORD = new Field("CACH_KEYWORD", "TEXT");

	public static final Field INSERTTIMESTAMP = new Field("INSERTTIMESTAMP", "DATEINT");
	
	public CampusCampchronology() {
		super("campchronology", false, new Field[] { WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID,
				CACH_ISMANUALENTRY, CACH_KEYWORD, INSERTTIMESTAMP, SERVER_SORT_ORDER, ETAG }, new Set[] { newSet(ACCOUNT_ID, GGUID) },
				new Field[]{GGUID, CACH_KEYWORD, INSERTTIMESTAMP});
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		// Returns null for paged calls or when the first argument is "_campus". Otherwise the
		// arguments pass through. selectionArgs must hold at least one element.
		return selectionArgs.length > 1 || selectionArgs[0].equals("_campus") ? null : selectionArgs;
	}

	@Override
	public String getQueryListNetRestPath(Context context, Uri uri) {
		return "/externalservice/campus/getchronologies";
	}

	@Override
	protected JSONArray getArrayFromServer(String restPath, QueryParameter[] queryParameters) throws Exception {
		return getArray(restPath, queryParameters);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected QueryParameter<String>[] getQueryParametersForQueryListNet(String[] selectionArgs, String sortOrder) {
		boolean listWithPaging = selectionArgs.length > 1;
		
		// Without a second argument no parameters are sent. With {"id","2"} the request asks for
		// page 2 at the session row count.
		return listWithPaging ? new QueryParameter[] { new QueryParameter<String>("page", selectionArgs[1]),
				new QueryParameter<String>("entries-per-page", "" + getSessionRowsPerPage()) } : null;
	}
}
