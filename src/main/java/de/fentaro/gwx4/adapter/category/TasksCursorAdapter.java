/*
 * Supplies task rows to the category adapter. The sub text is built from the working percent and
 * status, the icon from the priority via IconBuilder, and the plus-info from the working percent
 * via the base class's setPercentPlusInfo.
 */
package de.fentaro.gwx4.adapter.category;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.adapter.datas.TaskStatusEditData;
import de.fentaro.gwx4.provider.entity.details.Task;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.Utility;

public class TasksCursorAdapter extends CategoryCursorAdapter{
	public TasksCursorAdapter(String selectedGGUID, Context context, Cursor c) {
		super(selectedGGUID, context, c, R.drawable.objtype_task, R.string.unknown_task);
	}


	@Override
	protected String getSubText(Cursor c, Context context) {
		String percent = CursorUtility.getString(c, Task.WORKINGPERCENT.name);
		String stateName = CursorUtility.getString(c, Task.WORKINGSTATUS.name);

		// Only a null status falls back to a name derived from the percent. An empty status string
		// is kept and then skipped below.
		if(stateName == null) {
			stateName = TaskStatusEditData.getStatusFromPercent(percent, context, null);
		}

		String result = "";

		// A percent of "50" with status "In progress" gives "50%, In progress". An empty percent
		// gives just the status, and both empty give "".
		if(Utility.isNotEmpty(percent)) {
			result += percent + "%";
		}
		if(Utility.isNotEmpty(stateName)) {
			result += (result.isEmpty() ? "" : ", ") + stateName;
		}

		return result;

	}

	@Override
	protected Drawable getIconDrawable(Cursor c, Context context) {
		String priority = CursorUtility.getString(c, Task.PRIORITY.name);
		// A new IconBuilder is created for every bound row.
		IconBuilder iconBuilder = new IconBuilder(context.getResources());
		return iconBuilder.buildTaskIcon(priority);
	}



	@Override
	protected void setPlusInfo(BaseListViewHolder holderTag, Cursor c) {
		// Reads the same column as getSubText, but as an int for the percent display.
		int workingPercent = CursorUtility.getInt(c, Task.WORKINGPERCENT.name);		
		setPercentPlusInfo(holderTag, workingPercent);

	}
}
