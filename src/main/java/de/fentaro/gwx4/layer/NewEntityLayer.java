/*
 * Base for layers that create a new entity: isNewEntity reports true, and the link item given at
 * construction is returned to AbstractLayer, which attaches it to the main fragment.
 */
package de.fentaro.gwx4.layer;

import android.content.Context;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.util.LinkItem;

public abstract class NewEntityLayer extends AbstractLayer {

    LinkItem linkTo;

    public NewEntityLayer(TabController tController, Context c, LinkItem li) {
        super(tController, c);
        this.linkTo = li;
    }

    @Override
    protected LinkItem onSetLinkItem() {
        return linkTo;
    }

    @Override
    protected boolean isNewEntity() {
        return true;
    }
}
