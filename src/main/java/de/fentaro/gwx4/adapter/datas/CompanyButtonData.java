/*
 * Button row carrying a primary organisation id, which a click handler can read through
 * getPrimaryOrganisationId. Binding only enlarges the text on phones and attaches the click
 * listener from setBeforeConvert; detachView removes it again.
 */
package de.fentaro.gwx4.adapter.datas;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import de.fentaro.gwx4.R;

public class CompanyButtonData extends Data {
	protected String primaryOrganisationId;
	
	public CompanyButtonData(int itemType, String primaryOrganisationId, int fieldType) {
		super(22);
		this.fieldType = fieldType;
		this.itemType = itemType;
		this.primaryOrganisationId = primaryOrganisationId;
	}
	
	public String getPrimaryOrganisationId() {
		return primaryOrganisationId;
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
		v.setOnClickListener(null);		
	}
}
