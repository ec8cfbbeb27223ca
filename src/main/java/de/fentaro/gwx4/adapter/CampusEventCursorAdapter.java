/*
 * Tells a CategoryCursorAdapter what to show for each campus event row. The title column is the
 * text. The type and term, joined with " @ ", form the sub text. Every row gets one icon. The
 * constructor passes R.drawable.filetype_unknown and R.string.unknown_event on to the superclass.
 */
package de.fentaro.gwx4.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.provider.entity.details.CampusEvent;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.IconBuilder;

public class CampusEventCursorAdapter extends CategoryCursorAdapter {

    public CampusEventCursorAdapter(String selectedGGUID, Context context, Cursor c) {

        super(selectedGGUID, context, c, R.drawable.filetype_unknown, R.string.unknown_event);
    }

    @Override
    protected String getText(Cursor cursor, Context context) {
        return CursorUtility.getString(cursor, CampusEvent.RWEV_TITLEGER.name);
    }

    @Override
    protected String getSubText(Cursor cursor, Context context) {
        return CursorUtility.getString(cursor, CampusEvent.RWEV_TYPE.name) + " @ " + CursorUtility.getString(cursor, CampusEvent.RWEV_TERM.name);
    }

    @Override
    protected Drawable getIconDrawable(Cursor cursor, Context context) {
        // Built from an empty string, so the icon is the same for every row and ignores the
        // cursor.
        return new IconBuilder(context.getResources()).buildCampusEventIcon("");
    }
}
