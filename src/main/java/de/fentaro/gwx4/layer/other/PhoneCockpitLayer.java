/*
 * Builds a phone layer titled with the first entry of the dashboard_apps array, with the cockpit
 * pager as its only fragment.
 */
package de.fentaro.gwx4.layer.other;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CockpitPagerFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.AbstractLayer;

public class PhoneCockpitLayer extends AbstractLayer {

	public PhoneCockpitLayer(TabController tabController, Context context) {
		super(tabController, context);
	}

	@Override
	protected String onSetLayerNamePhone() {
		// Index 0 is fixed, so unlike DashboardLayer this title depends on no app id.
		return resources.getStringArray(R.array.dashboard_apps)[0];
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return CockpitPagerFragment.newInstance(false, null, null);
	}

}
