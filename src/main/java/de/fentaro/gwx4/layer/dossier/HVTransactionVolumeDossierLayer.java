/*
 * Dossier layer for a transaction volume. It applies the HV transaction volume object type, titles
 * the phone layer with the transaction volumes string, and builds matching details for gguid.
 */
package de.fentaro.gwx4.layer.dossier;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.HVTransactionVolumeDetailsFragment;
import de.fentaro.gwx4.layer.DossierLayer;
import de.fentaro.gwx4.layer.DossierLayerParameter;

public class HVTransactionVolumeDossierLayer extends DossierLayer {

    public HVTransactionVolumeDossierLayer(TabController controller, Context context, DossierLayerParameter dossierLayerParameter) {
        super(controller, context, dossierLayerParameter);

        // Set after the base constructor, so only later calls observe the transaction volume type.
        this.objectType = DossierCursorAdapter.OBJECT_TYPE_HV_TRANSACTION_VOLUME;
    }

    @Override
    protected String onSetLayerNamePhone() {
        return resources.getString(R.string.transaction_volumes);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        // Only gguid is passed; the fragment gets no object type or parent information.
        return HVTransactionVolumeDetailsFragment.newInstance(gguid);
    }
}
