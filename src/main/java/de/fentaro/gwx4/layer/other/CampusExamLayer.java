/*
 * Builds an exam layer whose left pane shows the owning module and whose main pane shows the exam.
 * Both ids come from a CampusExamLayerParameter.
 */
package de.fentaro.gwx4.layer.other;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.details.CampusExamDetailsFragment;
import de.fentaro.gwx4.fragment.details.CampusModuleDetailsFragment;
import de.fentaro.gwx4.layer.AbstractLayer;

public class CampusExamLayer extends AbstractLayer {

	private CampusExamLayerParameter param;

	public CampusExamLayer(TabController tabController, Context context,
			CampusExamLayerParameter param) {
		super(tabController, context);
		this.param = param;
	}

	@Override
	protected String onSetLayerName() {
		return resources.getString(R.string.exam);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		CampusModuleDetailsFragment fragment = CampusModuleDetailsFragment.newInstance(
				param.moduleGguid, true);
		// Marks the exam inside the module view so the left pane points at the same exam the main
		// pane shows, since both use param.examGguid.
		fragment.setSelectedExamGguid(param.examGguid);

		return fragment;
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return CampusExamDetailsFragment.newInstance(param.examGguid);
	}

}
