/*
 * Copies a SearchLayerParameter's id text, name, search expression and selected position into
 * fields, then serves the name as the tablet title and the id as the target of a dossier fragment.
 */
package de.fentaro.gwx4.layer;

import android.content.Context;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.DossierFragment;
import de.fentaro.gwx4.fragment.FragmentBase;

public abstract class SearchLayer extends AbstractLayer {

	protected String objectType;
	protected String gguid;

	protected String layerName;
	protected String searchExp;

	protected int selectedPosition;

	public SearchLayer(TabController tabController, Context context, SearchLayerParameter searchLayerParameter) {
		super(tabController, context);

		// Reads the id as text, so a parameter whose gguid is null throws a NullPointerException
		// here.
		gguid = searchLayerParameter.gguid.idAsText;

		layerName = searchLayerParameter.layerName;
		searchExp = searchLayerParameter.searchExp;

		selectedPosition = searchLayerParameter.selectedPosition;
	}

	@Override
	protected String onSetLayerNameTablet() {
		return layerName;
	}

	@Override
	protected FragmentBase onSetDossierFragment() {
		// objectType is not set by this constructor and stays null unless a subclass assigns it.
		return DossierFragment.newInstance(false, null, objectType, gguid, 1, -1);
	}
}
