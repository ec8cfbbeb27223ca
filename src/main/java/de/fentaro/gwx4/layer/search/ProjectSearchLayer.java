/*
 * Sets up a search layer for projects. The layer gets the project object type and a resource-based
 * name. It shows a project categories fragment on the left, seeded with the inherited search
 * expression, record id and list position, and a project details fragment for the same gguid in
 * the main pane.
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
import de.fentaro.gwx4.fragment.categories.ProjectCategoriesFragment;
import de.fentaro.gwx4.fragment.details.ProjectDetailsFragment;
import de.fentaro.gwx4.layer.SearchLayer;
import de.fentaro.gwx4.layer.SearchLayerParameter;
import de.fentaro.gwx4.provider.Entities;

public class ProjectSearchLayer extends SearchLayer {
	/**
	 * Fetched directly from the application injector during construction rather than injected like
	 * entities.
	 */
	private UserProfile userProfile = XRMApplication.getAppInjector().getInstance(UserProfile.class);
	
	@Inject protected Entities entities;
	
	public ProjectSearchLayer(TabController tabController, Context context, SearchLayerParameter intentData) {
		super(tabController, context, intentData);
		
		// Assigned after the superclass constructor finishes, so that constructor cannot observe
		// the project type.
		objectType = DossierCursorAdapter.OBJECT_TYPE_PROJECT;
	}

	@Override
	protected String onSetLayerNamePhone() {
		return resources.getString(R.string.project);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		// The title list comes from the user profile, keyed by the project entity's data object
		// type; this dereferences entities, which must be populated first.
		return ProjectCategoriesFragment.newInstance(true, null, userProfile.getSearchFieldsTitles().get(entities.project.getDataObjectType()), searchExp, gguid, selectedPosition);

	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return ProjectDetailsFragment.newInstance(gguid);
	}

}
