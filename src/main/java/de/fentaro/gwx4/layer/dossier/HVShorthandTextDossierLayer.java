/*
 * Dossier layer for a shorthand text. It sets the HV shorthand text object type, uses the
 * shorthand text string on phones, and opens shorthand text details for the record's gguid.
 */
package de.fentaro.gwx4.layer.dossier;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.HVShortHandTextDetailsFragment;
import de.fentaro.gwx4.layer.DossierLayer;
import de.fentaro.gwx4.layer.DossierLayerParameter;

public class HVShorthandTextDossierLayer extends DossierLayer {

    public HVShorthandTextDossierLayer(TabController controller, Context context, DossierLayerParameter dossierLayerParameter) {
        super(controller, context, dossierLayerParameter);

        // Assigned once super() returns, so base constructor code reading objectType sees the
        // earlier value.
        this.objectType = DossierCursorAdapter.OBJECT_TYPE_HV_SHORTHAND_TEXT;
    }

    @Override
    protected String onSetLayerNamePhone() {
        return resources.getString(R.string.shorthand_text);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        return HVShortHandTextDetailsFragment.newInstance(gguid);
    }
}
