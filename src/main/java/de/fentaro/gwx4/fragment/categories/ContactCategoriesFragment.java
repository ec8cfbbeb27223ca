/*
 * Provides a categories fragment for address objects. The static factories build the fragment and
 * pass the selection state to the base class's initFragment, and getGwObjectType reports
 * objectTypeAddress so the base-class logic works on that type. The search and category layer
 * hooks pass their arguments to the base class unchanged.
 */
package de.fentaro.gwx4.fragment.categories;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.layer.CategoryLayerParameter;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.SearchLayerParameter;
import de.fentaro.gwx4.util.FileLogger;

public class ContactCategoriesFragment extends BaseCategoriesFragment
{
    /**
     * Static, so one logger tagged with the simple class name serves every instance of this
     * fragment.
     */
    private static FileLogger.Logger logger = FileLogger.getLogger(ContactCategoriesFragment.class.getSimpleName());

    public static ContactCategoriesFragment newInstance(boolean leftFragment, GguidOrAll selectedViewId, String hintText, String searchExp, String selectedGGUID,
            int selectedPosition)
    {
        ContactCategoriesFragment newFragment = new ContactCategoriesFragment();
        newFragment.initFragment(leftFragment, selectedViewId, hintText, searchExp, selectedGGUID, selectedPosition);
        return newFragment;
    }

    /**
     * Calls initFragment only when hasToEmpty is true; with false, the fragment is returned
     * without any initFragment call.
     */
    public static ContactCategoriesFragment newInstance(boolean leftFragment, boolean hasToEmpty)
    {
        ContactCategoriesFragment newFragment = new ContactCategoriesFragment();
        if (hasToEmpty)
            newFragment.initFragment(leftFragment, hasToEmpty);
        return newFragment;
    }

    @Override
    protected Layer getSearchLayer(TabController tabController, SearchLayerParameter param)
    {
        return super.getSearchLayer(tabController, param);
    }

    @Override
    protected Layer getCategoryLayer(TabController tabController, CategoryLayerParameter param)
    {
        return super.getCategoryLayer(tabController, param);
    }


    @Override
    protected ObjectType getGwObjectType()
    {
        return ObjectType.objectTypeAddress;
    }
}
