/*
 * Sets up a search layer for phone calls. It tags the layer with the phone-call object type, names
 * it from a string resource, and supplies a categories fragment for the left pane and a details
 * fragment for the main pane. Both fragments are built from the inherited searchExp, gguid and
 * selectedPosition fields, so the current query and selection reach them.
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
import de.fentaro.gwx4.fragment.categories.PhonecallCategoriesFragment;
import de.fentaro.gwx4.fragment.details.PhonecallDetailsFragment;
import de.fentaro.gwx4.layer.SearchLayer;
import de.fentaro.gwx4.layer.SearchLayerParameter;
import de.fentaro.gwx4.provider.Entities;

public class PhonecallSearchLayer extends SearchLayer {
	/**
	 * Resolved from the application-wide injector when the instance is built, unlike entities,
	 * which relies on field injection.
	 */
	private UserProfile userProfile = XRMApplication.getAppInjector().getInstance(UserProfile.class);
	
	@Inject protected Entities entities;
	
	public PhonecallSearchLayer(TabController tabController, Context context, SearchLayerParameter intentData) {
		super(tabController, context, intentData);
		
		// Set only after super() has returned, so code running inside the base constructor still
		// sees the field's previous value.
		objectType = DossierCursorAdapter.OBJECT_TYPE_GWPHONECALL;
	}

	@Override
	protected String onSetLayerNamePhone() {
		return resources.getString(R.string.phonecall);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		// Search field titles are looked up in the user profile under the phone-call entity's data
		// object type, so entities must already be injected when this runs.
		return PhonecallCategoriesFragment.newInstance(true, null, userProfile.getSearchFieldsTitles().get(entities.phonecall.getDataObjectType()), searchExp, gguid, selectedPosition);
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return PhonecallDetailsFragment.newInstance(gguid);
	}

}
