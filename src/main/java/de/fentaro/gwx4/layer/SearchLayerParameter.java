/*
 * Bundles, in final fields, the id, name, search expression and selected position that
 * SearchLayer's constructor reads.
 */
package de.fentaro.gwx4.layer;

import de.fentaro.gwx4.core.entity.Gguid;

public class SearchLayerParameter {

	public final Gguid gguid;
	public final String layerName;
	public final String searchExp;

	public final int selectedPosition;

	public SearchLayerParameter(Gguid gguid, String layerName, String searchExp, int selectedPosition) {
		this.gguid = gguid;
		this.layerName = layerName;
		this.searchExp = searchExp;
		this.selectedPosition = selectedPosition;
	}

}
