/*
 * Builds the contact search layer. A contact categories list on the left is fed with the search
 * expression, the current id and the selected position, and the chosen contact's details fill the
 * main pane. There is no dossier pane.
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
import de.fentaro.gwx4.fragment.categories.ContactCategoriesFragment;
import de.fentaro.gwx4.fragment.details.ContactDetailsFragment;
import de.fentaro.gwx4.layer.SearchLayer;
import de.fentaro.gwx4.layer.SearchLayerParameter;
import de.fentaro.gwx4.provider.Entities;

/**
 * Layer for contact search dependently on layerparameters
 *  
 */
public class ContactSearchLayer extends SearchLayer {

	@Inject protected Entities entities;

	private UserProfile userProfile;
	
	public ContactSearchLayer(TabController mainActivity, Context context,
			SearchLayerParameter param) {

		super(mainActivity, context, param);
		
		// The profile is fetched directly from the application injector, while entities relies on
		// field injection.
		userProfile = XRMApplication.getAppInjector()
				.getInstance(UserProfile.class);

		// Set after super(...) returns, so the SearchLayer constructor still sees the earlier
		// value of objectType.
		objectType = DossierCursorAdapter.OBJECT_TYPE_ADDRESS;
	}

	@Override
	protected FragmentBase onSetDossierFragment() {
		return null;
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return ContactDetailsFragment.newInstance(gguid);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		// The third argument is the search field titles entry for the contact entity's data object
		// type.
		return ContactCategoriesFragment.newInstance(
				true,
				null,
				userProfile.getSearchFieldsTitles().get(
						entities.contact.getDataObjectType()),
				searchExp,
				gguid,
				selectedPosition
				);
	}

	@Override
	protected String onSetLayerNamePhone() {
		return resources.getString(R.string.contact);
	}

}
