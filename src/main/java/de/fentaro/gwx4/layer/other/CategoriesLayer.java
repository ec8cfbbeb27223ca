/*
 * Builds a single-pane layer whose title is the given cockpit app name and whose main fragment
 * comes from a caller-supplied Callable.
 */
package de.fentaro.gwx4.layer.other;

import android.content.Context;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.AbstractLayer;

import java.util.concurrent.Callable;

public class CategoriesLayer extends AbstractLayer {

	private Callable<FragmentBase> fragmentCreator;

	private String cockpitAppName;

	public CategoriesLayer(TabController tabController, Context context,
			String cockpitAppName, Callable<FragmentBase> fragmentCreator) {
		super(tabController, context);
		this.cockpitAppName = cockpitAppName;
		this.fragmentCreator = fragmentCreator;
	}

	@Override
	protected String onSetLayerName() {
		return cockpitAppName;
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		// Any exception the creator throws, checked or not, is rethrown as a Defect, so this
		// method declares no checked exception.
		try {
			FragmentBase fragment = fragmentCreator.call();
			return fragment;
		} catch (Exception e) {
			throw new Defect();
		}
	}

}
