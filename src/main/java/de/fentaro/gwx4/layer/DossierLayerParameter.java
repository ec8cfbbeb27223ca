/*
 * Immutable values a DossierLayer constructor copies: the object and its parent, the page and
 * position to restore, the object type, a holiday flag and a dossier filter. Both Gguid fields
 * must be non-null, since the layer reads their text form at once.
 */
package de.fentaro.gwx4.layer;

import de.fentaro.gwx4.core.entity.DossierFilterData;
import de.fentaro.gwx4.core.entity.Gguid;

import java.util.HashMap;

/**
 *
 * Diese Klasse sammelt die Parameter eines Dossier-Layers.
 *
 *
 */
public class DossierLayerParameter {
    public final Gguid gguid;
    public final String parentType;
    public final Gguid parentGGUID;
    public final int visiblePage;
    public final String layerName;
    public final int selectedPosition;
    public final String objectType;
    public final boolean is_holiday;

    /**
     * The final modifier fixes only the reference; the map itself stays mutable and is shared with
     * the layer.
     */
    public final HashMap<String,DossierFilterData> filter;

    public DossierLayerParameter(Gguid gguid, String parentType, Gguid parentGGUID, int visiblePage, String layerName, int selectedPosition, String objectType, boolean is_holiday, HashMap<String,DossierFilterData> filter) {
        this.gguid = gguid;
        this.parentType = parentType;
        this.parentGGUID = parentGGUID;
        this.visiblePage = visiblePage;
        this.layerName = layerName;
        this.selectedPosition = selectedPosition;
        this.objectType = objectType;
        this.is_holiday = is_holiday;
        this.filter = filter;
    }
}
