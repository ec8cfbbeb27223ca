/*
 * Variant of the appointment-creation layer that adds only constructor overloads. The layer name
 * and the main fragment, with its NEW_APPOINTMENT key, time and participants, are all inherited
 * unchanged.
 */
package de.fentaro.gwx4.layer.newentity;

import android.content.Context;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.util.LinkItem;

import java.util.ArrayList;

public class CampusAppointmentNewLayer extends AppointmentNewLayer
	{
		
		public CampusAppointmentNewLayer(TabController tabController,
				Context context)
			{
				this(tabController, context, 0, null);
			}
		
		public CampusAppointmentNewLayer(TabController tabController,
				Context context, ArrayList<ParticipantData> participants,
				long time)
			{
				super(tabController, context, participants, time);
			}
		
		public CampusAppointmentNewLayer(TabController tabController,
				Context context, LinkItem linkTo)
			{
				this(tabController, context, 0, linkTo);
			}
		
		public CampusAppointmentNewLayer(TabController tabController,
				Context context, long time, LinkItem linkTo)
			{
				super(tabController, context, time, linkTo);
			}
		
		/**
		 * Time-only shortcut, the same as passing the time with a null link, so the participant
		 * list stays null.
		 */
		public CampusAppointmentNewLayer(TabController tabController,
				Context context,
				long time)
			{
				this(tabController, context, time, null);
			}
	}
