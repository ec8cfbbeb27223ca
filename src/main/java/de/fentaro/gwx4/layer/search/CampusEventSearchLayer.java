/*
 * Builds the campus event search layer: the campus search pager on the left at initialPageIndex
 * and the found event's details in the main pane. There is no dossier pane.
 */
package de.fentaro.gwx4.layer.search;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.fragment.CampusSearchPagerFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.CampusEventDetailsFragment;
import de.fentaro.gwx4.layer.SearchLayer;
import de.fentaro.gwx4.layer.SearchLayerParameter;

public class CampusEventSearchLayer extends SearchLayer {

	private int initialPageIndex;

	public CampusEventSearchLayer(TabController mainActivity, Context context,
			SearchLayerParameter param, int initialPageIndex) {
		super(mainActivity, context, param);
		this.initialPageIndex = initialPageIndex;
	}

	@Override
	protected FragmentBase onSetDossierFragment() {
		return null;
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		// The inherited id is text, so it is wrapped in a new Gguid. False is passed here, whereas
		// the event-detail layers pass true for their left pane.
		return CampusEventDetailsFragment.newInstance(new Gguid(gguid), false);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		return CampusSearchPagerFragment.newInstance(true, searchExp, initialPageIndex);
	}


	@Override
	protected String onSetLayerNamePhone() {
		return resources.getString(R.string.event);
	}

}
