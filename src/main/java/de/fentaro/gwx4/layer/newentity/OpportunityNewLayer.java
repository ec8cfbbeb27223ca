/*
 * Opens the creation screen for a sales opportunity. The link goes to the parent layer, the title
 * comes from the new_opportunity resource, and the details fragment receives the key KEY_NEW,
 * shared with the job, project and task layers.
 */
package de.fentaro.gwx4.layer.newentity;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.OpportunityDetailsFragment;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.LinkItem;

public class OpportunityNewLayer extends NewEntityLayer
	{
		
		public OpportunityNewLayer(TabController tabController, Context context,
				LinkItem linkTo)
			{
				super(tabController, context, linkTo);
			}
		
		@Override
		protected String onSetLayerName()
			{
				return resources.getString(R.string.new_opportunity);
			}
		
		@Override
		protected FragmentBase onSetMainFragment()
			{
				return OpportunityDetailsFragment.newInstance("KEY_NEW");
			}
	}
