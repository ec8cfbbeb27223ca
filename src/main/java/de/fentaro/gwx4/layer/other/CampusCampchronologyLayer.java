/*
 * Shows a course chronology. The left pane lists entries for the parameter's gguid, opened on its
 * stored visible page, and the main pane shows details for the same gguid. Both fragments read the
 * id as text, so the parameter's gguid must not be null.
 */
package de.fentaro.gwx4.layer.other;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CampusCampchronologyListFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.CampusCampchronologyDetailsFragment;
import de.fentaro.gwx4.layer.AbstractLayer;

public class CampusCampchronologyLayer extends AbstractLayer
	{
		
		private CampusPagedListLayerParameter	param;

		public CampusCampchronologyLayer(TabController tabController, Context context, CampusPagedListLayerParameter param)
				{
					super(tabController, context);
					
					this.param = param;
				}

		@Override
		protected String onSetLayerName()
			{
				return resources.getString(R.string.course);
			}

		@Override
		protected FragmentBase onSetLeftFragment()
			{
				return CampusCampchronologyListFragment.newInstance(true, param.gguid.idAsText, param.visiblePage);
			}

		@Override
		protected FragmentBase onSetMainFragment()
			{
				return CampusCampchronologyDetailsFragment.newInstance(param.gguid.idAsText);
			}

	}
