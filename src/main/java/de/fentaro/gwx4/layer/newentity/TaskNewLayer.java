/*
 * Opens the creation screen for a task. The link is handed to the parent layer, the title is the
 * new_task resource, and the task details fragment is opened with the key KEY_NEW, like the job,
 * opportunity and project layers.
 */
package de.fentaro.gwx4.layer.newentity;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.TaskDetailsFragment;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.LinkItem;

public class TaskNewLayer extends NewEntityLayer
	{
		
		public TaskNewLayer(TabController tabController, Context context,
				LinkItem linkTo)
			{
				super(tabController, context, linkTo);
			}
		
		@Override
		protected String onSetLayerName()
			{
				return resources.getString(R.string.new_task);
			}
		
		@Override
		protected FragmentBase onSetMainFragment()
			{
				return TaskDetailsFragment.newInstance("KEY_NEW");
			}
	}
