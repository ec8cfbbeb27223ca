/*
 * Immutable pair of the module id and the exam id that CampusExamLayer reads for its two panes.
 */
package de.fentaro.gwx4.layer.other;

import de.fentaro.gwx4.core.entity.Gguid;

public class CampusExamLayerParameter {
	public final Gguid moduleGguid;
	public final Gguid examGguid;

	public CampusExamLayerParameter(Gguid moduleGguid, Gguid examGguid) {
		this.moduleGguid = moduleGguid;
		this.examGguid = examGguid;
	}
}
