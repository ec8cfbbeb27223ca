/*
 * Shows job rows with KEYWORD as text and the start date and time as subtext, using the job icon.
 */
package de.fentaro.gwx4.adapter.categories;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.entity.details.Job;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.XRMDateFormatter;

/**
 * icon -> objtype_job
 * text -> job.keyword 
 * subtext -> job.start_dt 
 * plusinfo -> -
 *
 */
public class JobCategoriesCursorAdapter extends CategoriesCursorAdapter {
	public JobCategoriesCursorAdapter(String selectedViewID, Context context, Cursor c) {
		super(selectedViewID, context, c, R.drawable.objtype_job, R.string.unknown_job);
	}
	@Override
	protected String getSubText(Cursor cursor, Context context) {
		Long startdate = CursorUtility.getLong(cursor, Job.START_DT.name);
		// A null or -1 start time counts as unset and yields an empty subtext, which hides the
		// subtext view.
		return startdate != null  && startdate != -1?XRMDateFormatter.getDateTimeWithDash(startdate):"";
	}
	
	protected Drawable getCategoriesDrawable(){
		return new IconBuilder(context.getResources()).buildJobIcon(null);
	}
	

}
