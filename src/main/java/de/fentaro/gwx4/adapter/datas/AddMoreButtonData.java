/*
 * Row data for an add-more button that only shows its title. It uses data type 10 and item type 4,
 * which addBackgroundTo maps to the bottom-item background.
 */
package de.fentaro.gwx4.adapter.datas;

import android.view.View;
import android.widget.TextView;

import de.fentaro.gwx4.R;

public class AddMoreButtonData extends Data {
	public AddMoreButtonData(String title) {
		super(10);
		itemType = 4;
		this.title = title;
	}

	@Override
	public void convertView(View convertView) {
		((TextView) convertView.findViewById(R.id.item_title)).setText(getTitle());
	}
	
	@Override
	public void detachView(View v) { }
	
}
