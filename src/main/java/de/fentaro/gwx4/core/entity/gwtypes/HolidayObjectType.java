/*
 * Specialises the appointment object type for holidays. It passes the holiday type code to
 * AppointmentObjectType and overrides only the plural name, the unknown-item string and the title,
 * read from the Holiday.KEYWORD column. All other behaviour comes from AppointmentObjectType.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.provider.entity.Holiday;
import de.fentaro.gwx4.util.CursorUtility;

public class HolidayObjectType extends AppointmentObjectType {

    private static final long serialVersionUID = -90908204571564761L;

    public HolidayObjectType() {
        super(DossierCursorAdapter.OBJECT_TYPE_HOLIDAY);
    }

    @Override
    public int getNamePluralResourceId() {
        return R.string.holidays;
    }

    @Override
    public int getUnknownResourceId() {
        return R.string.unknown_holiday;
    }

    @Override
    public String getFragmentTitle(Cursor detailCursor) {
        return CursorUtility.getString(detailCursor, Holiday.KEYWORD.name);
    }

}
