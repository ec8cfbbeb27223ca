/*
 * Opens the creation screen for a job. It has only the constructor that takes a link, and its
 * details fragment is opened with the key KEY_NEW, the same key the opportunity, project and task
 * layers pass to their own details fragments.
 */
package de.fentaro.gwx4.layer.newentity;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.JobDetailsFragment;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.LinkItem;

public class JobNewLayer extends NewEntityLayer
	{
		
		public JobNewLayer(TabController tabController, Context context,
				LinkItem linkTo)
			{
				super(tabController, context, linkTo);
			}
		
		@Override
		protected String onSetLayerName()
			{
				return resources.getString(R.string.new_job);
			}
		
		@Override
		protected FragmentBase onSetMainFragment()
			{
				return JobDetailsFragment.newInstance("KEY_NEW");
			}
		
	}
