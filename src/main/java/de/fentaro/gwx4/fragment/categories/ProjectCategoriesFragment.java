/*
 * Gives the base categories fragment the project object type. The factory passes the view, hint,
 * search and selection values to initFragment, and getGwObjectType answers objectTypeProject for
 * the base code. The search, category and new-entity layer overrides call the base methods with
 * identical arguments, so the layers come from BaseCategoriesFragment.
 */
package de.fentaro.gwx4.fragment.categories;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.layer.CategoryLayerParameter;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.SearchLayerParameter;
import de.fentaro.gwx4.util.LinkItem;

public class ProjectCategoriesFragment extends BaseCategoriesFragment
{
    /**
     * Builds the fragment and runs initFragment before returning it, so the caller receives an
     * already initialised instance.
     */
    public static ProjectCategoriesFragment newInstance(boolean leftFragment, GguidOrAll selectedViewId, String hintText, String searchExp, String selectedGGUID,
            int selectedPosition)
    {
        ProjectCategoriesFragment newFragment = new ProjectCategoriesFragment();
        newFragment.initFragment(leftFragment, selectedViewId, hintText, searchExp, selectedGGUID, selectedPosition);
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
    protected Layer getNewEntityLayer(TabController tabController, LinkItem linkTo)
    {
        return super.getNewEntityLayer(tabController, linkTo);
    }


    @Override
    protected ObjectType getGwObjectType()
    {
        return ObjectType.objectTypeProject;
    }
}
