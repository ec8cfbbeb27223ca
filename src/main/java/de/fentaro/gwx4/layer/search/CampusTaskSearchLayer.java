/*
 * Keeps all of TaskSearchLayer's behaviour and only removes the dossier pane by returning null for
 * it.
 */
package de.fentaro.gwx4.layer.search;

import android.content.Context;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.SearchLayerParameter;

public class CampusTaskSearchLayer extends TaskSearchLayer {

	public CampusTaskSearchLayer(TabController mainActivity, Context context,
			SearchLayerParameter param) {
		super(mainActivity, context, param);
	}

	@Override
	protected FragmentBase onSetDossierFragment() {
		return null;
	}

}
