/*
 * Serializable, immutable holder of a heading, an object type and an icon resource id for one
 * dossier filter entry.
 */
package de.fentaro.gwx4.core.entity;

import java.io.Serializable;

public class DossierFilterData implements Serializable {

	private final String heading;
	private final String objtype;
	private final int iconResId;

	public DossierFilterData(String heading, String objtype, int iconResId) {
		this.heading = heading;
		this.objtype = objtype;
		this.iconResId = iconResId;
	}

	public String getObjtype() {
		return objtype;
	}

	public int getIconResId() {
		return iconResId;
	}

	public String getHeading() {
		return heading;
	}
	

}
