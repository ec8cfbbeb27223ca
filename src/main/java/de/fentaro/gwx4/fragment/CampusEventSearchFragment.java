/*
 * Runs the campus event search through the shared CampusSearchFragment flow and supplies only the
 * parts that differ for events. Those parts are a CampusEventCursorAdapter for result rows,
 * entities.campusEvent as the details entity and a CampusEventSearchLayer for the search layer.
 * newInstance passes all its values to initFragment, and getSearchLayer forwards the
 * initialPageIndex field to a new layer on every call.
 */
package de.fentaro.gwx4.fragment;

import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.adapter.CampusEventCursorAdapter;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.fragment.details.BaseDetailsFragment;
import de.fentaro.gwx4.layer.SearchLayer;
import de.fentaro.gwx4.layer.SearchLayerParameter;
import de.fentaro.gwx4.layer.search.CampusEventSearchLayer;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.util.FileLogger;

public class CampusEventSearchFragment extends CampusSearchFragment {

	static private FileLogger.Logger logger = FileLogger.getLogger(CampusEventSearchFragment.class.getSimpleName());

	public static CampusEventSearchFragment newInstance(boolean leftFragment, String viewName, String searchExp, int visiblePage, int selectedPosition,
			int initialPageIndex) {

		CampusEventSearchFragment newFragment = new CampusEventSearchFragment();
		newFragment.initFragment(leftFragment, viewName, searchExp, visiblePage, selectedPosition, initialPageIndex);
		return newFragment;
	}

	@Override
	protected CategoryCursorAdapter instantiateSearchAdapter() {
		return new CampusEventCursorAdapter(null, getActivity(), null);
	}

	@Override
	protected BaseDetailsFragment instantiateDetailsFragment(GguidOrAll selectedViewID, BaseListViewHolder holder) {
		return null;
	}

	@Override
	protected BaseDetailsEntity getDetailsEntity() {
		return entities.campusEvent;
	}

	@Override
	protected SearchLayer getSearchLayer(TabController tabController, SearchLayerParameter param) {
		return new CampusEventSearchLayer(tabController, context, param, initialPageIndex);
	}
}
