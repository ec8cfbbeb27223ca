/*
 * Shows one contact as a cockpit layer: the object type is fixed to the address type, the title
 * comes from the contact string resource, and the main pane shows contact details for the
 * inherited id.
 */
package de.fentaro.gwx4.layer.cockpit;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.ContactDetailsFragment;
import de.fentaro.gwx4.layer.CockpitLayer;
import de.fentaro.gwx4.layer.CockpitLayerParameter;

public class ContactCockpitLayer extends CockpitLayer {

	public ContactCockpitLayer(TabController tabController, Context context, CockpitLayerParameter cockpitLayerParameter) {
		super(tabController, context, cockpitLayerParameter);

		// Assigned after the base constructor returns, so any value set there is replaced.
		objectType = DossierCursorAdapter.OBJECT_TYPE_ADDRESS;
	}

	@Override
	protected String onSetLayerName() {
		return resources.getString(R.string.contact);
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return ContactDetailsFragment.newInstance(gguid);
	}
}
