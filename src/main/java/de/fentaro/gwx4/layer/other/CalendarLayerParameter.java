/*
 * Mutable holder for the calendar layer's start time, participant list and selected name; the time
 * is boxed into a Long.
 */
package de.fentaro.gwx4.layer.other;

import de.fentaro.gwx4.core.entity.ParticipantData;

import java.util.ArrayList;

public class CalendarLayerParameter
	{
		
		/**
		 * CalendarLayer calls toString on this, so it must not be reassigned to null.
		 */
		public Long							time;
		public ArrayList<ParticipantData>	participants;
		public String						selectedName;
		
		public CalendarLayerParameter(long time, ArrayList<ParticipantData> participants, String selectedName)
			{
				this.time = time;
				this.participants = participants;
				this.selectedName = selectedName;
			}
	}
