/*
 * Dossier layer for a voucher. It sets the BS voucher object type, titles the phone layer with the
 * voucher string, and opens voucher details for gguid.
 */
package de.fentaro.gwx4.layer.dossier;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.VoucherDetailsFragment;
import de.fentaro.gwx4.layer.DossierLayer;
import de.fentaro.gwx4.layer.DossierLayerParameter;

public class VoucherDossierLayer extends DossierLayer {

    public VoucherDossierLayer(TabController controller, Context context, DossierLayerParameter dossierLayerParameter) {
        super(controller, context, dossierLayerParameter);

        // Replaces the inherited objectType after the base constructor has already finished.
        this.objectType = DossierCursorAdapter.OBJECT_TYPE_BSVOUCHER;
    }

    @Override
    protected String onSetLayerNamePhone() {
        return resources.getString(R.string.voucher);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        // Only gguid is passed; the fragment gets no object type or parent data.
        return VoucherDetailsFragment.newInstance(gguid);
    }
}
