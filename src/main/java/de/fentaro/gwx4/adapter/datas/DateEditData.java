/*
 * Date row whose displayed value comes from a timestamp rather than a stored string. getValue
 * formats it as a full date for whole-day fields (field type 6) and as date and time otherwise.
 * Change tracking compares the initial and current timestamps, and a tap asks the listener to open
 * a date picker for this item.
 */
package de.fentaro.gwx4.adapter.datas;

import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;

public class DateEditData extends TitleValueEditData {
	/**
	 * Initial timestamp used by isModified; invalidate sets it to INVALID_TIMESTAMP.
	 */
	protected long timestamp0;
	protected long timestamp;
	
	private boolean isWholeDay;
	/**
	 * Value view from the last bind, used by refresh; it stays null before convertView.
	 */
	private TextView dateText;
	
	public static final int INVALID_TIMESTAMP = -1;

	public DateEditData(int itemType, String title, Field field, long timestamp) {
		// The empty string passed up is replaced by initValue(getValue()) below. isWholeDay must
		// be set before that call because getValue depends on it, and getField() must be non-null.
		super(18, itemType, title, "", field);
		this.timestamp0 = timestamp;	
		this.timestamp = timestamp;	
		this.isWholeDay = getField().getType() == 6;
		initValue(getValue());
	}
	
	public long getTimeStamp() {
		return timestamp;
	}
	
	public void setTimeStamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setWholeDay(boolean isWholeDay) {
		this.isWholeDay = isWholeDay;
	}
	
	public boolean isWholeDay() {
		return isWholeDay;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			if(controller.isBrowserRunning() && listener != null) {
				listener.openDatePickerDialogFor(DateEditData.this);
			}
		}
	};				
	
	/**
	 * Does nothing before the first bind. Afterwards it shows the newly formatted timestamp and
	 * notifies the adapter so the list redraws.
	 */
	public void refresh() {
		if(dateText != null) {
			dateText.setText(getValue());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public String getValue() {
		// A timestamp of 0 or -1 yields null. Other timestamps use getFullDate for whole-day rows
		// and getDateTimeWithDash otherwise.
		return (timestamp != 0 && timestamp != INVALID_TIMESTAMP) ? isWholeDay ? XRMDateFormatter.getFullDate(timestamp) : 
				XRMDateFormatter.getDateTimeWithDash(timestamp) : null;
	}
	
	@Override
	public boolean isModified() {	
		// Only the timestamps are compared, so toggling whole-day alone does not count as a
		// change.
		return timestamp0 != timestamp;
	}
	
	@Override
	public void convertView(View convertView) {
		TextView title = (TextView) convertView.findViewById(R.id.title);
		dateText = (TextView) convertView.findViewById(R.id.value);
		// An empty filter array removes any input filters left on the recycled TextView, such as a
		// length limit.
		InputFilter[] filter = new InputFilter[0];
		dateText.setFilters(filter);   	

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)title.getLayoutParams();
		lp.weight = 1.0f;
		title.setLayoutParams(lp);
		
        if(is_phone) {
        	title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        	dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }
		
		if(Utility.isEmpty(getTitle())) {
			title.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.VISIBLE);
			title.setText(getTitle());
		}			

		dateText.setText(getValue());
		dateText.setOnClickListener(clickListener);
	}
	
	@Override
	public void detachView(View v) {
		TextView dateText = (TextView) v.findViewById(R.id.value);
		dateText.setOnClickListener(null);
	}

	@Override
	public void invalidate() {
		// With the initial timestamp at -1, any current timestamp other than -1 counts as
		// modified.
		timestamp0 = INVALID_TIMESTAMP;
	}	
}
