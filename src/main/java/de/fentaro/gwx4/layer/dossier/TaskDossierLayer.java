/*
 * Dossier layer whose object type is the task constant. It titles the phone layer with the job
 * string and shows a JobDetailsFragment for gguid.
 */
package de.fentaro.gwx4.layer.dossier;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.JobDetailsFragment;
import de.fentaro.gwx4.layer.DossierLayer;
import de.fentaro.gwx4.layer.DossierLayerParameter;

public class TaskDossierLayer extends DossierLayer {

    public TaskDossierLayer(TabController controller, Context context, DossierLayerParameter dossierLayerParameter) {
        super(controller, context, dossierLayerParameter);

        // Set after the base constructor, so only code running later sees the task type.
        this.objectType = DossierCursorAdapter.OBJECT_TYPE_TASK;
    }

    @Override
    protected String onSetLayerNamePhone() {
        return resources.getString(R.string.job);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        // The job details fragment receives gguid alone.
        return JobDetailsFragment.newInstance(gguid);
    }
}
