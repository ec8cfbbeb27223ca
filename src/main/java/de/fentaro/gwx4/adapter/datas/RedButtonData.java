package de.fentaro.gwx4.adapter.datas;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import de.fentaro.gwx4.R;

/**
 * Button of the red button item type, with a white, shadowed title
 */
public class RedButtonData extends ButtonData {

	public RedButtonData(String title) {
		super(title);
		itemType = 5;
	}

	@Override
	public void convertView(View convertView) {
		// Runs after the base binding, so the white text and shadow override the title styling set
		// there.
		super.convertView(convertView);
		TextView title = (TextView) convertView.findViewById(R.id.item_title);
		title.setTextColor(Color.parseColor("#FFFFFFFF"));
		title.setShadowLayer(1.0f, 1.0f, 1.0f, Color.parseColor("#000000"));
	}
	
	
	

}
