/*
 * A two-row entry linking to another object; subtext and gguid go to the base row and the object
 * type is kept for getObjectType.
 */
package de.fentaro.gwx4.adapter.datas;

import android.graphics.drawable.Drawable;

public class ObjectDetailsLinkData extends TwoRowsData {

	private String objectType;
	
	public ObjectDetailsLinkData(Drawable dr, String title, String subtext, String gguid, String objectType, int itemType) {
		
		super(dr, title, subtext, gguid, -1, true, itemType);
		
		this.objectType = objectType;		
	}

	public String getObjectType() {
		return objectType;
	}
}
