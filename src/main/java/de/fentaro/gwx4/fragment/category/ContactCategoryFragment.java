/*
 * Category fragment for address objects, built on BaseCategoryFragment. newInstance creates it and
 * hands the view and position values to the inherited initFragment. onCreate switches to new mode
 * when the selected id is one of two marker strings. getNewEntityLayer throws Defect, and the
 * details layer comes unchanged from the base class.
 */
package de.fentaro.gwx4.fragment.category;

import android.os.Bundle;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.layer.DetailsLayerParameter;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;

public class ContactCategoryFragment extends BaseCategoryFragment {
	/**
	 * A single logger shared by all instances, tagged with the simple class name.
	 */
	private static FileLogger.Logger logger = FileLogger.getLogger(ContactCategoryFragment.class.getSimpleName());
	
    /**
     * Creates the fragment with the no-argument constructor, then forwards all nine parameters
     * unchanged, in the same order, to initFragment.
     */
    public static ContactCategoryFragment newInstance(boolean leftFragment, GguidOrAll viewId, String viewName, String hintText, String searchExp, String selectedGGUID,
    		int visiblePage, int visibleRecordsPosition, int selectedPosition) {
    	ContactCategoryFragment fragment = new ContactCategoryFragment();
        fragment.initFragment(leftFragment, viewId, viewName, hintText, searchExp, selectedGGUID, visiblePage, visibleRecordsPosition, selectedPosition);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// if a new contact was requested we switch to new mode immediately
    	if (getSelectedGGUID() != null && 
    		(getSelectedGGUID().equalsIgnoreCase("NEW_CONTACT_PERSON") || 
    		 getSelectedGGUID().equalsIgnoreCase("NEW_CONTACT_COMPANY"))) {
        	// The null check comes first, so equalsIgnoreCase is never called on null. A value
        	// such as "new_contact_company" still matches, because case is ignored.
        	logger.d("New contact");
    		setNewMode(true);
    	}
    }

	@Override
	protected NewEntityLayer getNewEntityLayer(TabController tabController, LinkItem linkTo) {
		// Every call throws Defect, so this fragment never builds a new-entity layer itself.
		throw new Defect();
	}

	@Override
	protected Layer getDetailsLayer(TabController tabController, DetailsLayerParameter parm) {
		// Delegates unchanged to BaseCategoryFragment.
		return super.getDetailsLayer(tabController, parm);
	}

	@Override
	protected ObjectType getGwObjectType() {
		// Tells the base class that this fragment handles address objects.
		return ObjectType.objectTypeAddress;
	}
	
}
