/*
 * Builds the job search layer: job categories on the left, driven by searchExp, gguid and
 * selectedPosition, and job details in the main pane. The dossier pane is left null.
 */
package de.fentaro.gwx4.layer.search;

import android.content.Context;

import com.google.inject.Inject;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.UserProfile;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.categories.JobCategoriesFragment;
import de.fentaro.gwx4.fragment.details.JobDetailsFragment;
import de.fentaro.gwx4.layer.SearchLayer;
import de.fentaro.gwx4.layer.SearchLayerParameter;
import de.fentaro.gwx4.provider.Entities;

public class JobSearchLayer extends SearchLayer {

	@Inject
	protected Entities entities;
	
	private UserProfile userProfile;

	public JobSearchLayer(TabController mainActivity, Context context,
			SearchLayerParameter param) {

		super(mainActivity, context, param);
		
		// The object type set here is the task constant. It is assigned after super(...), so the
		// superclass constructor never sees it.
		objectType = DossierCursorAdapter.OBJECT_TYPE_TASK;

		userProfile = XRMApplication.getAppInjector()
				.getInstance(UserProfile.class);
	}

	@Override
	protected FragmentBase onSetDossierFragment() {
		return null;
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return JobDetailsFragment.newInstance(gguid);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		// Search field titles are looked up by the job entity's data object type, so entities must
		// already be injected when this runs.
		return JobCategoriesFragment.newInstance(
				true,
				null,
				userProfile.getSearchFieldsTitles().get(
						entities.job.getDataObjectType()),
				searchExp,
				gguid,
				selectedPosition);
	}

	@Override
	protected String onSetLayerNamePhone() {
		return resources.getString(R.string.job);
	}

}
