/*
 * Describes the e-mail object type. It registers the EMAILSTORE type code with ObjectType and
 * supplies name, unknown-item and tab-icon resources, a detail fragment builder from
 * FragmentFactory, and a title read from the detail cursor.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.provider.entity.details.Email;
import de.fentaro.gwx4.util.CursorUtility;

public class EmailObjectType extends ObjectType {

    private static final long serialVersionUID = 7642222956558834327L;

    public EmailObjectType() {
        super(DossierCursorAdapter.OBJECT_TYPE_EMAILSTORE);
    }

    @Override
    public int getNamePluralResourceId() {
        return R.string.emails;
    }

    @Override
    public int getNameResourceId() {
        return R.string.email;
    }

    /**
     * Only gguid is used; the holiday flag, position and date range are ignored.
     */
    @Override
    public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean holiday, int position, Long startDate, Long endDate) {
        return FragmentFactory.emailDetails(gguid);
    }

    @Override
    public int getUnknownResourceId() {
        return R.string.unknown_email;
    }

    /**
     * The title is the KEYWORD column of the detail cursor's current row.
     */
    @Override
    public String getFragmentTitle(Cursor detailCursor) {
        return CursorUtility.getString(detailCursor, Email.KEYWORD.name);
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.objtype_email;
    }
}
