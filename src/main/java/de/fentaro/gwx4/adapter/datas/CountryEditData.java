/*
 * Editable country row that displays the country name as its value and keeps the country code
 * separately. Tapping the value asks the listener to open a list dialog for the value TextView and
 * this row's position. detachView removes the tap handler from a recycled view.
 */
package de.fentaro.gwx4.adapter.datas;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.util.Utility;

public class CountryEditData extends TitleValueEditData {
	/**
	 * Country code kept apart from the displayed name and set only through setCode.
	 */
	private String code;
	private TextView value;

	public CountryEditData(int itemType, String title, String value, Field field, String code) {
		super(21, itemType, title, value, field);		
        setCode(code);
	}
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public void convertView(View convertView) {
		TextView title = (TextView) convertView.findViewById(R.id.title);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)title.getLayoutParams();
		lp.weight = 1.0f;
		title.setLayoutParams(lp);		
		// Overwritten on every bind, so the dialog always receives the TextView from the latest
		// bind.
		value = (TextView) convertView.findViewById(R.id.value);						
		if(is_phone) {
        	title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        	value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }
		
		// An empty title hides the title view instead of showing a blank label.
		if(Utility.isEmpty(getTitle())) {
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
			// Taps are ignored unless the browser is running and a listener was handed over. The
			// position is the one from setBeforeConvert.
			if(controller.isBrowserRunning() && listener != null) {  
				listener.openListDialogFor(CountryEditData.this.value, position);
			}
		}
	};

	@Override
	public void detachView(View v) {
		TextView value = (TextView) v.findViewById(R.id.value);
		value.setOnClickListener(null);
	}
	
}
