/*
 * Maps a cursor row to one of four progress states, and from the state to a display string or an
 * icon resource. Subclasses only name the columns holding the started, passed and
 * definitive-not-passed flags. Every public method recomputes the state from the cursor's current
 * row.
 */
package de.fentaro.gwx4.util;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.R;

public abstract class CampusStateHelper
{
    /**
     * getBooleans writes these on each getStatus call, and the code reads them right after.
     * Between calls they hold the flags of the last row evaluated.
     */
    boolean started, passed, definitiveNotPassed;

    enum Status
    {
        NOT_STARTED, IN_PROGRESS, PASSED, NOT_PASSED
    }

    private Context context;

    public CampusStateHelper( Context c )
    {
        context = c;
    }

    public String getStatusText( Cursor cursor )
    {
        String text;
        switch (getStatus(cursor))
        {
        case NOT_STARTED:
            text = context.getString(R.string.module_status_not_started);
            break;
        case IN_PROGRESS:
            text = context.getString(R.string.module_status_in_progress);
            break;
        case PASSED:
            text = context.getString(R.string.module_status_passed);
            break;
        case NOT_PASSED:
            text = context.getString(R.string.module_status_not_passed);
            break;
        default:
            text = "";
        }
        return text;
    }

    public Status getStatus( Cursor cursor )
    {
        Status status;
        getBooleans(cursor);
        // A false started flag gives NOT_STARTED whatever the other flags say. Passed together
        // with definitive-not-passed throws Defect, so the text and icon methods can throw too.
        if (started)
        {
            if (passed)
            {
                if (definitiveNotPassed)
                    throw new Defect("Invalid state");
                else status = Status.PASSED;
            }
            else
            {
                if (definitiveNotPassed) status = Status.NOT_PASSED;
                else status = Status.IN_PROGRESS;
            }
        }
        else status = Status.NOT_STARTED;
        return status;
    }

    abstract protected void getBooleans( Cursor c );

    public Integer getIconResId( Cursor cursor )
    {
        // Stays null for NOT_STARTED, so that state has no icon.
        Integer result = null;
        switch (getStatus(cursor))
        {
        case IN_PROGRESS:
            result = R.drawable.module_status_icon_in_progress;
            break;
        case PASSED:
            result = R.drawable.module_status_icon_passed;
            break;
        case NOT_PASSED:
            result = R.drawable.module_status_icon_not_passed;
            break;
        default:
            break;
        }
        return result;
    }
}
