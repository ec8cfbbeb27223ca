/*
 * Shows phone calls as list rows. The subtext has the dialled number, the call's start time, or
 * both, and the icon is chosen by IconBuilder from the call's STATE.
 */
package de.fentaro.gwx4.adapter.category;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.entity.details.Phonecall;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;

public class PhonecallsCursorAdapter extends CategoryCursorAdapter {

	public PhonecallsCursorAdapter(String selectedGGUID, Context context, Cursor c) {
		super(selectedGGUID, context, c, R.drawable.objtype_phonecall, R.string.unknown_phonecall);
	}

	@Override
	protected String getSubText(Cursor crsr, Context context) {
		String number = CursorUtility.getString(crsr, Phonecall.DIALLEDNUMBER.name);
		String date_time = null;
		// Only a START_DT greater than zero is formatted, so null, zero and negative values show
		// no time.
		if (CursorUtility.getLong(crsr, Phonecall.START_DT.name) != null
				&& CursorUtility.getLong(crsr, Phonecall.START_DT.name) > 0) {
			date_time = XRMDateFormatter.getDateTimeWithDash(CursorUtility.getLong(crsr, Phonecall.START_DT.name));
		}
		// Example: number "12345" with a start time gives "12345", a line break, then the time. A
		// call with only a time shows just the time, and a call with neither gives "", which hides
		// the subtext.
		String subText = (Utility.isNotEmpty(number))?number:"";
		subText += (date_time!=null)?((!Utility.isEmpty(subText))?"\n":"")+date_time:"";
		return subText;
	}

	@Override
	protected Drawable getIconDrawable(Cursor crsr, Context context) {
		String state = CursorUtility.getString(crsr, Phonecall.STATE.name);
	
		IconBuilder ib = new IconBuilder(context.getResources());
		
		// The icon depends only on STATE, not on the fixed iconResId.
		Drawable icon = ib.buildPhonecallIcon(state);
		
		return icon;
	}

}
