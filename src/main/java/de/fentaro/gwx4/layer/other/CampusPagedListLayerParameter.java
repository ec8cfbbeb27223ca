/*
 * Immutable pair of a Gguid and the list page index that CampusModuleLayer passes to its module
 * list.
 */
package de.fentaro.gwx4.layer.other;

import de.fentaro.gwx4.core.entity.Gguid;

public class CampusPagedListLayerParameter {
	public final Gguid gguid;
	public final int visiblePage;

	public CampusPagedListLayerParameter(Gguid gguid, int visiblePage) {
		this.gguid = gguid;
		this.visiblePage = visiblePage;
	}
}
