/*
 * Loads campus events of one field of study from a fixed service path using getArray. It links the
 * campusEventSearch entity, so a detail load through queryNet also updates the matching search
 * row. List requests are sent only when paged, and the field GGUID is taken from the last
 * selection argument.
 */
package de.fentaro.gwx4.provider.entity.details;

import android.content.Context;
import android.net.Uri;

import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.search.BaseSearchEntity;

import java.util.Set;

import org.json.JSONArray;

public class CampusEvent extends BaseDetailsEntity {

	public static final Field RWEV_TYPE = new Field("RWEV_TYPE", "TEXT");
	public static final Field RWEV_TERM = new Field("RWEV_TERM", "TEXT");
	public static final Field RWEV_TITLEGER = new Field("RWEV_TITLEGER", "TEXT");
	public static final Field RWEV_COURSENUMBER = new Field("RWEV_COURSENUMBER", "TEXT");
	public static final Field RWEV_SWS = new Field("RWEV_SWS", "TEXT");
	public static final Field RWEV_ECTS = new Field("RWEV_ECTS", "TEXT");
	public static final Field RWEV_LANGUAGE = new Field("RWEV_LANGUAGE", "TEXT");
	public static final Field RWEV_DESCRGER = new Field("RWEV_DESCRGER", "TEXT");
	public static final Field RWEV_PREDECESSOR = new Field("RWEV_PREDECESSOR", "TEXT");

	public CampusEvent() {
		super("rwthevent", false, new Field[] { DELETE_MARK, ACCOUNT_ID, GGUID, RWEV_TYPE,
				RWEV_TERM, RWEV_TITLEGER, RWEV_COURSENUMBER, RWEV_SWS, RWEV_ECTS, RWEV_LANGUAGE,
				RWEV_DESCRGER, RWEV_PREDECESSOR, ETAG, SERVER_SORT_ORDER }, new Set[] { newSet(ACCOUNT_ID,
				GGUID) }, new Field[]{GGUID, RWEV_TITLEGER, RWEV_TYPE});
	}

	@Override
	public String getQueryListNetRestPath(Context context, Uri uri) {
		return "/externalservice/campus/geteventsbyfield";
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		// Returns null for paged calls or when the first argument is "_campus". selectionArgs must
		// hold at least one element.
		return selectionArgs.length > 1 || selectionArgs[0].equals("_campus") ? null : selectionArgs;
	}

	@Override
	protected JSONArray getArrayFromServer(String restPath, QueryParameter[] queryParameters) throws Exception {
		return getArray(restPath, queryParameters);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected QueryParameter<String>[] getQueryParametersForQueryListNet(String[] selectionArgs, String sortOrder) {

		boolean listWithPaging = selectionArgs.length > 1;

		// For {"parent","1","fieldGguid"} this sends fieldgguid=fieldGguid, page 1 and the session
		// row count. With a single argument no parameters are sent.
		return listWithPaging ? new QueryParameter[] {
				new QueryParameter<String>("fieldgguid", selectionArgs[selectionArgs.length - 1]),
				new QueryParameter<String>("page", selectionArgs[1]),
				new QueryParameter<String>("entries-per-page", "" + getSessionRowsPerPage()) } : null;
	}

	@Override
	public BaseSearchEntity getSearchForDetails() {
		// Linking this entity makes queryNet copy fresh detail values into the matching campus
		// event search row.
		return getEntities().campusEventSearch;
	}
}
