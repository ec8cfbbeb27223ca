/*
 * A list row that shows a caller-chosen icon and a title; the value is passed to setValue but not
 * drawn, and no listeners are attached, so detachView has nothing to undo.
 */
package de.fentaro.gwx4.adapter.datas;

import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx4.R;

public class GeneralOpenData extends Data {

	int iconResId = R.drawable.filetype_unknown;
	
	public GeneralOpenData(int iconResId, String title, String value) {
		
		super(32);
		itemType = 1;
		
		this.title = title;
		this.iconResId = iconResId;
		
		setValue(value);
	}
	
	@Override
	public void convertView(View convertView) {		
		ImageView image = (ImageView) convertView.findViewById(R.id.item_icon);
		// Looked up on each bind so a recycled view always takes this entry's icon.
		image.setImageDrawable(context.getResources().getDrawable(iconResId));
		
		TextView tvTitle = (TextView) convertView.findViewById(R.id.item_text);
		if (is_phone) {
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		}
		tvTitle.setText(getTitle());	
	}

	@Override
	public void detachView(View v) {
		
	}

	public int getIconResId() {
		return iconResId;
	}

}
