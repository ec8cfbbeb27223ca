/*
 * Button row showing its title in text_color_right and forwarding clicks to the listener supplied
 * by the adapter. It shares data type 23 with ButtonData.
 */
package de.fentaro.gwx4.adapter.datas;

import android.view.View;
import android.widget.TextView;

import de.fentaro.gwx4.R;

public class CompanyContactPersonButtonData extends Data {

	public CompanyContactPersonButtonData(String title, int itemType) {
		super(23);
		this.itemType = itemType;
		this.title = title;
	}

	@Override
	public void convertView(View convertView) {				
		TextView tvTitle = (TextView)convertView.findViewById(R.id.item_title);
		tvTitle.setTextColor(convertView.getResources().getColor(R.color.text_color_right));
		tvTitle.setText(getTitle());
		if(onClickListener != null) {
			convertView.setOnClickListener(onClickListener);
		}
	}

	@Override
	public void detachView(View v) {		
		// Clears the listener so a recycled row no longer reaches this item.
		v.setOnClickListener(null);		
	}
}
