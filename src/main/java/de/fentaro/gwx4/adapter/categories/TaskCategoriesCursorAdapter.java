package de.fentaro.gwx4.adapter.categories;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.adapter.datas.TaskStatusEditData;
import de.fentaro.gwx4.provider.entity.details.Task;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.IconBuilder;

/**
 * TaskCategoriesCursorAdapter is the adapter for the task categories view. It returns the subText in the
 format: "<percentage>%, <status>"
 *
 */
public class TaskCategoriesCursorAdapter extends CategoriesCursorAdapter {
	
	/**
	 * Creates a new instance of TaskCategoriesCursorAdapter.
	 * It provides icons for different priorities.
	 * @param selectedGGUID the GGUID of the initially selected entry
	 * @param context the context for resources
	 * @param c the cursor with data
	 */
	public TaskCategoriesCursorAdapter(String selectedGGUID, Context context,
			Cursor c) {		
		// Calls with no title fall back to the unknown-task string. The task icon is the
		// placeholder until each bind sets the priority-based icon.
		super(selectedGGUID, context, c, R.drawable.objtype_task, R.string.unknown_task);
	}

	/**
	 * getSubText returns percentage of completion and the text of the status in more detail:
	 * "70%, started later"
	 */
	@Override
	protected String getSubText(Cursor crsr, Context context) {
		// return percentage & status:
		String percentage = CursorUtility.getString(crsr, Task.WORKINGPERCENT.name);
		String status = CursorUtility.getString(crsr, Task.WORKINGSTATUS.name);
		
		// get status if empty
		if ( status == null ) {
			// With no status text in the row, one is derived from the completion percentage
			// instead.
			status = TaskStatusEditData.getStatusFromPercent(percentage, context, null);
		}
		// merge if possible
		String subText = "";
		// Each part is added only when it is non-empty. Percentage "70" and status "started later"
		// give "70%, started later".
		if (percentage != null && !percentage.equals("")) {
			subText = subText + percentage + "%";
		}
		if (status != null && !status.equals("")) {
			subText = subText + (subText.equals("") ? "" : ", ") + status;
		}
		return subText;
	}
	
	/**
	 * getIconDrawable queries the icon dynamically (based on priority)
	 */
	@Override
	protected Drawable getIconDrawable(Cursor crsr, Context context) {
		// The icon varies per row with the task priority.
		String priority = CursorUtility.getString(crsr, Task.PRIORITY.name);
		IconBuilder ib = new IconBuilder(context.getResources());
		Drawable drawable = ib.buildTaskIcon(priority);
		return drawable;
	}
	
	/**
	 * getCategoriesDrawable provides the default icon of the task.
	 */
	@Override
	protected Drawable getCategoriesDrawable() {
		IconBuilder ib = new IconBuilder(context.getResources());
		// A null priority gives the icon that does not depend on any row.
		Drawable drawable = ib.buildTaskIcon(null);
		return drawable;
	}
	
	@Override
	protected  void setPlusInfo(BaseListViewHolder holder, Cursor cursor) {
		// The plus info shows the completion percentage, read as an int from the same column as
		// the subtext.
		setPercentPlusInfo(holder, CursorUtility.getInt(cursor, Task.WORKINGPERCENT.name));
	}

}
