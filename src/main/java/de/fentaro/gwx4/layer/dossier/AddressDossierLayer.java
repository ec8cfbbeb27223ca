/*
 * Dossier layer for a contact record. It tags the layer with the address object type, titles it on
 * phones with the contact string, and shows a contact details fragment for the record's gguid.
 */
package de.fentaro.gwx4.layer.dossier;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.ContactDetailsFragment;
import de.fentaro.gwx4.layer.DossierLayer;
import de.fentaro.gwx4.layer.DossierLayerParameter;

public class AddressDossierLayer extends DossierLayer {

    public AddressDossierLayer(TabController controller, Context context, DossierLayerParameter dossierLayerParameter) {
        super(controller, context, dossierLayerParameter);

        // Assigned after super() returns, so any code in the base constructor still sees the
        // inherited objectType value.
        this.objectType = DossierCursorAdapter.OBJECT_TYPE_ADDRESS;
    }

    @Override
    protected String onSetLayerNamePhone() {
        return resources.getString(R.string.contact);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        return ContactDetailsFragment.newInstance(gguid);
    }
}
