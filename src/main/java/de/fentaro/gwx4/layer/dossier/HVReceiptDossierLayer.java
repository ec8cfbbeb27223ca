/*
 * Dossier layer for a receipt. It sets the HV receipt object type, names the phone layer with the
 * receipts string, and opens receipt details for gguid.
 */
package de.fentaro.gwx4.layer.dossier;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.HVReceiptDetailsFragment;
import de.fentaro.gwx4.layer.DossierLayer;
import de.fentaro.gwx4.layer.DossierLayerParameter;

public class HVReceiptDossierLayer extends DossierLayer {

    public HVReceiptDossierLayer(TabController controller, Context context, DossierLayerParameter dossierLayerParameter) {
        super(controller, context, dossierLayerParameter);

        // Assigned after the base constructor, which therefore cannot see the receipt type while
        // it runs.
        this.objectType = DossierCursorAdapter.OBJECT_TYPE_HV_RECEIPT;
    }


    @Override
    protected String onSetLayerNamePhone() {
        return resources.getString(R.string.receipts);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        // Only gguid is handed over; the fragment receives no object type or parent data.
        return HVReceiptDetailsFragment.newInstance(gguid);
    }
}
