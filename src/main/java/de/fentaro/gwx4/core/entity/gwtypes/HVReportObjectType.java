/*
 * Describes the report-text object type: its type code, name and unknown-item strings, a detail
 * fragment builder from FragmentFactory, and a title read from the detail cursor.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.util.CursorUtility;

public class HVReportObjectType extends ObjectType {

    private static final long serialVersionUID = 4402938654387406394L;

    public HVReportObjectType() {
        super(DossierCursorAdapter.OBJECT_TYPE_HV_REPORT_TEXT);
    }

    /**
     * Singular and plural names share R.string.report_text.
     */
    @Override
    public int getNamePluralResourceId() {
        return R.string.report_text;
    }

    @Override
    public int getNameResourceId() {
        return R.string.report_text;
    }

    @Override
    public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean holiday, int position, Long startDate, Long endDate) {
        return FragmentFactory.hvreportDetails(gguid);
    }

    @Override
    public int getUnknownResourceId() {
        return R.string.unknown_report_text;
    }

    /**
     * The column is named by the literal "KEYWORD" instead of an entity constant, so it must match
     * the column name in the detail cursor exactly.
     */
    @Override
    public String getFragmentTitle(Cursor detailCursor) {
        return CursorUtility.getString(detailCursor, "KEYWORD");
    }
}
