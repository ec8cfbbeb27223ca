/*
 * Dossier layer for an appointment. It marks the layer with the appointment object type, takes its
 * phone title from the appointment string, and opens appointment details for gguid.
 */
package de.fentaro.gwx4.layer.dossier;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx4.layer.DossierLayer;
import de.fentaro.gwx4.layer.DossierLayerParameter;

public class AppointmentDossierLayer extends DossierLayer {

    public AppointmentDossierLayer(TabController controller, Context context, DossierLayerParameter dossierLayerParameter) {
        super(controller, context, dossierLayerParameter);

        this.objectType = DossierCursorAdapter.OBJECT_TYPE_APPOINTMENT;
    }

    @Override
    protected String onSetLayerNamePhone() {
        return resources.getString(R.string.appointment);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        // The fourth argument is false here, while GeneralDossierLayer passes is_holiday in that
        // position for holiday entries; all optional trailing arguments stay null.
        return AppointmentDetailsFragment.newInstance(false, gguid, null, false, null, null, null, null);
    }
}
