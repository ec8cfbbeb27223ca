/*
 * Describes the receipt object type: it registers its type code, names it with the receipts
 * string, builds its detail fragment through FragmentFactory and reads its title from the detail
 * cursor.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.provider.entity.details.HVReceipt;
import de.fentaro.gwx4.util.CursorUtility;

public class HVReceiptObjectType extends ObjectType {

    private static final long serialVersionUID = 3505992317540196655L;

    public HVReceiptObjectType() {
        super(DossierCursorAdapter.OBJECT_TYPE_HV_RECEIPT);
    }

    @Override
    public int getNamePluralResourceId() {
        return R.string.receipts;
    }

    /**
     * Singular and plural names both use R.string.receipts, so the type reads the same in either
     * form.
     */
    @Override
    public int getNameResourceId() {
        return R.string.receipts;
    }

    @Override
    public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean holiday, int position, Long startDate, Long endDate) {
        return FragmentFactory.hvreceiptDetails(gguid);
    }

    /**
     * Reads the title from the column named by HVReceipt.KEYWORD.
     */
    @Override
    public String getFragmentTitle(Cursor detailCursor) {
        return CursorUtility.getString(detailCursor, HVReceipt.KEYWORD.name);
    }
}
