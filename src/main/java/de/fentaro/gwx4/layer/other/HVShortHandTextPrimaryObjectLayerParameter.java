/*
 * Holds both ids as text, not as Gguid objects. The constructor reads idAsText from each, so a
 * null gguid or gguid2 throws a NullPointerException.
 */
package de.fentaro.gwx4.layer.other;

import de.fentaro.gwx4.core.entity.Gguid;

public class HVShortHandTextPrimaryObjectLayerParameter {
	public final String gguid;
	public final String objectType;
	public final String layerName;
	public final String gguid2;

	public HVShortHandTextPrimaryObjectLayerParameter(Gguid gguid,
			String objectType, Gguid gguid2, String layerName) {
		this.gguid = gguid.idAsText;
		this.objectType = objectType;
		this.gguid2 = gguid2.idAsText;
		this.layerName = layerName;
	}

}
