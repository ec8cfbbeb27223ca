package de.fentaro.gwx4.adapter.datas;

import android.graphics.drawable.Drawable;

/**
 * A row of the calendar list: an appointment (flag 0) or a holiday (flag 1), which also keeps
 * its start and end time so the details can be opened for this occurrence.
 */
public class AppointmentData extends TwoRowsData {
	protected long startDate;
	protected long endDate;

	public AppointmentData(Drawable iconDrawable, String title, String subText, String gguidString, long startDate,
			long endDate, int flag, int itemType) {
		super(iconDrawable, title, subText, gguidString, flag, true, itemType);
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public Long getStartDate() {
		return startDate;
	}

	public Long getEndDate() {
		return endDate;
	}
}
