/*
 * Shows course structure nodes as list rows with only a heading and no icon. Before each row is
 * bound, it marks whether the node can be chosen: a node with no children is a leaf, so
 * decisionFlag is set to true only when CHILDCOUNT is zero.
 */
package de.fentaro.gwx4.adapter.category;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;

import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.provider.entity.details.CampusCourseStructure;
import de.fentaro.gwx4.util.CursorUtility;

public class CampusCourseStructureCursorAdapter extends CategoryCursorAdapter {

	public CampusCourseStructureCursorAdapter(String selectedGGUID, Context context, Cursor c) {
		// Zero for both resource ids, because this adapter supplies no fallback icon or unknown
		// text of its own.
		super(selectedGGUID, context, c, 0, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		BaseListViewHolder holder = (BaseListViewHolder)view.getTag();
		// A view without a holder is skipped entirely here, so the base bindView is not reached
		// and nothing is logged.
		if ( holder != null ) {
			int childCount = 0;
			// A missing CHILDCOUNT value defaults to 0, so the node is treated as a leaf.
			childCount = CursorUtility.getInt(cursor, CampusCourseStructure.CHILDCOUNT.name, 0);
			
			// check if we have childs -> if we have childs -> we are no endnode -> no decision (auswahl)
			holder.decisionFlag = childCount == 0;
			// The flag is set before the base bind runs, so it is already on the holder during
			// that bind.
			super.bindView(view, context, cursor);
		}
	}

	@Override
	protected String getText(Cursor crsr, Context context) {
		String text = CursorUtility.getString(crsr, CampusCourseStructure.KEYWORD.name);

		return text;
	}

	@Override
	protected String getSubText(Cursor cursor, Context context) {		
		// A null subtext is shown as an empty string, and the subtext line is hidden.
		return null;
	}

	@Override
	protected Drawable getIconDrawable(Cursor crsr, Context context) {
		// A null drawable clears the icon view for every row.
		return null;
	}

}
