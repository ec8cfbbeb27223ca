/*
 * Builds the document search layer. Document categories on the left are filled from the search
 * state, and the chosen document's details fill the main pane. There is no dossier pane.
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
import de.fentaro.gwx4.fragment.categories.DocumentCategoriesFragment;
import de.fentaro.gwx4.fragment.details.DocumentDetailsFragment;
import de.fentaro.gwx4.layer.SearchLayer;
import de.fentaro.gwx4.layer.SearchLayerParameter;
import de.fentaro.gwx4.provider.Entities;

public class DocumentSearchLayer extends SearchLayer {
	
	@Inject protected Entities entities;
	
	private UserProfile userProfile;
	
	public DocumentSearchLayer(TabController mainActivity, Context context, SearchLayerParameter param) {

		super(mainActivity, context, param);
		
		userProfile = XRMApplication.getAppInjector()
				.getInstance(UserProfile.class);

		// Assigned only after the superclass constructor has run, so that constructor cannot see
		// the document type.
		objectType = DossierCursorAdapter.OBJECT_TYPE_DOCUMENT;

	}

	@Override
	protected FragmentBase onSetDossierFragment() {
		return null;
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return DocumentDetailsFragment.newInstance(gguid);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		// Titles come from the user profile, keyed by the document entity's data object type, so
		// entities must be injected before this runs.
		return DocumentCategoriesFragment.newInstance(
				true,
				null,
				userProfile.getSearchFieldsTitles().get(
						entities.document.getDataObjectType()),
				searchExp,
				gguid,
				selectedPosition
				);
	}

	@Override
	protected String onSetLayerNamePhone() {
		return resources.getString(R.string.document);
	}
}
