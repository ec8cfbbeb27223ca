/*
 * Sets up a search layer for tasks. The layer uses the to-do object type and a task title from
 * resources. It pairs a task categories fragment, seeded with the inherited query, gguid and list
 * position, with a task details fragment for that gguid.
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
import de.fentaro.gwx4.fragment.categories.TaskCategoriesFragment;
import de.fentaro.gwx4.fragment.details.TaskDetailsFragment;
import de.fentaro.gwx4.layer.SearchLayer;
import de.fentaro.gwx4.layer.SearchLayerParameter;
import de.fentaro.gwx4.provider.Entities;

public class TaskSearchLayer extends SearchLayer {
	/**
	 * Looked up from the application injector as the object is built, not supplied by field
	 * injection.
	 */
	private UserProfile userProfile = XRMApplication.getAppInjector().getInstance(UserProfile.class);
	
	@Inject protected Entities entities;
	
	public TaskSearchLayer(TabController tabController, Context context, SearchLayerParameter intentData) {
		super(tabController, context, intentData);
		
		// Assigned once super() returns, so the base constructor runs with objectType not yet set
		// to the to-do type.
		objectType = DossierCursorAdapter.OBJECT_TYPE_TODO;
	}

	@Override
	protected String onSetLayerNamePhone() {
		return resources.getString(R.string.task);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		// Titles are selected from the user profile by the task entity's data object type;
		// entities has to be injected before this call.
		return TaskCategoriesFragment.newInstance(true, null, userProfile.getSearchFieldsTitles().get(entities.task.getDataObjectType()), searchExp, gguid, selectedPosition);
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return TaskDetailsFragment.newInstance(gguid);
	}

}
