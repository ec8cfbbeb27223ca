/*
 * Shows a group of the course structure. The left pane lists the groups under param.gguid, opened
 * on the stored visible page. The main pane is the prospectus pager for the same gguid with the
 * structure page selected. The selected name is kept apart from the paged-list parameter and only
 * labels the pager.
 */
package de.fentaro.gwx4.layer.other;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CampusCourseProspectusPagerFragment;
import de.fentaro.gwx4.fragment.CampusCourseProspectusPagerParameter;
import de.fentaro.gwx4.fragment.CampusCourseStructureGroupListFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.AbstractLayer;

public class CampusCourseProspectusGroupLayer extends AbstractLayer
	{
		
		private CampusPagedListLayerParameter param;
		private String						selectedName;

		public CampusCourseProspectusGroupLayer(TabController tabController, Context context,
				CampusPagedListLayerParameter param, String selectedName)
			{
				super(tabController, context);
				
				this.param = param;
				this.selectedName = selectedName;
			}

		@Override
		protected String onSetLayerName()
			{
				return resources.getString(R.string.course_prospectus);
			}

		@Override
		protected FragmentBase onSetLeftFragment()
			{
				return CampusCourseStructureGroupListFragment.newInstance(true, param.gguid.idAsText, param.visiblePage);
			}

		@Override
		protected FragmentBase onSetMainFragment()
			{
				// No second id is given, unlike in the event and subfield layers, so this pager
				// knows only the group's id.
				CampusCourseProspectusPagerParameter pagerParameter = new CampusCourseProspectusPagerParameter(
						param.gguid,
						null,
						CampusCourseProspectusPagerParameter.SelectedPage.STRUCTURE,
						selectedName);
				return CampusCourseProspectusPagerFragment.newInstance(false, pagerParameter);
			}

	}
