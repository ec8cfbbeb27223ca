/*
 * Builds the dashboard layer for one app id. On tablets the left pane is the dashboard, and the
 * main pane is the selected app's own fragment, looked up through the injected Product. On phones
 * the main pane is a dashboard fragment. When fragments are saved on tablets, the id is replaced
 * from the rebuild data.
 */
package de.fentaro.gwx4.layer.other;

import android.content.Context;

import com.google.inject.Inject;

import de.fentaro.gwx4.Application;
import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.Product;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.DashboardFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.AbstractLayer;

public class DashboardLayer extends AbstractLayer {

	private int selectedAppId;
	/**
	 * True until the first dashboard fragment is built. onSetLeftFragment reads it and clears it,
	 * so only that first fragment receives true.
	 */
	private boolean firstStart = true;

	@Inject
	private Product product;

	public DashboardLayer(TabController tabController, Context context, int appID) {
		super(tabController, context);
		this.selectedAppId = appID;
	}

	@Override
	protected String onSetLayerNamePhone() {
		Application app = product.findItemForId(selectedAppId);
		return app.getName();
	}

	@Override
	protected String onSetLayerNameTablet() {
		return resources.getStringArray(R.array.dashboard_apps)[selectedAppId];
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		boolean isFirstStart = firstStart;
		firstStart = false;
		return DashboardFragment.newInstance(isFirstStart, selectedAppId, selectedAppId);
	}

	@Override
	protected FragmentBase onSetDossierFragment() {
		return null;
	}

	@Override
	protected FragmentBase onSetMainFragment() {

		FragmentBase fragment;

		if (!isPhone) {
			Application app = product.findItemForId(selectedAppId);

			try {
				fragment = app.getFragment(tabController, context);
	
			} catch (Exception e) {
				throw new Defect();
			}
		} else {
			// On phones this also consumes firstStart, so after any earlier dashboard build it
			// passes false.
			fragment = onSetLeftFragment(); 
		}
		
		return fragment;
	}
	
	@Override
	public void onSaveFragments() {
		super.onSaveFragments();
		if (!isPhone) {
			selectedAppId = saveDataForRebuild.getInt("appIdForHighlight");
		}
	}

}
