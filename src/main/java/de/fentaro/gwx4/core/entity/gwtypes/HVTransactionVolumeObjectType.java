/*
 * Describes the transaction-volume object type: its type code, name and unknown-item strings, a
 * detail fragment builder from FragmentFactory, and a title read from the detail cursor.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.util.CursorUtility;

public class HVTransactionVolumeObjectType extends ObjectType {

    private static final long serialVersionUID = 6287559466593014069L;

    public HVTransactionVolumeObjectType() {
        super(DossierCursorAdapter.OBJECT_TYPE_HV_TRANSACTION_VOLUME);
    }

    /**
     * Singular and plural names share R.string.transaction_volumes.
     */
    @Override
    public int getNamePluralResourceId() {
        return R.string.transaction_volumes;
    }

    @Override
    public int getNameResourceId() {
        return R.string.transaction_volumes;
    }

    @Override
    public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean holiday, int position, Long startDate, Long endDate) {
        return FragmentFactory.hvtransactionvolumeDetails(gguid);
    }

    @Override
    public int getUnknownResourceId() {
        return R.string.unknown_transaction_volume;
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
