/*
 * Dossier layer for a stored email. It assigns the emailstore object type, uses the email string
 * as the phone layer name, and builds email details for gguid.
 */
package de.fentaro.gwx4.layer.dossier;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.EmailDetailsFragment;
import de.fentaro.gwx4.layer.DossierLayer;
import de.fentaro.gwx4.layer.DossierLayerParameter;

public class EmailstoreDossierLayer extends DossierLayer {

    public EmailstoreDossierLayer(TabController controller, Context context, DossierLayerParameter dossierLayerParameter) {
        super(controller, context, dossierLayerParameter);

        // Replaces the value left by the base constructor, so only code running after construction
        // sees the emailstore type.
        this.objectType = DossierCursorAdapter.OBJECT_TYPE_EMAILSTORE;
    }

    @Override
    protected String onSetLayerNamePhone() {
        return resources.getString(R.string.email);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        return EmailDetailsFragment.newInstance(gguid);
    }
}
