/*
 * Builds the campus appointment search layer. The campus search pager sits on the left, opened at
 * a chosen page, and the found appointment's details fill the main pane. There is no dossier pane.
 */
package de.fentaro.gwx4.layer.search;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CampusSearchPagerFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx4.layer.SearchLayer;
import de.fentaro.gwx4.layer.SearchLayerParameter;

public class CampusAppointmentSearchLayer extends SearchLayer {

	/**
	 * The page index the search pager is created with.
	 */
	private int initialPageIndex;

	public CampusAppointmentSearchLayer(TabController mainActivity,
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
		// The inherited gguid text selects the appointment, and every other argument is null or
		// false.
		return AppointmentDetailsFragment.newInstance(false, gguid, null,
				false, null, null, null, null);
	}


	@Override
	protected FragmentBase onSetLeftFragment() {
		return CampusSearchPagerFragment.newInstance(true, searchExp, initialPageIndex);
	}

	@Override
	protected String onSetLayerNamePhone() {
		return resources.getString(R.string.appointment);
	}

}
