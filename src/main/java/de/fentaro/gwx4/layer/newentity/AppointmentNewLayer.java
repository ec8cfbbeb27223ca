/*
 * Opens a screen for creating a new appointment, and every constructor funnels into the one taking
 * a time and a link, which hands the link to the parent layer and keeps the time. The participants
 * overload then stores its list afterwards. When the main fragment is requested, the stored time
 * and participants go to the appointment details fragment under the key NEW_APPOINTMENT.
 */
package de.fentaro.gwx4.layer.newentity;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.LinkItem;

import java.util.ArrayList;

public class AppointmentNewLayer extends NewEntityLayer
	{
		
		private long							time;
		/**
		 * Stays null unless the participants constructor was used; the time defaults to 0 in the
		 * overloads that take none.
		 */
		private ArrayList<ParticipantData>		participants;
		
		public AppointmentNewLayer(TabController tabController,
				Context context)
			{
				this(tabController, context, 0, null);
			}
		
		public AppointmentNewLayer(TabController tabController,
				Context context, ArrayList<ParticipantData> participants,
				long time)
			{
				this(tabController, context, time, null);
				this.participants = participants;
			}
		
		public AppointmentNewLayer(TabController tabController,
				Context context, LinkItem linkTo)
			{
				this(tabController, context, 0, linkTo);
			}
		
		public AppointmentNewLayer(TabController tabController,
				Context context, long time, LinkItem linkTo)
			{
				super(tabController, context, linkTo);
				
				this.time = time;
			}
		
		@Override
		protected String onSetLayerName()
			{
				return resources.getString(R.string.appointment_details);
			}
		
		@Override
		protected FragmentBase onSetMainFragment()
			{
				// The time is passed as decimal text through string concatenation, so the default
				// 0 arrives as "0".
				return AppointmentDetailsFragment.newInstance(false,
						"NEW_APPOINTMENT",
						participants, false, "" + time, null,
						null, null);
			}
	}
