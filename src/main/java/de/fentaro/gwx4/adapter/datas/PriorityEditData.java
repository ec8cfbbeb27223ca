/*
 * Editable variant of PriorityData. It binds the same row as its parent, also remembers the bound
 * value TextView and makes it clickable, and detachView removes that click handler again. A click
 * is forwarded to the inherited listener together with the row position, so the list dialog can
 * write into the remembered TextView.
 */
package de.fentaro.gwx4.adapter.datas;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.util.Utility;

/**
 * Editable priority value; a click on the value opens a list dialog.
 */
public class PriorityEditData extends PriorityData {

	/**
	 * Holds the value TextView from the latest convertView. The click handler passes it to the
	 * dialog, so it is null until the first bind.
	 */
	TextView value;

	public PriorityEditData(int itemType, String title, String priority,
			Field field, int fieldType) {
		super(16, itemType, title, priority, field,
				fieldType);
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
		setValueColor(value);

		value.setOnClickListener(clickListener);

	}

	@Override
	public void detachView(View v) {
		TextView valueTextView = (TextView) v.findViewById(R.id.value);
		valueTextView.setOnClickListener(null);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks do nothing unless the controller reports the browser as running and a
			// listener has been set.
			if (controller.isBrowserRunning()) {
				if (listener != null) {
					listener.openListDialogFor(PriorityEditData.this.value, position);
				}
			}
		}
	};

}
