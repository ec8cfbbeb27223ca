/*
 * Shows one job as a cockpit layer: the object type is fixed, the title comes from the job string
 * resource, and the main pane shows job details for the inherited id.
 */
package de.fentaro.gwx4.layer.cockpit;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.JobDetailsFragment;
import de.fentaro.gwx4.layer.CockpitLayer;
import de.fentaro.gwx4.layer.CockpitLayerParameter;

public class JobCockpitLayer extends CockpitLayer {

	public JobCockpitLayer(TabController tabController, Context context, CockpitLayerParameter cockpitLayerParameter) {
		super(tabController, context, cockpitLayerParameter);

		// Jobs use the task object type constant; it is assigned after the base constructor
		// returns.
		objectType = DossierCursorAdapter.OBJECT_TYPE_TASK;
	}

	@Override
	protected String onSetLayerName() {
		return resources.getString(R.string.job);
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return JobDetailsFragment.newInstance(gguid);
	}
}
