/*
 * Shows campus contact search results as a list. It plugs contact-specific pieces into
 * CampusSearchFragment: the cursor adapter, the sort order, the details entity, the search layer,
 * and the details fragment opened for a selected row.
 */
package de.fentaro.gwx4.fragment;

import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.adapter.category.ContactsCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.fragment.details.BaseDetailsFragment;
import de.fentaro.gwx4.fragment.details.ContactDetailsFragment;
import de.fentaro.gwx4.layer.SearchLayer;
import de.fentaro.gwx4.layer.SearchLayerParameter;
import de.fentaro.gwx4.layer.search.CampusContactSearchLayer;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Contact;

public class CampusContactSearchFragment extends CampusSearchFragment {
	/**
	 * Builds the fragment, then hands every argument to the inherited initFragment.
	 */
	public static CampusContactSearchFragment newInstance( boolean leftFragment, String viewName, String searchExp,
		int visiblePage, int selectedPosition, int initialPageIndex ) {

		CampusContactSearchFragment newFragment = new CampusContactSearchFragment();
		newFragment.initFragment( leftFragment, viewName, searchExp, visiblePage, selectedPosition, initialPageIndex );

		return newFragment;
	}

	@Override
	protected CategoryCursorAdapter instantiateSearchAdapter( ) {
		return new ContactsCursorAdapter( null, getActivity( ), null );
	}

	@Override
	protected BaseDetailsFragment instantiateDetailsFragment( GguidOrAll selectedViewID, BaseListViewHolder holder ) {
		// The second argument is 2 when the clicked row's holder has decisionFlag set, otherwise
		// 1. It is passed on to ContactDetailsFragment unchanged.
		return ContactDetailsFragment.newInstance( selectedViewID.gguid.idAsText,
			holder.decisionFlag ? 2 : 1 );
	}

	@Override
	protected String getListOrder( ) {
		// Sorts rows by the contact name column in ascending order, for example "Contact.NAME
		// ASC".
		return Contact.NAME + " ASC";
	}

	@Override
	protected BaseDetailsEntity getDetailsEntity( ) {
		return entities.contact;
	}

	@Override
	protected SearchLayer getSearchLayer( TabController tabController, SearchLayerParameter param ) {
		// Passes initialPageIndex on so the layer can reopen at the same page.
		return new CampusContactSearchLayer( tabController, context, param, this.initialPageIndex );
	}

}
