/*
 * Spacer row whose title TextView gets a blank text and the stored height on each bind; setHeight
 * also updates the currently bound view, if there is one.
 */
package de.fentaro.gwx4.adapter.datas;

import android.view.View;
import android.widget.TextView;

import de.fentaro.gwx4.R;

/**
 * Spacer to distance areas in data
 */
public class SpacerData extends Data {

	private int height = 0;

	TextView tvTitle;

	public SpacerData(int height) {
		super(5);
		title = null;
		this.height = height;
	}

	@Override
	public void convertView(View convertView) {
		tvTitle = (TextView) convertView.findViewById(R.id.title);
		tvTitle.setText(" ");
		tvTitle.setHeight(height);
	}

	@Override
	public void detachView(View v) {
		// NOOP

	}
	
	/**
	 * Does nothing when the height is unchanged; before the first bind only the stored height
	 * changes.
	 */
	public void setHeight(int newHeight) {
		if(newHeight != this.height) {
			this.height = newHeight;
			if(tvTitle != null) {
				tvTitle.setHeight(height);
			}
		}
	}

}
