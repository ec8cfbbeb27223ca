/*
 * Report categories, whose cached list is read with each category's report history joined on. The
 * list query is written by hand in queryListCache rather than going through the inherited query.
 */
package de.fentaro.gwx4.provider.entity.category;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx4.provider.entity.ReportHistoryEntity;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class ReportCategory extends BaseCategoryEntity {

	public ReportCategory(final BaseDetailsEntity parent) {
		super(parent, "report", "report/view");
	}
	
	@Override
	public Cursor queryListCache(Context context, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Delegates with a null parent view id and page 0.
		return queryListCache(context, uri, projection, selection, selectionArgs, sortOrder, null, 0);

	}
	
	public Cursor queryListCache(Context context, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder, String parentViewID, int page) {
		final SQLiteDatabase db = getDBHelper(context).getReadableDatabase();
		
		// The table names are written out and must match the "report" prefix plus "_category".
		// LEFT JOIN keeps categories that have no history, with null history columns. sortOrder is
		// used as given, without the parseCollateLocalized step the base class applies.
		String MY_QUERY = "" 
				+ "SELECT *"
				+ " FROM " 
				+ "report_category a" 
				+ " LEFT JOIN "
				+ "report_history b" 
				+ " ON " 
				+ "a." + VIEWID.name + "=" + "b." + ReportHistoryEntity.GGUID.name 
				+ " WHERE " 
				+ "a." + SERVER_ID.name+"="+getServerId() 
				+ " ORDER BY " 
				+ sortOrder;
		
		return db.rawQuery( MY_QUERY, new String[0]);
	}
}
