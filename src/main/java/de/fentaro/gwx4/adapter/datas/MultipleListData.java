/*
 * A title/value row for a field holding several list values; the text is always the field's label
 * lookup for the raw value, and tapping it asks the listener to open a list dialog for this
 * position. The value TextView is kept in a field so the click handler can pass it along.
 */
package de.fentaro.gwx4.adapter.datas;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.util.Utility;

public class MultipleListData extends TitleValueData{

	private TextView value;
	
	public MultipleListData(int itemType, String title, String value, Field f) {
		super(20, itemType, title, value, f);
	}

	@Override
	public void convertView(View v) {		
		TextView title = (TextView) v.findViewById(R.id.title);
		value = (TextView) v.findViewById(R.id.value);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
		lp.weight = 1;
		title.setLayoutParams(lp);
		
		if (onClickListener != null) {
			value.setOnClickListener(onClickListener);
		}
		
		final float dpMultiplier = context.getResources().getDisplayMetrics().density;
		int basePadding = (int) (10 * dpMultiplier);
		int moreSpacing = basePadding;
		// The title is hidden when empty or when the field type is 1, and then the value keeps the
		// narrower 10 dp side padding instead of 30 dp.
		if (!Utility.isEmpty(getTitle()) && getField().getType() != 1) {
			moreSpacing = (int) (30 * dpMultiplier);
			title.setVisibility(View.VISIBLE);
			title.setText(getTitle());
		} else {
			title.setVisibility(View.GONE);
		}
		
				
		value.setText(field.getLabelFromList(getValue()));
		logger.e("XXX - values: " + getValue());
		logger.e("XXX - labels: " + field.getLabelFromList(getValue()));
		
		if (is_phone) {
			value.setPadding(moreSpacing, basePadding, moreSpacing, basePadding);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		}
		
		value.setOnClickListener(clickListener);

	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Ignored while the controller reports the browser as not running.
			if (!controller.isBrowserRunning())
				return;
			
			if (listener != null) {
				listener.openListDialogFor(value, position);
			}
		}
	};
	
	@Override
	public void detachView(View view) {
		((TextView) view.findViewById(R.id.value)).setOnClickListener(null);
	}

}
