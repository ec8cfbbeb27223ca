/*
 * Describes the shorthand-text object type: its type code, name and unknown-item strings, a detail
 * fragment builder from FragmentFactory, and a title read from the detail cursor.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.provider.entity.details.HVShorthandText;
import de.fentaro.gwx4.util.CursorUtility;

public class HVShorthandObjectType extends ObjectType {

    private static final long serialVersionUID = -3804522276879347147L;

    public HVShorthandObjectType() {
        super(DossierCursorAdapter.OBJECT_TYPE_HV_SHORTHAND_TEXT);
    }

    /**
     * Singular and plural names share R.string.shorthand_text.
     */
    @Override
    public int getNamePluralResourceId() {
        return R.string.shorthand_text;
    }

    @Override
    public int getNameResourceId() {
        return R.string.shorthand_text;
    }

    /**
     * Only gguid reaches FragmentFactory.hvshorthandDetails; the other four parameters are
     * ignored.
     */
    @Override
    public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean holiday, int position, Long startDate, Long endDate) {
        return FragmentFactory.hvshorthandDetails(gguid);
    }

    @Override
    public int getUnknownResourceId() {
        return R.string.unknown_shorthand_text;
    }

    /**
     * The title comes from the column named by HVShorthandText.KEYWORD in the current row.
     */
    @Override
    public String getFragmentTitle(Cursor detailCursor) {
        return CursorUtility.getString(detailCursor, HVShorthandText.KEYWORD.name);
    }
}
