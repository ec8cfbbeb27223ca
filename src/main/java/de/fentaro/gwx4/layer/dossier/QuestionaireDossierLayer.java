/*
 * Dossier layer for a questionnaire. It sets the questionnaire object type, uses the questionnaire
 * string as the phone title, and opens questionnaire details for gguid.
 */
package de.fentaro.gwx4.layer.dossier;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.QuestionaireDetailsFragment;
import de.fentaro.gwx4.layer.DossierLayer;
import de.fentaro.gwx4.layer.DossierLayerParameter;

public class QuestionaireDossierLayer extends DossierLayer {

    public QuestionaireDossierLayer(TabController controller, Context context, DossierLayerParameter dossierLayerParameter) {
        super(controller, context, dossierLayerParameter);

        // Assigned after super() returns, replacing the objectType the base constructor left.
        this.objectType = DossierCursorAdapter.OBJECT_TYPE_GWQUESTIONAIRE;
    }

    @Override
    protected String onSetLayerNamePhone() {
        return resources.getString(R.string.questionnaire);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        // Only gguid is handed to the fragment.
        return QuestionaireDetailsFragment.newInstance(gguid);
    }
}
