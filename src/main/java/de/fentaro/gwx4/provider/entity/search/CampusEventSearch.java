/*
 * Searches events through a fixed external-service path with getArray instead of the full object
 * list. It sends the search text, the session's term gguid and paging, but no fields or order.
 */
package de.fentaro.gwx4.provider.entity.search;

import android.content.Context;
import android.os.Binder;

import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.exceptions.ServerException;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class CampusEventSearch extends BaseSearchEntity {

	public static final String EXTERNALSERVICE_CAMPUS_GETEVENTSBYLECTURERORTITLE = "/externalservice/campus/geteventsbylecturerortitle";

	public CampusEventSearch(BaseDetailsEntity parent) {
		super(parent);
	}



	@Override
	protected QueryParameter[] createQueryParameters(Context context, String[] projection, String[] selectionArgs, String sortOrder, String searchExp, StringBuilder selectColoumns) {


		// The session is looked up by the pid that Binder reports for the current call.
		// selectionArgs must still carry the page at index 2.
		QueryParameter[] qp = new QueryParameter[]{


				new QueryParameter("searchtext", searchExp),
				new QueryParameter("termgguid", mServerCalls.getSession(Binder.getCallingPid()).getSemesterGguid().idAsText),
				new QueryParameter("page", selectionArgs[2]),
				new QueryParameter("entries-per-page", getSessionRowsPerPage()),

		};


		return qp;
	}

	@Override
	protected String getRestPath(String viewPath) {
		// The view path is ignored, so view IDs in the URI do not change the request; the cache is
		// still keyed by the view ID.
		return EXTERNALSERVICE_CAMPUS_GETEVENTSBYLECTURERORTITLE;
	}

	@Override
	protected JSONArray getJsonArrayFromWebservice(String restPath, QueryParameter[] qp) throws IOException, JSONException, ServerException {
		return getArray(restPath, qp);
	}
}
