/*
 * Searches in a table with the "_campus" suffix and adds a fixed "lecturer" parameter of "1" to
 * the usual search, paging and ordering parameters.
 */
package de.fentaro.gwx4.provider.entity.search;

import android.content.Context;

import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class CampusContactSearch extends BaseSearchEntity {

	public CampusContactSearch(BaseDetailsEntity parent) {
		super(parent, "_campus");
	}

	@Override
	protected QueryParameter[] createQueryParameters(Context context, String[] projection, String[] selectionArgs, String sortOrder, String searchExp, StringBuilder selectColoumns) {
		// Unlike the base class, there is no contact-persons case here, so paging parameters are
		// always sent.
		QueryParameter[] qp = new QueryParameter[] {
				new QueryParameter("fields", projection == null ? getFieldString(query_fields) : selectColoumns),
				new QueryParameter("search", searchExp),
				new QueryParameter("lecturer", "1"),
				new QueryParameter("page", selectionArgs[2]),
				new QueryParameter("entries-per-page", getSessionRowsPerPage()),
				new QueryParameter("order-by", sortOrder)
		};
		return qp;
	}

}
