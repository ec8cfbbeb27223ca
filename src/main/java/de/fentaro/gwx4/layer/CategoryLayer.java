/*
 * Base for layers that show a category: the constructor copies the view id, name, selected
 * position and hint text from a CategoryLayerParameter into protected fields for subclasses. The
 * layer name is returned exactly as the parameter gave it.
 */
package de.fentaro.gwx4.layer;

import android.content.Context;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.GguidOrAll;

/**
 *
 * Einige Layer zeigen eine GW-Kategorie an. Daraus ergeben sich gemeinsame
 * Eingabeparameter. Diese Klasse sammelt diese Parameter.
 *
 *
 */
public abstract class CategoryLayer extends AbstractLayer {

    protected GguidOrAll viewId;
    protected String layerName;
    protected int selectedPosition;
    protected String hintText;

    public CategoryLayer(TabController tController, Context c, CategoryLayerParameter param) {
        super(tController, c);

        this.viewId = param.viewId;
        this.layerName = param.layerName;
        this.selectedPosition = param.selectedPosition;
        this.hintText = param.hintText;
    }

    @Override
    protected String onSetLayerName() {
        return layerName;
    }
}
