/*
 * Provides the appointment-specific parts of the campus search screen: the list adapter, the
 * details fragment opened for a hit, the entity and the search layer. CampusSearchFragment decides
 * when each one is used.
 */
package de.fentaro.gwx4.fragment;

import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.adapter.CampusAppointmentCursorAdapter;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx4.fragment.details.BaseDetailsFragment;
import de.fentaro.gwx4.layer.SearchLayer;
import de.fentaro.gwx4.layer.SearchLayerParameter;
import de.fentaro.gwx4.layer.search.CampusAppointmentSearchLayer;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

/**
 * Fragment that displays the search field and the search list filled with appointments.
 */
public class CampusAppointmentSearchFragment extends CampusSearchFragment {

	/**
	 * All parameters go unchanged to initFragment, so state setup lives in the base class.
	 */
	public static CampusAppointmentSearchFragment newInstance(boolean leftFragment,
            String viewName, String searchExp, int visiblePage, int selectedPosition, int initialPageIndex) {
		CampusAppointmentSearchFragment newFragment = new CampusAppointmentSearchFragment();
		newFragment.initFragment(leftFragment, viewName, searchExp,	visiblePage, selectedPosition, initialPageIndex);
		return newFragment;
	}

	@Override
	protected CategoryCursorAdapter instantiateSearchAdapter() {
		return new CampusAppointmentCursorAdapter(null, getActivity(), null);
	}
	
	@Override
	protected BaseDetailsFragment instantiateDetailsFragment(GguidOrAll selectedViewID, BaseListViewHolder holder) {
		// Only the selected id is passed; the holder is unused, and the details are always opened
		// as a non-holiday appointment.
		return AppointmentDetailsFragment.newInstance(false, selectedViewID.idAsText(), null, false, null, null, null, null);
	}	

	@Override
	protected BaseDetailsEntity getDetailsEntity() {
		return entities.appointment;
	}	
	
	@Override
	protected SearchLayer getSearchLayer(TabController tabController, SearchLayerParameter param) {
		// The search layer receives the initialPageIndex kept by the base class, so a new layer
		// starts on the same page.
		return new CampusAppointmentSearchLayer(tabController, context, param, initialPageIndex);
	}	
}
