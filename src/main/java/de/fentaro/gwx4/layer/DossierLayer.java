/*
 * Base for dossier layers: the left panel lists the dossier for the parent type and id at the
 * stored page, position and filter, and the dossier panel shows the object id with objectType. The
 * constructor reduces both ids to their text form, so param.gguid and param.parentGGUID must be
 * non-null.
 */
package de.fentaro.gwx4.layer;

import android.content.Context;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.DossierFilterData;
import de.fentaro.gwx4.fragment.DossierFragment;
import de.fentaro.gwx4.fragment.FragmentBase;

import java.util.HashMap;

public abstract class DossierLayer extends AbstractLayer {
    protected final String gguid;
    protected final String parentType;
    protected final String parentGGUID;
    protected final int visiblePage;
    protected final String layerName;
    protected final int selectedPosition;
    protected final boolean is_holiday;

    protected String objectType;
    protected HashMap<String,DossierFilterData> filter;

    public DossierLayer(TabController tController, Context c, DossierLayerParameter param) {
        super(tController, c);

        this.gguid = param.gguid.idAsText;
        this.parentType = param.parentType;
        this.parentGGUID = param.parentGGUID.idAsText;
        this.visiblePage = param.visiblePage;
        this.layerName = param.layerName;
        this.selectedPosition = param.selectedPosition;
        this.objectType = param.objectType;
        this.is_holiday = param.is_holiday;
        this.filter = param.filter;
    }

    @Override
    protected String onSetLayerNameTablet() {
        return layerName;
    }

    @Override
    protected FragmentBase onSetLeftFragment() {
        // Uses the same factory as the dossier hook, but with the first flag true and with the
        // parent, paging, position and filter context added.
        return DossierFragment.newInstance(true, gguid, parentType, parentGGUID, visiblePage, selectedPosition, filter);
    }

    @Override
    protected FragmentBase onSetDossierFragment() {
        return DossierFragment.newInstance(false, null, objectType, gguid, 1);
    }
}
