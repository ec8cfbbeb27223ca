/*
 * A row showing an optional position label, title, second title and value, each hidden when
 * missing; itemType 4 marks the entry as selected when it is built.
 */
package de.fentaro.gwx4.adapter.datas;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.util.Utility;

public class PositionData extends Data {

	protected String pos;
	protected String title2;
	
	public PositionData(int itemType, String pos, String title, String title2, String value, Field f) {
		super(27);
	
		this.itemType = itemType;
		this.pos = pos;
		this.title = title;
		this.title2 = title2;
		this.field = f;
		
		initValue(value);
		
        // Only itemType 4 sets selected here; other types leave the inherited value untouched.
        if (itemType == 4) {
        	this.selected = true;
        }		
	}	
	
	@Override
	public void convertView(final View convertView) {
		// Visibility is set both ways on each bind so a recycled view does not keep another
		// entry's hidden or shown state.
		final TextView position = (TextView) convertView.findViewById(R.id.position);
		final TextView title = (TextView) convertView.findViewById(R.id.title);
		final TextView title2 = (TextView) convertView.findViewById(R.id.title2);
		final TextView value = (TextView) convertView.findViewById(R.id.value);

		if (is_phone) {
			position.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			title2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		}

		// Position, second title and value are hidden only when null, so an empty string still
		// shows an empty view; the title is hidden when empty as well.
		if (getPosition() == null) {
			position.setVisibility(View.GONE);
		} else {
			position.setVisibility(View.VISIBLE);
			position.setText(getPosition());
		}

		if (Utility.isEmpty(getTitle())) {
			title.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.VISIBLE);
			title.setText(getTitle());
		}

		if (getTitle2() == null) {
			title2.setVisibility(View.GONE);
		} else {
			title2.setVisibility(View.VISIBLE);
			title2.setText(getTitle2());
		}

		if (getValue() == null) {
			value.setVisibility(View.GONE);
		} else {
			value.setVisibility(View.VISIBLE);
			value.setText(getValue());
		}
	}
	
	public String getPosition() {
		return pos;
	}

	public String getTitle2() {
		return title2;
	}

	@Override
	public void detachView(View view) {
		
	}

}
