/*
 * Dossier layer for a document. It sets the document object type, names the layer with the
 * document string on phones, and opens document details keyed by the inherited gguid.
 */
package de.fentaro.gwx4.layer.dossier;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.DocumentDetailsFragment;
import de.fentaro.gwx4.layer.DossierLayer;
import de.fentaro.gwx4.layer.DossierLayerParameter;

public class DocumentDossierLayer extends DossierLayer {

    public DocumentDossierLayer(TabController controller, Context context, DossierLayerParameter dossierLayerParameter) {
        super(controller, context, dossierLayerParameter);

        // Set only after the base constructor has run, so any code there that reads objectType
        // gets the inherited value instead.
        this.objectType = DossierCursorAdapter.OBJECT_TYPE_DOCUMENT;
    }

    @Override
    protected String onSetLayerNamePhone() {
        return resources.getString(R.string.document);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        return DocumentDetailsFragment.newInstance(gguid);
    }
}
