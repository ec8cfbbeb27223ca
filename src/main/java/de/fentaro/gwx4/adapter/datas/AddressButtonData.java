/*
 * Address row rendered as a button. It uses data type 7 instead of AddressData's 6, and keeps the
 * address as its value without displaying it. Clicks go to the listener handed over in
 * setBeforeConvert.
 */
package de.fentaro.gwx4.adapter.datas;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import de.fentaro.gwx4.R;

public class AddressButtonData extends AddressData {
	public AddressButtonData(int itemType, String address, int fieldType) {
		super(7, itemType, address, fieldType);
	}
	
	@Override
	public void convertView(View convertView) {
		TextView buttonTitle = ((TextView)convertView.findViewById(R.id.textRow));
        if(is_phone) {
        	buttonTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);        	
        }
		
		if(onClickListener != null) {
			convertView.setOnClickListener(onClickListener);
		}
	}

	@Override
	public void detachView(View v) {
		// Removing the listener stops a recycled view from still triggering this item's click
		// handler.
		v.setOnClickListener(null);		
	}
}
