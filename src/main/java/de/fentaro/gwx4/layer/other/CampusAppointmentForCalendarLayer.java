/*
 * Shows one campus appointment beside a pager of campus appointments, both built from the shared
 * calendar parameter. The pager gets the time as decimal text and the user id. The details pane
 * gets the appointment id and holiday flag. There is no dossier override, so that pane is whatever
 * the base layer supplies.
 */
package de.fentaro.gwx4.layer.other;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CampusAppointmentsPagerFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx4.layer.AbstractLayer;

public class CampusAppointmentForCalendarLayer extends AbstractLayer
	{
		
		private AppointmentForCalendarLayerParameter	param;
		
		public CampusAppointmentForCalendarLayer(TabController tabController, Context context,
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
		protected FragmentBase onSetLeftFragment()
			{
				// The time becomes decimal text, so 42 is sent as "42".
				return CampusAppointmentsPagerFragment.newInstance(true, param.time + "", param.userGguid);
			}

		@Override
		protected FragmentBase onSetMainFragment()
			{
				return AppointmentDetailsFragment.newInstance(false, param.gguid, null, param.is_holiday, null, null, null, null);
			}

	}
