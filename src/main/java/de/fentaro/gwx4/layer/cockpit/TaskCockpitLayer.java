/*
 * Shows one task as a cockpit layer: the object type is fixed, the title comes from the task
 * string resource, and the main pane shows task details for the inherited id.
 */
package de.fentaro.gwx4.layer.cockpit;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.TaskDetailsFragment;
import de.fentaro.gwx4.layer.CockpitLayer;
import de.fentaro.gwx4.layer.CockpitLayerParameter;

public class TaskCockpitLayer extends CockpitLayer {

	public TaskCockpitLayer(TabController tabController, Context context, CockpitLayerParameter cockpitLayerParameter) {
		super(tabController, context, cockpitLayerParameter);

		objectType = DossierCursorAdapter.OBJECT_TYPE_TODO;
	}

	@Override
	protected String onSetLayerName() {
		return resources.getString(R.string.task);
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return TaskDetailsFragment.newInstance(gguid);
	}
}
