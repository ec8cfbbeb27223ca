/*
 * Shows project rows with the start date as subtext and the project status as an icon drawn in the
 * plus info view.
 */
package de.fentaro.gwx4.adapter.categories;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.provider.entity.details.Project;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.XRMDateFormatter;

public class ProjectCategoriesCursorAdapter extends CategoriesCursorAdapter {
	private static FileLogger.Logger logger = FileLogger.getLogger(ProjectCategoriesCursorAdapter.class.getSimpleName());
	 
	public ProjectCategoriesCursorAdapter(String selectedViewID, Context context, Cursor c) {
		super(selectedViewID, context, c, R.drawable.objtype_project, R.string.unknown_project);
	}
	@Override
	protected String getSubText(Cursor cursor, Context context) {
		Long startdate = CursorUtility.getLong(cursor, Project.STARTDATE.name);
		// A null or -1 start date counts as unset and yields an empty subtext.
		return (startdate != null && startdate != -1)?XRMDateFormatter.getFullDate(startdate):"";
	}
	protected Drawable getCategoriesDrawable(){
		return new IconBuilder(context.getResources()).buildProjectIcon(null);
	}
	
	@Override
	protected void setPlusInfo(BaseListViewHolder holder, Cursor cursor){
		if (holder.plusInfo==null){
			logger.e("holder.plusInfo is null!");
		}else{
			// Statuses that Project does not know (index -1) leave the view's background as it
			// was; known ones set their status icon as the background.
			String status = CursorUtility.getString(cursor, Project.STATUS.name);
			if (Project.getStatusIndex(status) != -1){
				holder.plusInfo.setBackgroundResource(Project.getStatusIconResId(status));
			}
			ViewGroup.LayoutParams lp = holder.plusInfo.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			// A text size of 1 keeps any text in the view from widening it, so the wrap_content
			// size follows the status icon set as background.
			holder.plusInfo.setTextSize(1f);
			holder.plusInfo.setLayoutParams(lp);
			// Unlike the base class, which hides plus info, project rows always show it once the
			// holder has the view.
			holder.plusInfo.setVisibility(View.VISIBLE);
		}
	}

}
