/*
 * Tells a CategoryCursorAdapter what to show for each appointment row of the cursor. The keyword
 * column becomes the main text. The start-to-end interval plus the room becomes the sub text.
 * Every row gets one fixed appointment icon. Start and end times are stored as millisecond strings
 * and are turned into Dates before the interval is formatted.
 */
package de.fentaro.gwx4.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.provider.entity.details.Appointment;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.util.Date;

public class CampusAppointmentCursorAdapter extends CategoryCursorAdapter {

    public CampusAppointmentCursorAdapter(String selectedGGUID, Context context, Cursor c) {

        super(selectedGGUID, context, c, R.drawable.filetype_unknown, R.string.unknown_appointment);
    }

    @Override
    protected String getText(Cursor cursor, Context context) {
        return CursorUtility.getString(cursor, Appointment.KEYWORD.name);
    }

    @Override
    protected String getSubText(Cursor cursor, Context context) {
        // The interval and the room are joined by " \n ", which puts the room on its own second
        // line.
        return XRMDateFormatter.formatDateIntervall(context, getDate(cursor, Appointment.START_DT.name), getDate(cursor, Appointment.END_DT.name)) + " \n "
                + CursorUtility.getString(cursor, Appointment.RWTH_ROOM.name);
    }

    @Override
    protected Drawable getIconDrawable(Cursor cursor, Context context) {
        // Every row gets the same icon, built from the constant 0l, so nothing in the row affects
        // it.
        return new IconBuilder(context.getResources()).buildAppointmentIcon(0l);
    }

    /**
     * Returns null when the column is empty, so a missing start or end reaches formatDateIntervall
     * as null. A non-numeric value makes Long.parseLong throw NumberFormatException. Example:
     * "86400000" becomes the Date one day after the epoch.
     */
    protected Date getDate(Cursor cursor, String columnName) {
        String timeString = CursorUtility.getString(cursor, columnName);
        Date date = null;

        if (Utility.isNotEmpty(timeString)) {
            long timeLong = Long.parseLong(timeString);
            date = new Date(timeLong);
        }

        return date;
    }
}
