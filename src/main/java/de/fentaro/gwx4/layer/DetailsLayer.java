/*
 * Base for detail layers: stores the view, search, paging, position and filter values from a
 * DetailsLayerParameter, and builds the dossier panel for the stored id with that filter. The
 * tablet title is the stored layer name, and the left and main panels come from subclasses through
 * the AbstractLayer hooks.
 */
package de.fentaro.gwx4.layer;

import android.content.Context;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.DossierFilterData;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.fragment.DossierFragment;
import de.fentaro.gwx4.fragment.FragmentBase;

import java.util.HashMap;

public abstract class DetailsLayer extends AbstractLayer {
    protected GguidOrAll viewID;
    protected String viewName;
    protected String hintText;
    protected String searchExp;
    protected String gguid;
    protected int visiblePage;
    protected int visiblePage2;
    protected String layerName;

    protected int selectedPosition;
    /**
     * Not set in this class, so the dossier fragment receives whatever a subclass stores here,
     * null by default.
     */
    protected String dossierObjectType;

    /**
     * Holds the same map reference as the parameter object and is handed on to the dossier
     * fragment.
     */
    private HashMap<String,DossierFilterData> filter;

    public DetailsLayer(TabController tController, Context c, DetailsLayerParameter param) {
        super(tController, c);

        this.viewID = param.viewID;
        this.viewName = param.viewName;
        this.hintText = param.hintText;
        this.searchExp = param.searchExp;
        this.gguid = param.gguid.idAsText;
        this.visiblePage = param.visiblePage;
        this.visiblePage2 = param.visiblePage2;
        this.layerName = param.layerName;
        this.selectedPosition = param.selectedPosition;
        this.filter = param.filter;
    }

    @Override
    protected String onSetLayerNameTablet() {
        return layerName;
    }

    @Override
    protected FragmentBase onSetDossierFragment() {
        return DossierFragment.newInstance(false, null, dossierObjectType, gguid, 1, -1, filter);
    }
}
