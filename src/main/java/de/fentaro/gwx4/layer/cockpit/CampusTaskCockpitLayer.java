/*
 * Reuses the task cockpit layer, swapping in a campus cockpit fragment for the left pane, built
 * from the inherited time and id.
 */
package de.fentaro.gwx4.layer.cockpit;

import android.content.Context;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CampusCockpitFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.CockpitLayerParameter;

public class CampusTaskCockpitLayer extends TaskCockpitLayer {

	public CampusTaskCockpitLayer(TabController tabController, Context context, CockpitLayerParameter cockpit_extra) {
		super(tabController, context, cockpit_extra);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		return CampusCockpitFragment.newInstance(true, time, gguid, 0);
	}

	@Override
	protected FragmentBase onSetDossierFragment() {
		// Null replaces whatever the inherited dossier hook would return.
		return null;
	}
}
