/*
 * Shows phone call rows with an icon built from the call state and a subtext holding the dialled
 * number and the start time.
 */
package de.fentaro.gwx4.adapter.categories;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.entity.details.Phonecall;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;

/**
 * icon -> built from phonecall.state
 * text -> phonecall.keyword
 * subtext -> phonecall.dialednumber, phonecall.start_dt
 * plusinfo -> -
 *
 */
public class PhonecallCategoriesCursorAdapter extends CategoriesCursorAdapter {
	
	public PhonecallCategoriesCursorAdapter(String selectedViewID, Context context, Cursor c) {
		super(selectedViewID, context, c, R.drawable.objtype_phonecall, R.string.unknown_phonecall);
	}

	
	@Override
	protected String getSubText(Cursor cursor, Context context) {
		String leftText 	= CursorUtility.getString(cursor, Phonecall.DIALLEDNUMBER.name);
		String rightText 	= null;
		
		Long timestamp	= CursorUtility.getLong(cursor, Phonecall.START_DT.name);
		// Only positive timestamps are formatted; null, zero and negative values leave the time
		// out.
		if (timestamp != null && timestamp > 0) {
			rightText 		= XRMDateFormatter.getDateTimeWithDash(timestamp);
		}
		String subText = Utility.isNotEmpty(leftText) ? leftText : "";
		// With both parts the time goes on a second line, as "number\ntime"; with no number the
		// time stands alone, and with neither the subtext is empty and hidden.
		subText +=  rightText!=null ? (subText.trim().equals("")?rightText:"\n"+rightText)  : "";
		
		return subText;
	}
	protected Drawable getCategoriesDrawable(){
		return new IconBuilder(context.getResources()).buildPhonecallIcon(null);
	}
	
	@Override
	protected Drawable getIconDrawable(Cursor cursor, Context context){
		// The state column selects the icon variant; the category icon passes null to get the
		// plain phone call icon.
		String state 	 		= CursorUtility.getString(cursor, Phonecall.STATE.name);

		IconBuilder ib 				= new IconBuilder(context.getResources());	
				
		Drawable icon 				= ib.buildPhonecallIcon(state);
		return icon;
	}

}
