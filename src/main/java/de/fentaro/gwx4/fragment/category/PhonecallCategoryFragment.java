/*
 * Category fragment for phone call objects. newInstance creates it and hands the nine view and
 * position values to the inherited initFragment. Requesting a new-entity layer throws Defect,
 * while the details layer comes unchanged from BaseCategoryFragment. getGwObjectType returns the
 * phone call object type.
 */
package de.fentaro.gwx4.fragment.category;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.layer.DetailsLayerParameter;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.LinkItem;

public class PhonecallCategoryFragment extends BaseCategoryFragment {

	/**
	 * Builds the fragment with the no-argument constructor and forwards all parameters, in order,
	 * to initFragment.
	 */
	public static PhonecallCategoryFragment newInstance(boolean leftFragment, GguidOrAll viewId, String viewName, String hintText, String searchExp, String selectedGGUID,
			int visiblePage, int visibleRecordsPosition, int selectedPosition) {
		PhonecallCategoryFragment fragment = new PhonecallCategoryFragment();
	    fragment.initFragment(leftFragment, viewId, viewName, hintText, searchExp, selectedGGUID, visiblePage, visibleRecordsPosition, selectedPosition);
	    return fragment;
	}

	@Override
	protected NewEntityLayer getNewEntityLayer(TabController tabController, LinkItem linkTo) {
		// Throws Defect on every call. The narrowed NewEntityLayer return type is never actually
		// produced.
		throw new Defect();
	}

	@Override
	protected Layer getDetailsLayer(TabController tabController, DetailsLayerParameter parm) {
		// Plain delegation to the base class.
		return super.getDetailsLayer(tabController, parm);
	}

	@Override
	protected ObjectType getGwObjectType() {
		// Identifies the phone call object type to the base class.
		return ObjectType.objectTypePhonecall;
	}

}
