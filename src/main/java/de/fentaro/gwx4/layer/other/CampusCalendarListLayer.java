/*
 * Shows campus appointments as a list in the main pane only, with no left or dossier override. The
 * list fragment receives the time as decimal text, the appointment id, the holiday flag and the
 * user id, all read from the shared calendar parameter.
 */
package de.fentaro.gwx4.layer.other;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CampusCalendarListFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.AbstractLayer;

public class CampusCalendarListLayer extends AbstractLayer
	{
		
		private AppointmentForCalendarLayerParameter param;
		
		public CampusCalendarListLayer(TabController tabController, Context context,
				AppointmentForCalendarLayerParameter param)
			{
				super(tabController, context);
				
				this.param = param;
			}
		
		@Override
		protected String onSetLayerName()
			{
				return resources.getString(R.string.appointment_details);
			}
		
		@Override
		protected FragmentBase onSetMainFragment()
			{
				return CampusCalendarListFragment.newInstance(true, param.time + "", param.gguid, param.is_holiday, param.userGguid);
			}
		
		
	}
