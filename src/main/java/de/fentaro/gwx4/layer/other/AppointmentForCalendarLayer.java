/*
 * Shows one existing appointment beside its calendar, with all three panes built from the same
 * parameter object. The left pane lists the calendar at param.time, and the main pane shows the
 * appointment's details by id and holiday flag. The dossier pane loads the object by its type and
 * id.
 */
package de.fentaro.gwx4.layer.other;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CalendarListFragment;
import de.fentaro.gwx4.fragment.DossierFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx4.layer.AbstractLayer;

public class AppointmentForCalendarLayer extends AbstractLayer
	{
		
		private AppointmentForCalendarLayerParameter	param;
		
		public AppointmentForCalendarLayer(TabController tabController,
				Context context, AppointmentForCalendarLayerParameter param)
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
				// The time goes over as decimal text, so 42 becomes "42"; the user id may be null
				// when the parameter was built without one.
				final CalendarListFragment fragment = CalendarListFragment.newInstance(true, param.time
						+ "", param.gguid, param.is_holiday,
						param.userGguid);
				return fragment;
			}
		
		@Override
		protected FragmentBase onSetMainFragment()
			{
				// Gets the same argument pattern as the campus calendar layer's main fragment:
				// false first, the appointment id, the holiday flag and nulls elsewhere.
				final AppointmentDetailsFragment fragment = AppointmentDetailsFragment.newInstance(false,
						param.gguid,
						null, param.is_holiday, null, null, null, null);
				
				return fragment;
			}
		
		@Override
		protected FragmentBase onSetDossierFragment()
			{
				// Only the object type and gguid come from the parameter; the remaining arguments
				// are fixed.
				return DossierFragment.newInstance(false,
						null, param.objectType, param.gguid, 1,
						-1, null);
			}
	}
