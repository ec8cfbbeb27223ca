/*
 * Base for cockpit layers: the left panel shows the cockpit for the stored time and id, and the
 * dossier panel shows a dossier for that same id. objectType is not assigned in this class, so the
 * dossier fragment receives whatever a subclass stores there.
 */
package de.fentaro.gwx4.layer;

import android.content.Context;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CockpitFragment;
import de.fentaro.gwx4.fragment.DossierFragment;
import de.fentaro.gwx4.fragment.FragmentBase;

public abstract class CockpitLayer extends AbstractLayer {
    protected final String gguid;
    protected final long time;
    protected String objectType;

    public CockpitLayer(TabController tController, Context c, CockpitLayerParameter param) {
        super(tController, c);

        this.time = param.time;
        // Only the text form of the id is kept, so param.gguid must be non-null.
        this.gguid = param.gguid.idAsText;
    }

    @Override
    protected FragmentBase onSetLeftFragment() {
        return CockpitFragment.newInstance(true, time, gguid, 0);
    }

    @Override
    protected FragmentBase onSetDossierFragment() {
        return DossierFragment.newInstance(false, null, objectType, gguid, 1, -1, null);
    }
}
