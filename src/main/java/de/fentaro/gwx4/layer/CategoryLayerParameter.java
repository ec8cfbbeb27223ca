package de.fentaro.gwx4.layer;

import de.fentaro.gwx4.core.entity.GguidOrAll;

/**
 *
 * Einige Layer zeigen eine GW-Kategorie an. Daraus ergeben sich gemeinsame
 * Eingabeparameter. Diese Klasse sammelt diese Parameter.
 *
 *
 */
public class CategoryLayerParameter {
    public final GguidOrAll viewId;
    public final String layerName;
    public final int selectedPosition;
    public final String hintText;

    /**
     * Immutable bundle for CategoryLayer. selectedViewID is stored as viewId.
     */
    public CategoryLayerParameter(GguidOrAll selectedViewID, String layerName, int selectedPosition, String hintText) {
        this.viewId = selectedViewID;
        this.layerName = layerName;
        this.selectedPosition = selectedPosition;
        this.hintText = hintText;
    }
}
