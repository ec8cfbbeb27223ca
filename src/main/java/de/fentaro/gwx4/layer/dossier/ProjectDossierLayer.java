/*
 * Dossier layer for a project. It sets the project object type, titles the phone layer with the
 * project string, and shows project details as the main fragment. It is the only layer here that
 * also supplies its own left fragment.
 */
package de.fentaro.gwx4.layer.dossier;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.DossierFragment;
import de.fentaro.gwx4.fragment.EmptyFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.ProjectDetailsFragment;
import de.fentaro.gwx4.layer.DossierLayer;
import de.fentaro.gwx4.layer.DossierLayerParameter;

public class ProjectDossierLayer extends DossierLayer {

    public ProjectDossierLayer(TabController controller, Context context, DossierLayerParameter dossierLayerParameter) {
        super(controller, context, dossierLayerParameter);

        // Set after the base constructor runs, so code there reading objectType sees the inherited
        // value.
        this.objectType = DossierCursorAdapter.OBJECT_TYPE_PROJECT;
    }

    @Override
    protected String onSetLayerNamePhone() {
        return resources.getString(R.string.project);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        return ProjectDetailsFragment.newInstance(gguid);
    }

    @Override
    protected FragmentBase onSetLeftFragment() {
        FragmentBase fragment;

        // Both parent values must be non-null; if either one is missing, the left side falls back
        // to an EmptyFragment.
        if(parentType != null && parentGGUID != null) {
            // The first argument is true, followed by the project gguid, the parent type and id,
            // and the inherited page, selection and filter state.
            fragment = DossierFragment.newInstance(true, gguid, parentType, parentGGUID, visiblePage, selectedPosition, filter);
        } else{
            fragment = EmptyFragment.newInstance();
        }

        return fragment;
    }
}
