/*
 * Plain button row showing only its title, with data type 23 and item type 1, the single-item
 * background in addBackgroundTo. Binding attaches no click listener, unlike the other button data
 * types here.
 */
package de.fentaro.gwx4.adapter.datas;

import android.view.View;
import android.widget.TextView;

import de.fentaro.gwx4.R;

public class ButtonData extends Data {

	public ButtonData(String title) {
		super(23);
		itemType = 1;
		this.title = title;
	}

	@Override
	public void convertView(View convertView) {
		TextView buttonTitle = ((TextView) convertView.findViewById(R.id.item_title));
		buttonTitle.setText(getTitle());
	}

	@Override
	public void detachView(View v) {
	}



}
