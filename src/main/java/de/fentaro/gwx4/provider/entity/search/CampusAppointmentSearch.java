/*
 * Searches like the base entity but sends the search expression as the "room" parameter instead of
 * "search".
 */
package de.fentaro.gwx4.provider.entity.search;

import android.content.Context;

import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class CampusAppointmentSearch extends BaseSearchEntity {

	public CampusAppointmentSearch(BaseDetailsEntity parent) {
		super(parent);
	}

	@Override
	protected QueryParameter[] createQueryParameters(Context context, String[] projection, String[] selectionArgs, String sortOrder, String searchExp, StringBuilder selectColoumns) {
		// Fields fall back to the non-underscore short fields when no projection is given, and
		// selectionArgs must have a third entry for the page. The contact-persons case of the base
		// class does not apply.
		QueryParameter[] qp = new QueryParameter[] {
				new QueryParameter("fields", projection == null ? getFieldString(query_fields) : selectColoumns),
				new QueryParameter("room", searchExp),
				new QueryParameter("page", selectionArgs[2]),
				new QueryParameter("entries-per-page", getSessionRowsPerPage()),
				new QueryParameter("order-by", sortOrder)
		};
		return qp;
	}
}
