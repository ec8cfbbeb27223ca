/*
 * Dossier layer for a phone call. It sets the phone call object type, titles the phone layer with
 * the phonecall string, and opens phone call details for gguid.
 */
package de.fentaro.gwx4.layer.dossier;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.PhonecallDetailsFragment;
import de.fentaro.gwx4.layer.DossierLayer;
import de.fentaro.gwx4.layer.DossierLayerParameter;

public class PhonecallDossierLayer extends DossierLayer {

    public PhonecallDossierLayer(TabController controller, Context context, DossierLayerParameter dossierLayerParameter) {
        super(controller, context, dossierLayerParameter);

        // Assigned after super() completes, so the base constructor still sees the inherited
        // objectType.
        this.objectType = DossierCursorAdapter.OBJECT_TYPE_GWPHONECALL;
    }

    @Override
    protected String onSetLayerNamePhone() {
        return resources.getString(R.string.phonecall);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        // Only gguid is passed to the fragment.
        return PhonecallDetailsFragment.newInstance(gguid);
    }
}
