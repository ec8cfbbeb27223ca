/*
 * Shows a numeric status value as a colored icon plus a label from the shorthand_text_status_texts
 * string array; statuses 0, 1 and 2 pick red, yellow and green icons.
 */
package de.fentaro.gwx4.adapter.datas;

import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx4.R;

public class HVShorthandTextStatusData extends Data {

	public HVShorthandTextStatusData(int itemType, String title, String value, int fieldType) {		
		super(31);		
		this.fieldType = fieldType;
		this.itemType = itemType;
		this.title = title;		
		initValue(value);
	}
		
	@Override
	public void convertView(View convertView) {
		ImageView statusImage = (ImageView) convertView.findViewById(R.id.icon);
		TextView statusText = (TextView) convertView.findViewById(R.id.label);
		if (is_phone) {
			statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		}
		
		// A null value clears the icon and text of a recycled view and returns early.
		String v = getValue();		
		if (v==null) {
			statusImage.setImageDrawable(null);
			statusText.setText("");
			return;
		}
		
		try {
			// Parsing runs inside the try so a value like "abc" lands in the catch instead of
			// ending the bind with an exception.
			int status = Integer.parseInt(v);
			
			String[] status_texts = context.getResources().getStringArray(R.array.shorthand_text_status_texts);
						
			// Red is the fallback: any status outside 0 to 2, negative ones included, keeps this
			// icon.
			int imgResId = R.drawable.project_status_red;
			
			switch (status) {
				case 0:
					imgResId = R.drawable.project_status_red;
					break;
										
				case 1:
					imgResId = R.drawable.project_status_yellow;
					break;
									
				case 2:
					imgResId = R.drawable.project_status_green;
					break;	
			}
			statusImage.setImageResource(imgResId);
			
			// The label comes from the array only when the status is a valid index; otherwise the
			// number itself is shown, e.g. status 7 with a three-entry array shows "7".
			if (status>=0 && status<status_texts.length) {
				statusText.setText(status_texts[status]);			
			} else {
				statusText.setText(String.valueOf(status));
			}			
			
		} catch (NumberFormatException e) {
			// Non-numeric values are logged and the views are cleared.
			logger.e("", e);
			statusImage.setImageDrawable(null);
			statusText.setText("");
		}
	}

	@Override
	public void detachView(View view) {
		
	}
}
