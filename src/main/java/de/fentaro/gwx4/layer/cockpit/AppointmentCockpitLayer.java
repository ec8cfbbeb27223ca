/*
 * Shows one appointment or holiday as a cockpit layer: the constructor picks the object type from
 * the holiday flag, the title comes from the appointment string resource, and the main pane shows
 * appointment details for the inherited id, given the same flag.
 */
package de.fentaro.gwx4.layer.cockpit;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx4.layer.CockpitLayer;
import de.fentaro.gwx4.layer.CockpitLayerParameter;

public class AppointmentCockpitLayer extends CockpitLayer {

	protected final boolean is_holiday;

	public AppointmentCockpitLayer(TabController tabController, Context context, CockpitLayerParameter cockpitLayerParameter, boolean is_holiday) {
		super(tabController, context, cockpitLayerParameter);

		this.is_holiday = is_holiday;

		// For example, is_holiday true gives OBJECT_TYPE_HOLIDAY and false gives
		// OBJECT_TYPE_APPOINTMENT; it is assigned only after the base constructor returns.
		objectType = is_holiday ? DossierCursorAdapter.OBJECT_TYPE_HOLIDAY : DossierCursorAdapter.OBJECT_TYPE_APPOINTMENT;
	}

	@Override
	protected String onSetLayerName() {
		return resources.getString(R.string.appointment);
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return AppointmentDetailsFragment.newInstance(false, gguid, null, is_holiday, null, null, null, null);
	}
}
