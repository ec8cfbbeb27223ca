/*
 * Supplies the project-specific parts of a category list row to the CategoryCursorAdapter base.
 * The super constructor receives the project icon and the unknown-project fallback string. The sub
 * text is the project's start date. A status icon is placed in the row's plus-info view. Both
 * overrides read the current cursor row by column name through CursorUtility.
 */
package de.fentaro.gwx4.adapter.category;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.provider.entity.details.Project;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.XRMDateFormatter;

public class ProjectsCursorAdapter extends CategoryCursorAdapter{
	private static FileLogger.Logger logger = FileLogger.getLogger(ProjectsCursorAdapter.class.getSimpleName());

	public ProjectsCursorAdapter(String selectedGGUID, Context context, Cursor c) {
		super(selectedGGUID, context, c, R.drawable.objtype_project, R.string.unknown_project);
	}

	@Override
	protected String getSubText(Cursor c, Context context) {
		String result = "";

		// The value is boxed so an absent start date can arrive as null. Both null and -1 leave
		// the sub text empty.
		Long startDtTimestamp = CursorUtility.getLong(c, Project.STARTDATE.name);

		// -1 marks an invalid timestamp
		if (startDtTimestamp != null && startDtTimestamp != -1L)
			result = XRMDateFormatter.getFullDate(startDtTimestamp);

		return result;
	}

	@Override
	protected void setPlusInfo(BaseListViewHolder holderTag, Cursor c) {
		// Without a plus-info view the error is only logged and nothing is bound.
		if(holderTag.plusInfo == null) {
			logger.e("holder.plusInfo is null!");
		} else {
			String status = CursorUtility.getString(c, Project.STATUS.name);
			// A status with no index (-1) clears the background, so no status icon from a
			// previously bound row remains.
			if(Project.getStatusIndex(status) != -1) {
				holderTag.plusInfo.setBackgroundResource(Project.getStatusIconResId(status));
			} else {
				holderTag.plusInfo.setBackgroundResource(0);
			}
			// Width and height are forced to WRAP_CONTENT on every bind, so the view takes its
			// size from the status icon background. The 1sp text size keeps any text from
			// enlarging it.
			ViewGroup.LayoutParams params = holderTag.plusInfo.getLayoutParams();
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			holderTag.plusInfo.setTextSize(1);
			holderTag.plusInfo.setLayoutParams(params);
			holderTag.plusInfo.setVisibility(View.VISIBLE);
		}
	}
}
