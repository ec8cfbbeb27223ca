/*
 * Editable task status row. convertView fills the title and value like the priority rows and makes
 * the value open a list dialog through the inherited listener, and refresh rewrites the bound
 * value text after the value has changed. The static getStatusFromPercent derives a status from a
 * completion percentage, either as a code from the field's list of possible values or as a
 * localized string.
 */
package de.fentaro.gwx4.adapter.datas;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.dialog.ListDialogItem;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;

/**
 * Editable task status; a click on the value opens a list dialog.
 */
public class TaskStatusEditData extends Data {

	/**
	 * The value TextView from the latest convertView; refresh and the click handler use it.
	 */
	private TextView value;

	public TaskStatusEditData(int itemtype, String title, String value, Field field, int fieldtype) {
		super(14);
		this.fieldType = fieldtype;
		this.itemType = itemtype;
		this.title = title;
		this.field = field;
		initValue(value);
	}

	/**
	 * Maps a completion percentage to a status: the field's possible values if present,
	 * otherwise the localized status strings. Returns an empty string for unparsable input.
	 */
	public static String getStatusFromPercent(String taskPercent, Context ctx,TaskStatusEditData statusData){
		// Stays empty when the percentage parses but is above 100, for example "150".
		String status="";
		int percentInt = 0;
		try {
			// A null or non-numeric percentage throws here and yields the empty status.
			percentInt = Integer.valueOf(taskPercent);
		} catch (Exception e) {
			return status;
		}
		ArrayList<ListDialogItem> possibleValues = null;
		if (statusData != null && statusData.getField() != null) {
			possibleValues = statusData.getField().getPossibleValues();
		}

		if (possibleValues == null) {
			if (percentInt == 0) {
				status = ctx.getString(R.string.tasks_not_started);
			} else if (percentInt < 100) {
				status = ctx.getString(R.string.tasks_in_progress);
			} else if (percentInt == 100) {
				status = ctx.getString(R.string.tasks_completed);
			}
		} else {
			// List positions 0, 1 and 2 stand for not started, in progress and completed, so the
			// field's list must hold at least three items. Example: "40" is neither 0 nor 100, so
			// item 1's code is returned; a negative percentage also lands there.
			if (percentInt == 0) {
				status = statusData.getField().getItemFromList(0).getCode();
			} else if (percentInt < 100) {
				status = statusData.getField().getItemFromList(1).getCode();
			} else if (percentInt == 100) {
				status = statusData.getField().getItemFromList(2).getCode();
			}
		}
		return status;
	}

	@Override
	public void convertView(View convertView) {

		TextView title;
		title = (TextView) convertView.findViewById(R.id.title);
		value = (TextView) convertView.findViewById(R.id.value);

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
		lp.weight = 1.0f;
		title.setLayoutParams(lp);

		if (is_phone) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		}

		if (Utility.isEmpty(getTitle())) {
			title.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.VISIBLE);
			title.setText(getTitle());
		}

		value.setText(getValue());
		value.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks are ignored unless the browser is running and a listener is set.
			if(controller.isBrowserRunning()) {
				if(listener != null) {
					listener.openListDialogFor(TaskStatusEditData.this.value, position);
				}
			}
		}
	};

	@Override
	public void detachView(View view) {
		TextView valueTextView = (TextView) view.findViewById(R.id.value);
		valueTextView.setOnClickListener(null);

	}

	/**
	 * Before the first bind there is no view, and the call does nothing.
	 */
	public void refresh() {
		if(value != null)
			value.setText(getValue());
	}

}
