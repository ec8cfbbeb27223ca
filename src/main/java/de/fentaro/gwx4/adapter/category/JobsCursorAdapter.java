/*
 * Shows jobs as list rows with the job's start date and time as the subtext. Every other part of
 * the row comes from CategoryCursorAdapter.
 */
package de.fentaro.gwx4.adapter.category;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.entity.details.Job;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.XRMDateFormatter;

public class JobsCursorAdapter extends CategoryCursorAdapter {

	public JobsCursorAdapter(String selectedGGUID, Context context, Cursor c) {
		super(selectedGGUID, context, c, R.drawable.objtype_job, R.string.unknown_job);
	}

	@Override
	protected String getSubText(Cursor crsr, Context context) {
		String subText = "";

		// A null or -1 START_DT leaves the subtext empty, and the base adapter then hides the
		// line.
		Long startDtTimestamp = CursorUtility.getLong(crsr, Job.START_DT.name);
		if(startDtTimestamp != null && startDtTimestamp != -1) {
			subText = XRMDateFormatter.getDateTimeWithDash(startDtTimestamp);
		}

		return subText;
	}

}
