/*
 * Shows opportunity rows with the start date as subtext and the PROBABILITY column as percentage
 * plus info.
 */
package de.fentaro.gwx4.adapter.categories;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.provider.entity.details.Opportunity;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.XRMDateFormatter;

public class OpportunityCategoriesCursorAdapter extends CategoriesCursorAdapter {
	public OpportunityCategoriesCursorAdapter(String selectedViewID, Context context, Cursor c) {
		super(selectedViewID, context, c, R.drawable.objtype_opportunity, R.string.unknown_opportunity);
	}
	@Override
	protected void setPlusInfo(BaseListViewHolder holder, Cursor cursor){
		// Replaces the base behaviour of hiding plus info; the probability is read as an int and
		// handed to setPercentPlusInfo.
		setPercentPlusInfo(holder, CursorUtility.getInt(cursor, Opportunity.PROBABILITY.name));
	}
	@Override
	protected String getSubText(Cursor cursor, Context context) {
		Long startdate = CursorUtility.getLong(cursor, Opportunity.START_DT.name);
		// Uses the full date without time; null or -1 means no start date and gives an empty
		// subtext.
		return startdate != null && startdate != -1?XRMDateFormatter.getFullDate(startdate):"";
	}
	
	protected Drawable getCategoriesDrawable(){
		return new IconBuilder(context.getResources()).buildOpportunityIcon(null);
	}
}
