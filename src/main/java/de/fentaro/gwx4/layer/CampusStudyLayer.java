/*
 * Layer for campus studies: the left panel shows study details and the main panel shows the module
 * list, each created fresh by the AbstractLayer hooks. The phone title reads the module string and
 * the tablet title the studies string, because a phone puts only the main module list on screen,
 * in the left panel.
 */
package de.fentaro.gwx4.layer;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.CampusModuleListFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.CampusStudyDetailsFragment;

public class CampusStudyLayer extends AbstractLayer {
	
	public CampusStudyLayer(TabController tController, Context c) {
		super(tController, c);
	}
	
	@Override
	protected String onSetLayerNamePhone() {
		return context.getResources().getString(R.string.module);
	}
	
	@Override
	protected String onSetLayerNameTablet() {
		return context.getResources().getString(R.string.studies);
	}
	
	@Override
	protected FragmentBase onSetLeftFragment() {
		return CampusStudyDetailsFragment.newInstance(true);
	}
	
	@Override
	protected FragmentBase onSetMainFragment() {
		return CampusModuleListFragment.newInstance(false);
	}
}
