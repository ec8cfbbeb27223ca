package de.fentaro.gwx4.layer.details;

import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.category.JobCategoryFragment;
import de.fentaro.gwx4.fragment.details.JobDetailsFragment;
import de.fentaro.gwx4.layer.DetailsLayer;
import de.fentaro.gwx4.layer.DetailsLayerParameter;

/**
 * 
 * Details layer to show all dossier information belonging to a job.
 * 
 * 
 */
public class JobDetailsLayer extends DetailsLayer {
	/**
	 * Constructor with default tab controller to work with and a context.
	 * 
	 * @param tabController
	 *            Default tab controller to work with.
	 * @param context
	 *            The hosting application environment.
	 * @param parameter
	 *            Needed initial data for dynamic and constant fields.
	 * @note The field "dossierObjectType" is definitely set within this
	 *       constructor.
	 */
	public JobDetailsLayer(TabController tabController, Context context,
			DetailsLayerParameter parameter) {
		super(tabController, context, parameter);
		// Jobs use OBJECT_TYPE_TASK. It is set only after super returns, so code run by the
		// DetailsLayer constructor still sees the earlier value.
		dossierObjectType = DossierCursorAdapter.OBJECT_TYPE_TASK;
	}

	/**
	 * On set layer name phone.
	 * 
	 * @see DetailsLayer#onSetLayerNamePhone()
	 */
	@Override
	protected String onSetLayerNamePhone() {
		// Read from a string resource, so the label follows the device locale.
		return resources.getString(R.string.job);
	}
	
	/**
	 * On set main fragment.
	 * 
	 * @see DetailsLayer#onSetMainFragment()
	 */
	@Override
	protected FragmentBase onSetMainFragment() {
		// Only gguid reaches the details fragment; view, search and paging state stay with the
		// layer.
		return JobDetailsFragment
				.newInstance(gguid);
	}

	/**
	 * On set left fragment.
	 * 
	 * @see DetailsLayer#onSetLeftFragment()
	 */
	@Override
	protected FragmentBase onSetLeftFragment() {
		// Built from the layer's view, search, paging and selection fields as they stand when this
		// hook runs.
		return JobCategoryFragment
				.newInstance(true, viewID, viewName, hintText, searchExp,
						gguid, visiblePage, visiblePage2, selectedPosition);
	}
}
