package de.fentaro.gwx4.adapter.category;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.entity.details.CampusModule;
import de.fentaro.gwx4.util.CampusModuleStateHelper;
import de.fentaro.gwx4.util.CursorUtility;

public class CampusModuleCursorAdapter extends CategoryCursorAdapter {
	
	/**
	 * Static and shared by every instance. It is built once with the application context,
	 * so that no closed screen is kept, and later adapters reuse it.
	 */
	public static CampusModuleStateHelper stateHelper;

	public CampusModuleCursorAdapter(String selectedGGUID, Context context, Cursor c) {
		super(selectedGGUID, context, c, 0, 0);
		if ( stateHelper == null ) {
			stateHelper = new CampusModuleStateHelper(context.getApplicationContext());
		}
	}

	@Override
	protected String getText(Cursor crsr, Context context) {
		String text = CursorUtility.getString(crsr, CampusModule.CAMO_ID.name);
		// The module id and name are joined with " - ", e.g. "M1" and "Math" give "M1 - Math".
		text += " - " + CursorUtility.getString(crsr, CampusModule.CAMO_NAME.name);

		return text;
	}

	@Override
	protected String getSubText(Cursor cursor, Context context) {
		String subText;
		
		subText = stateHelper.getStatusText(cursor);
		
		// check if we have a grade
		String grade = CursorUtility.getString(cursor, CampusModule.CAGR_GRADEINPUBLICATIONSYSTEM.name);
		// A present grade carries its own trailing " - ", so a missing grade leaves no doubled
		// separator. The result looks like "<status> - 2.0 - <credit label>: 5" or "<status> -
		// <credit label>: 5".
		if ( grade == null ) {
			grade = "";
		} else {
			grade += " - ";
		}
		subText = subText + " - " + grade +
				context.getString(R.string.credit_points) + ": " + CursorUtility.getInt(cursor, CampusModule.CSMO_CREDITS.name);
		
		return subText;
	}

	@Override
	protected Drawable getIconDrawable(Cursor crsr, Context context) {
		Drawable drawable = null;
		// get iconres:
		Integer iconResId = stateHelper.getIconResId(crsr);
		// No icon resource for this state means the row shows no icon.
		if ( iconResId == null ) {
			// default behaviour
			return drawable;
		}
		drawable = context.getResources().getDrawable(iconResId);
		return drawable;
	}

	
}
