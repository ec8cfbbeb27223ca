/*
 * Fills a category layer for projects, with the project category list in the left pane and one
 * project category in the main pane, both built from fields inherited from CategoryLayer.
 */
package de.fentaro.gwx4.layer.category;

import android.content.Context;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.categories.ProjectCategoriesFragment;
import de.fentaro.gwx4.fragment.category.ProjectCategoryFragment;
import de.fentaro.gwx4.layer.CategoryLayer;
import de.fentaro.gwx4.layer.CategoryLayerParameter;

public class ProjectCategoryLayer extends CategoryLayer {

	public ProjectCategoryLayer(TabController tabController, Context context, CategoryLayerParameter categoryLayerParameter) {
		super(tabController, context, categoryLayerParameter);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		// Passes the inherited selectedPosition, so the list is given the stored selection; the
		// leading flag is true here.
		return ProjectCategoriesFragment.newInstance(true, viewId, hintText, null, null, selectedPosition);
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		// Unlike the left pane, takes layerName, a false leading flag and no selected position.
		return ProjectCategoryFragment.newInstance(false, viewId, layerName, hintText, null, null, 1, 1, -1);
	}
}
