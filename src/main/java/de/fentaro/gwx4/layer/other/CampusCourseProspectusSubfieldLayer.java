/*
 * Shows a subfield of the course prospectus using two pagers built from one parameter object. The
 * left pager is rooted at leftGguid, with mainGguid as its second id, and always opens on the
 * structure page labelled with leftName. The main pager is rooted at mainGguid with no second id,
 * on the page the parameter selects, labelled with mainName.
 */
package de.fentaro.gwx4.layer.other;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CampusCourseProspectusPagerFragment;
import de.fentaro.gwx4.fragment.CampusCourseProspectusPagerParameter;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.AbstractLayer;

public class CampusCourseProspectusSubfieldLayer extends AbstractLayer
	{
		
		private CampusCourseProspectusLayerParameter param;
		
		public CampusCourseProspectusSubfieldLayer(TabController tabController, Context context,
				CampusCourseProspectusLayerParameter param)
			{
				super(tabController, context);

				this.param = param;
			}
		
		@Override
		protected String onSetLayerName()
			{
				return resources.getString(R.string.course_prospectus);
			}
		
		@Override
		protected FragmentBase onSetLeftFragment()
			{
				CampusCourseProspectusPagerParameter pagerParameter = new CampusCourseProspectusPagerParameter(
						param.leftGguid,
						param.mainGguid,
						CampusCourseProspectusPagerParameter.SelectedPage.STRUCTURE,
						param.leftName);
				// The first argument is true here and false for the main pager, matching the left
				// and main split in the other prospectus layers.
				return CampusCourseProspectusPagerFragment.newInstance(true, pagerParameter);
			}
		
		@Override
		protected FragmentBase onSetMainFragment()
			{
				CampusCourseProspectusPagerParameter pagerParameter = new CampusCourseProspectusPagerParameter(
						param.mainGguid,
						null,
						param.selectedPage,
						param.mainName);
				return CampusCourseProspectusPagerFragment.newInstance(false, pagerParameter);
			}
		
	}
