/*
 * Shows one object's details in the main pane and its dossier beside it, with an empty left pane.
 * The object type and id text from the parameter select both fragments.
 */
package de.fentaro.gwx4.layer.other;

import android.content.Context;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.DossierFragment;
import de.fentaro.gwx4.fragment.EmptyFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.BaseDetailsFragment;
import de.fentaro.gwx4.layer.AbstractLayer;

public class HVShortHandTextPrimaryObjectLayer extends AbstractLayer {

	private HVShortHandTextPrimaryObjectLayerParameter param;

	public HVShortHandTextPrimaryObjectLayer(TabController tabController,
			Context context, HVShortHandTextPrimaryObjectLayerParameter param) {
		super(tabController, context);
		this.param = param;
	}

	@Override
	protected String onSetLayerNamePhone() {
		// On phones the title is the id text of gguid2, while tablets use the layerName passed in.
		return param.gguid2;
	}

	@Override
	protected String onSetLayerNameTablet() {
		return param.layerName;
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		return EmptyFragment.newInstance(false);
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return BaseDetailsFragment.getDetailsFragment(param.gguid,
				param.objectType, null);
	}

	@Override
	protected FragmentBase onSetDossierFragment() {
		// The dossier receives the same object type and id as the details fragment.
		return DossierFragment.newInstance(false, null, param.objectType,
				param.gguid, 1);
	}

}
