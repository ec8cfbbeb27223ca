/*
 * Dossier layer for an opportunity. It stores the opportunity object type, names the phone layer
 * with the opportunity string, and shows opportunity details for gguid.
 */
package de.fentaro.gwx4.layer.dossier;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.OpportunityDetailsFragment;
import de.fentaro.gwx4.layer.DossierLayer;
import de.fentaro.gwx4.layer.DossierLayerParameter;

public class OpportunityDossierLayer extends DossierLayer {

    public OpportunityDossierLayer(TabController controller, Context context, DossierLayerParameter dossierLayerParameter) {
        super(controller, context, dossierLayerParameter);

        // Overwrites the objectType inherited from the base constructor, which has already run by
        // this point.
        this.objectType = DossierCursorAdapter.OBJECT_TYPE_GWOPPORTUNITY;
    }

    @Override
    protected String onSetLayerNamePhone() {
        return resources.getString(R.string.opportunity);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        // The fragment is created from gguid alone.
        return OpportunityDetailsFragment.newInstance(gguid);
    }
}
