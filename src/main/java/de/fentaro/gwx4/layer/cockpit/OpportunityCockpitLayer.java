/*
 * Shows one opportunity as a cockpit layer: the object type is fixed, the title comes from the
 * opportunity string resource, and the main pane shows opportunity details for the inherited id.
 */
package de.fentaro.gwx4.layer.cockpit;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.OpportunityDetailsFragment;
import de.fentaro.gwx4.layer.CockpitLayer;
import de.fentaro.gwx4.layer.CockpitLayerParameter;

public class OpportunityCockpitLayer extends CockpitLayer {

	public OpportunityCockpitLayer(TabController tabController, Context context, CockpitLayerParameter cockpitLayerParameter) {
		super(tabController, context, cockpitLayerParameter);

		// Assigned after the base constructor returns, so any value set there is replaced.
		objectType = DossierCursorAdapter.OBJECT_TYPE_GWOPPORTUNITY;
	}

	@Override
	protected String onSetLayerName() {
		return resources.getString(R.string.opportunity);
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return OpportunityDetailsFragment.newInstance(gguid);
	}
}
