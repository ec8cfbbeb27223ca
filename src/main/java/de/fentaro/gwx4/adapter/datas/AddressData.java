/*
 * Row data holding an address string as its value and showing it in the list_item_value text view.
 * Phone layouts get a 16dip text size.
 */
package de.fentaro.gwx4.adapter.datas;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import de.fentaro.gwx4.R;

public class AddressData extends Data {


	/**
	 * Lets subclasses choose their own data type; the other constructor fixes it to 6. initValue
	 * sets both the initial and current value, so a new item starts unmodified.
	 */
	public AddressData(int dataType, int itemType, String address, int fieldType) {
		super(dataType);
		this.fieldType = fieldType;
		this.itemType = itemType;
		initValue(address);
	}

	public AddressData(int itemType, String address, int fieldType) {
		super(6);
		this.fieldType = fieldType;
		this.itemType = itemType;
		initValue(address);
	}

	public String getAddress() {
		return getValue();
	}

	@Override
	public void convertView(View convertView) {
		TextView address = (TextView)convertView.findViewById(R.id.list_item_value);
		if(is_phone) {
			address.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

		}
		address.setText(getAddress());		
	}

	@Override
	public void detachView(View v) {	
	}
}
