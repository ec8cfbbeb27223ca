/*
 * Provides a categories fragment whose getGwObjectType returns objectTypeQuestionaire. Its factory
 * passes the caller's arguments to initFragment, and the search and category layer hooks return
 * the base class's result unchanged. This class has no new-entity layer override.
 */
package de.fentaro.gwx4.fragment.categories;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.layer.CategoryLayerParameter;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.SearchLayerParameter;

public class QuestionaireCategoriesFragment extends BaseCategoriesFragment
{
    /**
     * Creates the fragment and hands all six arguments to initFragment in order before returning
     * it.
     */
    public static QuestionaireCategoriesFragment newInstance(boolean leftFragment, GguidOrAll selectedViewId, String hintText, String searchExp, String selectedGGUID,
            int selectedPosition)
    {
        QuestionaireCategoriesFragment newFragment = new QuestionaireCategoriesFragment();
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
    protected ObjectType getGwObjectType()
    {
        return ObjectType.objectTypeQuestionaire;
    }
}
