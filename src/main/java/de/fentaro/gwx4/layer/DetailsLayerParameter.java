/*
 * Carries everything a DetailsLayer constructor reads, from view and search settings to paging and
 * the dossier filter. Every field except filter is final.
 */
package de.fentaro.gwx4.layer;

import de.fentaro.gwx4.core.entity.DossierFilterData;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;

import java.util.HashMap;

public class DetailsLayerParameter {
    public final GguidOrAll viewID;
    public final String viewName;
    public final String hintText;
    public final String searchExp;
    public final Gguid gguid;
    public final int visiblePage;
    public final int visiblePage2;
    public final String layerName;
    public final int selectedPosition;

    /**
     * Unlike the others this field can be reassigned, but the layer reads it once in its
     * constructor, so a new map assigned later does not reach an existing layer.
     */
    public HashMap<String,DossierFilterData> filter;

    public DetailsLayerParameter(GguidOrAll viewID, String viewName, String hintText, String searchExp, Gguid gguid, int visiblePage, int visiblePage2, String layerName, int selectedPosition, HashMap<String,DossierFilterData> filter) {
        this.viewID = viewID;
        this.viewName = viewName;
        this.hintText = hintText;
        this.searchExp = searchExp;
        this.gguid = gguid;
        this.visiblePage = visiblePage;
        this.visiblePage2 = visiblePage2;
        this.layerName = layerName;
        this.selectedPosition = selectedPosition;
        this.filter = filter;
    }
}
