/*
 * Builds a two-pane appointment layer titled with the appointment string. The left pane shows
 * event details and the main pane shows appointment details, and both are keyed by one
 * CampusDoubleGguidLayerParameter.
 */
package de.fentaro.gwx4.layer.other;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx4.fragment.details.CampusEventDetailsFragment;
import de.fentaro.gwx4.layer.AbstractLayer;

public class CampusEventAppointmentLayer extends AbstractLayer {

	/**
	 * Holds both ids: leftGguid selects the event and mainGguid selects the appointment.
	 */
	private CampusDoubleGguidLayerParameter param;

	public CampusEventAppointmentLayer(TabController tabController,
			Context context, CampusDoubleGguidLayerParameter param) {
		super(tabController, context);
		this.param = param;
	}

	@Override
	protected String onSetLayerName() {
		return resources.getString(R.string.appointment);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		return CampusEventDetailsFragment.newInstance(param.leftGguid, true);
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		// Only the appointment id text is passed. The first flag is false and every other argument
		// is null or false.
		return AppointmentDetailsFragment.newInstance(false,
				param.mainGguid.idAsText, null, false, null, null, null,
				null);
	}

}
