/*
 * Fills a category layer for opportunities, with the opportunity category list in the left pane
 * and one opportunity category in the main pane, both built from fields inherited from
 * CategoryLayer.
 */
package de.fentaro.gwx4.layer.category;

import android.content.Context;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.categories.OpportunityCategoriesFragment;
import de.fentaro.gwx4.fragment.category.OpportunityCategoryFragment;
import de.fentaro.gwx4.layer.CategoryLayer;
import de.fentaro.gwx4.layer.CategoryLayerParameter;

public class OpportunityCategoryLayer extends CategoryLayer {

	public OpportunityCategoryLayer(TabController tabController, Context context, CategoryLayerParameter categoryLayerParameter) {
		super(tabController, context, categoryLayerParameter);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		// Passes the inherited selectedPosition, so the list is given the stored selection; the
		// leading flag is true here.
		return OpportunityCategoriesFragment.newInstance(true, viewId, hintText, null, null, selectedPosition);
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		// Unlike the left pane, takes layerName, a false leading flag and no selected position.
		return OpportunityCategoryFragment.newInstance(false, viewId, layerName, hintText, null, null, 1, 1, -1);
	}
}
