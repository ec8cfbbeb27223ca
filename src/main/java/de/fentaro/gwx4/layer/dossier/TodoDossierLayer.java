package de.fentaro.gwx4.layer.dossier;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.TaskDetailsFragment;
import de.fentaro.gwx4.layer.DossierLayer;
import de.fentaro.gwx4.layer.DossierLayerParameter;

public class TodoDossierLayer extends DossierLayer {

    public TodoDossierLayer(TabController controller, Context context, DossierLayerParameter dossierLayerParameter) {
        super(controller, context, dossierLayerParameter);

        // Assigned once super() returns, so the base constructor sees the inherited objectType.
        this.objectType = DossierCursorAdapter.OBJECT_TYPE_TODO;
    }

    @Override
    protected String onSetLayerNamePhone() {
        return resources.getString(R.string.task);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        // The task details fragment receives gguid alone.
        return TaskDetailsFragment.newInstance(gguid);
    }
}
