/*
 * Shows one phone call as a cockpit layer: the object type is fixed, the title comes from the
 * phone call string resource, and the main pane shows phone call details for the inherited id.
 */
package de.fentaro.gwx4.layer.cockpit;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.PhonecallDetailsFragment;
import de.fentaro.gwx4.layer.CockpitLayer;
import de.fentaro.gwx4.layer.CockpitLayerParameter;

public class PhonecallCockpitLayer extends CockpitLayer {

	public PhonecallCockpitLayer(TabController tabController, Context context, CockpitLayerParameter cockpitLayerParameter) {
		super(tabController, context, cockpitLayerParameter);

		// Assigned after the base constructor returns, so any value set there is replaced.
		objectType = DossierCursorAdapter.OBJECT_TYPE_GWPHONECALL;
	}

	@Override
	protected String onSetLayerName() {
		return resources.getString(R.string.phonecall);
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return PhonecallDetailsFragment.newInstance(gguid);
	}
}
