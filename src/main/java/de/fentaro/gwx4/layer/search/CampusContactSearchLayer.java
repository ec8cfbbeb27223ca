/*
 * Builds the campus contact search layer. The campus search pager, built from the inherited search
 * expression and opened at initialPageIndex, is paired with the found contact's details. The
 * dossier pane is null.
 */
package de.fentaro.gwx4.layer.search;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CampusSearchPagerFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.ContactDetailsFragment;
import de.fentaro.gwx4.layer.SearchLayer;
import de.fentaro.gwx4.layer.SearchLayerParameter;

public class CampusContactSearchLayer extends SearchLayer {

	private int initialPageIndex;

	public CampusContactSearchLayer(TabController mainActivity,
			Context context, SearchLayerParameter param, int initialPageIndex) {
		super(mainActivity, context, param);
		this.initialPageIndex = initialPageIndex;

	}

	@Override
	protected FragmentBase onSetDossierFragment() {
		return null;
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		// Unlike CampusEventContactLayer, this uses the single-argument factory, passing the id
		// text from the search.
		return ContactDetailsFragment.newInstance(gguid);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		return CampusSearchPagerFragment.newInstance(true, searchExp, initialPageIndex);
	}


	@Override
	protected String onSetLayerNamePhone() {
		return resources.getString(R.string.contact);
	}

}
