/*
 * Immutable pair of ids for a left and a main pane; the constructor's rightGguid is stored as
 * mainGguid.
 */
package de.fentaro.gwx4.layer.other;

import de.fentaro.gwx4.core.entity.Gguid;

public class CampusDoubleGguidLayerParameter {
	public final Gguid leftGguid;
	public final Gguid mainGguid;
	
	public CampusDoubleGguidLayerParameter(Gguid leftGguid, Gguid rightGguid) {
		super();
		this.leftGguid = leftGguid;
		this.mainGguid = rightGguid;
	}
}
