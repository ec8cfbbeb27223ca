/*
 * Title and value row for a colleague. It keeps the value TextView from its last bind so refresh
 * can update the shown text after the value changes.
 */
package de.fentaro.gwx4.adapter.datas;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.field.Field;

public class ColleagueData extends Data {
	/**
	 * Stays null until convertView runs.
	 */
	private TextView valueText;

	public ColleagueData(int itemType, String title, String value, Field field) {
		super(24);
		this.itemType = itemType;
		this.title = title;
		this.field = field;
		initValue(value);
	}

	@Override
	public void convertView(View convertView) {
		TextView titleText = (TextView)convertView.findViewById(R.id.title);
		valueText = (TextView)convertView.findViewById(R.id.value);

		titleText.setText(getTitle());
		valueText.setText(getValue());
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)titleText.getLayoutParams();
		lp.weight = 1.0f;
		titleText.setLayoutParams(lp);

		if(is_phone) {
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		}
	}

	/**
	 * Does nothing before the first bind. Afterwards it rewrites the text and notifies the adapter
	 * so the list redraws.
	 */
	public void refresh() {
		if(valueText != null) {
			valueText.setText(getValue());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void detachView(View v) {	
	}	
}
