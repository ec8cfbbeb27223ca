/*
 * Immutable bundle for the calendar appointment layers that turns the entity ids into their text
 * form once, when constructed.
 */
package de.fentaro.gwx4.layer.other;

import de.fentaro.gwx4.core.entity.Gguid;

public class AppointmentForCalendarLayerParameter
	{
		
		public final long		time;
		public final String		gguid;
		public final String		objectType;
		public final String		userGguid;
		public final boolean	is_holiday;
		
		public AppointmentForCalendarLayerParameter(long time, Gguid gguid,
				String objectType, Gguid userGguid, boolean is_holiday)
			{
				this.time = time;
				// The appointment id is dereferenced, so a null gguid throws NullPointerException;
				// only the user id may be null.
				this.gguid = gguid.idAsText;
				this.objectType = objectType;
				this.is_holiday = is_holiday;
				this.userGguid = (userGguid == null ? null
						: userGguid.idAsText);
			}
	}
