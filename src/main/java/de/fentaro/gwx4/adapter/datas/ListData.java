/*
 * A title/value row whose text is a country name for field type 7, a label from the field's
 * possible values, or the raw value; tapping it opens a list dialog through the listener.
 * convertView keeps the value TextView in a field so the click handler can pass it on with the row
 * position.
 */
package de.fentaro.gwx4.adapter.datas;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.util.Utility;

import java.util.Locale;

public class ListData extends TitleValueData {

	private TextView valueTextView;
	
	public ListData(final int itemType, final String title, final String value, final Field f) {
		super(19, itemType, title, value, f);
	}
	
	public String getDisplayValue() {
		final Field f = field;
		if (f != null) {
			// field type 7: country code, shown as localized country name
			if (f.getType()==7 && !Utility.isEmpty(getValue())) {  
				// Case and surrounding spaces are normalized before lookup, e.g. " de" becomes
				// "DE" and is shown as the country's name in the default display language; an
				// empty name falls through to the list lookup.
				final Locale locale = new Locale(Utility.getDeviceLanguageCode(), getValue().toUpperCase().trim());				
				final String country = locale.getDisplayCountry();
				if (!Utility.isEmpty(country)) {
					return country;
				}
			}
			
			if (f.getPossibleValues() != null && !f.getPossibleValues().isEmpty()) {
				return f.getLabelFromList(getValue());
			}
		}
		
		return getValue();
	}
	
	@Override
	public void convertView(final View v) {		
		final TextView title = (TextView) v.findViewById(R.id.title);
		valueTextView = (TextView) v.findViewById(R.id.value);
		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
		lp.weight = 1;
		title.setLayoutParams(lp);
		
		final float dpMultiplier = context.getResources().getDisplayMetrics().density;
		int basePadding = (int) (10 * dpMultiplier);
		// Side padding is 10 dp, or 30 dp when the title shows; at density 2.0 that is 20 or 60
		// px, applied only on phones.
		int moreSpacing = basePadding;
		if (!Utility.isEmpty(getTitle()) && getField().getType() != 1) {
			moreSpacing = (int) (30 * dpMultiplier);
			title.setVisibility(View.VISIBLE);
			title.setText(getTitle());
		} else {
			title.setVisibility(View.GONE);
		}
				
		valueTextView.setText(getDisplayValue());
		
		if (is_phone) {
			valueTextView.setPadding(moreSpacing, basePadding, moreSpacing, basePadding);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		}

		valueTextView.setOnClickListener(clickListener);
	}
   
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			// Taps are ignored unless the controller reports the browser as running.
			if (!controller.isBrowserRunning())
				return;
			
			if (listener != null) {
				listener.openListDialogFor(valueTextView, position);
			}
		}
	};
	
	@Override
	public void detachView(final View view) {
		((TextView) view.findViewById(R.id.value)).setOnClickListener(null);		
	}
}
