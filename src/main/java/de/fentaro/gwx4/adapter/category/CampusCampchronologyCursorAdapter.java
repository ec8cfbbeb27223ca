/*
 * Shows camp chronology entries as list rows. The heading is the entry's keyword, and the subtext
 * is the insert timestamp formatted as date and time. All binding and selection handling comes
 * from CategoryCursorAdapter.
 */
package de.fentaro.gwx4.adapter.category;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.entity.details.CampusCampchronology;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.XRMDateFormatter;

public class CampusCampchronologyCursorAdapter extends CategoryCursorAdapter {

	public CampusCampchronologyCursorAdapter(String selectedGGUID, Context context, Cursor c) {
		// If the keyword is empty, the base adapter shows the unknown-task string as the heading.
		super(selectedGGUID, context, c, R.drawable.objtype_campchronology, R.string.unknown_task);
	}

	@Override
	protected String getText(Cursor cursor, Context context) {
		String course = CursorUtility.getString(cursor, CampusCampchronology.CACH_KEYWORD.name);
		return course;
	}
	
	@Override
	protected String getSubText(Cursor cursor, Context context) {
		String subText = "";

		Long startDT = CursorUtility.getLong(cursor, CampusCampchronology.INSERTTIMESTAMP.name);
		// A null or -1 timestamp leaves the subtext empty, and the base adapter then hides the
		// subtext view.
		if(startDT != null && startDT != -1) {
			subText = XRMDateFormatter.getDateTimeWithDash(startDT);
		}
		
		return subText;
	}
}
