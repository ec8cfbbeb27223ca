/*
 * Builds a layer titled with the lecturer string. It shows event details on the left and one
 * contact's details in the main pane, with both ids taken from a single
 * CampusDoubleGguidLayerParameter.
 */
package de.fentaro.gwx4.layer.other;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.CampusEventDetailsFragment;
import de.fentaro.gwx4.fragment.details.ContactDetailsFragment;
import de.fentaro.gwx4.layer.AbstractLayer;

public class CampusEventContactLayer extends AbstractLayer {

	private CampusDoubleGguidLayerParameter param;

	public CampusEventContactLayer(TabController tabController, Context context, CampusDoubleGguidLayerParameter param) {
		super(tabController, context);
		this.param = param;
	}

	@Override
	protected String onSetLayerName() {
		return resources.getString(R.string.lecturer);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		return CampusEventDetailsFragment.newInstance(param.leftGguid, true);
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		// The contact is looked up by the text of mainGguid, and the second argument is the fixed
		// value 1.
		return ContactDetailsFragment.newInstance(param.mainGguid.idAsText,
				1);
	}

}
