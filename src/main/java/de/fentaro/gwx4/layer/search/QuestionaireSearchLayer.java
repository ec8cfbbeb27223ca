/*
 * Sets up a search layer for questionnaires. The layer is marked with the questionnaire object
 * type and titled from a string resource. Its left pane is a questionnaire categories fragment
 * built from the inherited search expression, gguid and selected position. Its main pane is a
 * questionnaire details fragment for that gguid.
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
import de.fentaro.gwx4.fragment.categories.QuestionaireCategoriesFragment;
import de.fentaro.gwx4.fragment.details.QuestionaireDetailsFragment;
import de.fentaro.gwx4.layer.SearchLayer;
import de.fentaro.gwx4.layer.SearchLayerParameter;
import de.fentaro.gwx4.provider.Entities;

public class QuestionaireSearchLayer extends SearchLayer {
	private UserProfile userProfile = XRMApplication.getAppInjector().getInstance(UserProfile.class);
	
	@Inject protected Entities entities;
	
	public QuestionaireSearchLayer(TabController tabController, Context context, SearchLayerParameter intentData) {
		super(tabController, context, intentData);
		
		// Runs after super(), so anything the base constructor does with objectType happens before
		// this value exists.
		objectType = DossierCursorAdapter.OBJECT_TYPE_GWQUESTIONAIRE;
	}

	@Override
	protected String onSetLayerNamePhone() {
		return resources.getString(R.string.questionnaire);
	}

	@Override
	protected FragmentBase onSetLeftFragment() {
		// The user profile's search field titles are picked by the questionnaire entity's data
		// object type, which requires entities to be injected before the left fragment is
		// requested.
		return QuestionaireCategoriesFragment.newInstance(true, null, userProfile.getSearchFieldsTitles().get(entities.questionaire.getDataObjectType()), searchExp, gguid, selectedPosition);
	}

	@Override
	protected FragmentBase onSetMainFragment() {
		return QuestionaireDetailsFragment.newInstance(gguid);
	}

}
