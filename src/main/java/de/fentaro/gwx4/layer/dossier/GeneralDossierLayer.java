/*
 * Fallback dossier layer titled with the details string, which picks its main fragment when asked:
 * holiday entries get an appointment details view, and every other entry gets a generic dossier
 * details view.
 */
package de.fentaro.gwx4.layer.dossier;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx4.fragment.details.DossierDetailsFragment;
import de.fentaro.gwx4.layer.DossierLayer;
import de.fentaro.gwx4.layer.DossierLayerParameter;

public class GeneralDossierLayer extends DossierLayer {

    public GeneralDossierLayer(TabController controller, Context context, DossierLayerParameter dossierLayerParameter) {
        // objectType is not assigned here, so whatever the base constructor left is the value
        // later handed to DossierDetailsFragment.
        super(controller, context, dossierLayerParameter);
    }

    @Override
    protected String onSetLayerNamePhone() {
        return resources.getString(R.string.details);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        FragmentBase fragment;

        //create correct detail fragment
        if(is_holiday){
            //holiday is an appointment => create appointment details fragment
            fragment = AppointmentDetailsFragment.newInstance(false, gguid, null, is_holiday, null, null, null, null);
        }
        else{
            //the usual case => create the correct detail fragment
            fragment = DossierDetailsFragment.newInstance(gguid, objectType);
        }

        return fragment;
    }
}
