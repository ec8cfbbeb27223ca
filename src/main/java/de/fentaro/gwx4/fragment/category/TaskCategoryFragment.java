/*
 * Category fragment for task objects. newInstance creates it and passes the nine view and position
 * values to the inherited initFragment. Both the new-entity and details layers are delegated
 * unchanged to BaseCategoryFragment. getGwObjectType supplies the task object type.
 */
package de.fentaro.gwx4.fragment.category;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.layer.DetailsLayerParameter;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.util.LinkItem;

public class TaskCategoryFragment extends BaseCategoryFragment {

	/**
	 * Static factory that builds the fragment with the no-argument constructor and forwards all
	 * parameters, in order, to initFragment.
	 */
	public static TaskCategoryFragment newInstance(boolean leftFragment, GguidOrAll viewId, String viewName, String hintText, String searchExp, String selectedGGUID,
			int visiblePage, int visibleRecordsPosition, int selectedPosition) {
		TaskCategoryFragment fragment = new TaskCategoryFragment();
        fragment.initFragment(leftFragment, viewId, viewName, hintText, searchExp, selectedGGUID, visiblePage, visibleRecordsPosition, selectedPosition);
        return fragment;
    }

	@Override
	protected Layer getNewEntityLayer(TabController tabController, LinkItem linkTo) {
		// Delegates to the base class, passing the tab controller and link item through.
		return super.getNewEntityLayer(tabController, linkTo);
	}

	@Override
	protected Layer getDetailsLayer(TabController tabController, DetailsLayerParameter parm) {
		return super.getDetailsLayer(tabController, parm);
	}

	@Override
	protected ObjectType getGwObjectType() {
		// Tells the base class that this category shows task objects.
		return ObjectType.objectTypeTask;
	}

}
