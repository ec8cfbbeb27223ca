/*
 * Two-row entry for a company's contact person. It adds a contact id and routes clicks to the
 * adapter's listener after the TwoRowsData layout has been applied.
 */
package de.fentaro.gwx4.adapter.datas;

import android.graphics.drawable.Drawable;
import android.view.View;

public class CompanyContactPersonData extends TwoRowsData {
	protected String contactId;
	
	public CompanyContactPersonData(Drawable iconDrawable, String title, String subText, String gguidString, int objType, boolean hasArrow, int itemType, String contactId) {
		super(iconDrawable, title, subText, gguidString, objType, hasArrow, itemType);
		// The id stays apart from the gguid passed to the parent and is read through getContactId.
		this.contactId = contactId;
	}
	
	@Override
	public void convertView(View convertView) {
        super.convertView(convertView);
        if(onClickListener != null) {
			convertView.setOnClickListener(onClickListener);
		}
	}
	
	public String getContactId() {
		return contactId;
	}
}
