/*
 * Shows opportunities as list rows. The plus info shows the opportunity's probability as a
 * percentage, and the subtext shows the start date without a time. All other binding comes from
 * CategoryCursorAdapter.
 */
package de.fentaro.gwx4.adapter.category;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.provider.entity.details.Opportunity;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.XRMDateFormatter;

public class OpportunitiesCursorAdapter extends CategoryCursorAdapter {

	public OpportunitiesCursorAdapter(String selectedGGUID, Context context, Cursor c) {
		super(selectedGGUID, context, c, R.drawable.objtype_opportunity, R.string.unknown_opportunity);
	}

	@Override
	protected  void setPlusInfo(BaseListViewHolder holder, Cursor cursor) {
		// Replaces the base behaviour, which hides the plus info, with the PROBABILITY value shown
		// as a percentage.
		setPercentPlusInfo(holder, CursorUtility.getInt(cursor, Opportunity.PROBABILITY.name));
	}

	@Override
	protected String getSubText(Cursor crsr, Context context) {

		String subText = "";

		Long startDtTimestamp = CursorUtility.getLong(crsr, Opportunity.START_DT.name);
		if(startDtTimestamp != null && startDtTimestamp != -1) {
			// getFullDate shows only the date here, unlike the date-and-time subtext used by the
			// other adapters.
			subText = XRMDateFormatter.getFullDate(startDtTimestamp);
		}
		return subText;
	}

}
