/*
 * Shows one event of the course prospectus. On a phone the title reads as an event, on a tablet as
 * the course prospectus. The left pane is the prospectus pager rooted at leftGguid, with mainGguid
 * as the second id and labelled with leftName. The main pane shows the details of the event whose
 * id is mainGguid.
 */
package de.fentaro.gwx4.layer.other;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CampusCourseProspectusPagerFragment;
import de.fentaro.gwx4.fragment.CampusCourseProspectusPagerParameter;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.CampusEventDetailsFragment;
import de.fentaro.gwx4.layer.AbstractLayer;

public class CampusCourseProspectusEventDetailsLayer extends AbstractLayer
	{
		private CampusCourseProspectusLayerParameter param;

		public CampusCourseProspectusEventDetailsLayer(TabController tabController, Context context,
				CampusCourseProspectusLayerParameter param)
			{
				super(tabController, context);
				
				this.param = param;
			}

		@Override
		protected String onSetLayerNamePhone()
			{
				return resources.getString(R.string.event);
			}

		@Override
		protected String onSetLayerNameTablet()
			{
				return resources.getString(R.string.course_prospectus);
			}

		@Override
		protected FragmentBase onSetLeftFragment()
			{
				// The page is fixed to EVENT here, whatever selectedPage the parameter holds, so
				// the left pager opens on the event list.
				CampusCourseProspectusPagerParameter pagerParameter = new CampusCourseProspectusPagerParameter(
						param.leftGguid,
						param.mainGguid,
						CampusCourseProspectusPagerParameter.SelectedPage.EVENT,
						param.leftName);
				return CampusCourseProspectusPagerFragment.newInstance(true, pagerParameter);
			}

		@Override
		protected FragmentBase onSetMainFragment()
			{
				// The second argument false is the same value for every event opened through this
				// layer.
				return CampusEventDetailsFragment.newInstance(param.mainGguid, false);
			}

	}
