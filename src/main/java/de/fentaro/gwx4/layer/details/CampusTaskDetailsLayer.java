package de.fentaro.gwx4.layer.details;

import android.content.Context;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.DetailsLayerParameter;

/**
 * 
 * Details layer to show dossier data within campus tasks.
 * 
 * 
 */
public class CampusTaskDetailsLayer extends TaskDetailsLayer {
	/**
	 * Constructor with default tab controller to work with and a context.
	 * 
	 * @param tabController
	 *            Default tab controller to work with.
	 * @param context
	 *            The hosting application environment.
	 * @param parameter
	 *            Needed initial data for dynamic and constant fields.
	 */
	public CampusTaskDetailsLayer(TabController tabController, Context context,
			DetailsLayerParameter parameter) {
		// Keeps everything TaskDetailsLayer sets up, including the OBJECT_TYPE_TODO dossier type
		// assigned in its constructor; only the dossier fragment differs, and it is null here.
		super(tabController, context, parameter);
	}

	/**
	 * On set dossier fragment.
	 * 
	 * @see TaskDetailsLayer#onSetDossierFragment()
	 */
	@Override
	protected FragmentBase onSetDossierFragment() {
		// campus tasks have no dossier fragment
		return null;
	}
}
