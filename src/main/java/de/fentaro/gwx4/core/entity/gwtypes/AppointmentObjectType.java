/*
 * Describes the appointment kind: its name and icon resources, a detail builder that takes the
 * holiday flag and a time range, and a new-appointment builder. It uses the keyword column as the
 * fragment title.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.NewFragmentBuilder;
import de.fentaro.gwx4.provider.entity.details.Appointment;
import de.fentaro.gwx4.util.CursorUtility;

public class AppointmentObjectType extends ObjectType {
    private static final long serialVersionUID = -2767683369059624144L;

    public AppointmentObjectType() {
		super(DossierCursorAdapter.OBJECT_TYPE_APPOINTMENT);
	}

    /**
     * Lets a subclass reuse all appointment behaviour under a different type text.
     */
    protected AppointmentObjectType(String objectType) {
        super(objectType);
    }

    @Override
    public int getNameResourceId() {
        return R.string.appointment;
    }

    @Override
    public int getNamePluralResourceId() {
        return R.string.appointments;
    }

	@Override
	public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean isHoliday,
														   int contactType, Long startTimestamp, Long endTimestamp) {
		// contactType is dropped. isHoliday and the start and end timestamps are passed on; the
		// timestamps are boxed Longs, so they can be null.
		return de.fentaro.gwx4.dsl.layer.builder.FragmentFactory.appointmentDetails(gguid, isHoliday, startTimestamp, endTimestamp);
	}

	@Override
	public NewFragmentBuilder createNewDetailsFragmentBuilder() {
		// Overrides the base default so new appointments get a working builder instead of one that
		// builds null.
		return de.fentaro.gwx4.dsl.layer.builder.FragmentFactory.appointmentNewDetails();
	}

    @Override
    public int getNewDetailsResourceId() {
        return R.string.new_appointment;
    }

    @Override
    public int getUnknownResourceId() {
        return R.string.unknown_appointment;
    }

    @Override
    public String getFragmentTitle(Cursor info) {
        return CursorUtility.getString(info, Appointment.KEYWORD.name);
    }

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_appointments;
	}
}
