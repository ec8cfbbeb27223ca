/*
 * Builds a module layer that lists modules on the left and shows one module's details in the main
 * pane. Both panes are driven by a CampusPagedListLayerParameter.
 */
package de.fentaro.gwx4.layer.other;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CampusModuleListFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.CampusModuleDetailsFragment;
import de.fentaro.gwx4.layer.AbstractLayer;

public class CampusModuleLayer extends AbstractLayer {

	private CampusPagedListLayerParameter param;

	public CampusModuleLayer(TabController tabController, Context context, CampusPagedListLayerParameter param) {
		super(tabController, context);
		this.param = param;
	}

	@Override
	protected String onSetLayerName() {
		return resources.getString(R.string.module);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		// The list gets the module id as text together with visiblePage, while the details
		// fragment below gets the same id as a Gguid.
		return CampusModuleListFragment.newInstance(true, param.gguid.idAsText, param.visiblePage);
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return CampusModuleDetailsFragment.newInstance(param.gguid, false);
	}
}
