/*
 * Describes the opportunity object type. It registers the GWOPPORTUNITY type code and supplies
 * name, new-item, unknown-item and tab-icon resources. It forwards detail, category, categories
 * and new-details builder requests unchanged to FragmentFactory and creates the cursor adapters
 * for opportunity lists. getDetailsEntity returns the opportunity entry of the inherited entities
 * field.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.adapter.categories.CategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.categories.OpportunityCategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.adapter.category.OpportunitiesCursorAdapter;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.NewFragmentBuilder;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Opportunity;
import de.fentaro.gwx4.util.CursorUtility;

public class OpportunityObjectType extends ObjectType {

    private static final long serialVersionUID = 2322344435489741733L;

    public OpportunityObjectType() {
        super(DossierCursorAdapter.OBJECT_TYPE_GWOPPORTUNITY);
    }

    @Override
    public int getNamePluralResourceId() {
        return R.string.opportunities;
    }

    @Override
    public int getNameResourceId() {
        return R.string.opportunity;
    }

    /**
     * Only gguid is used; the holiday flag, position and dates are ignored.
     */
    @Override
    public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean holiday, int position, Long startDate, Long endDate) {
        return FragmentFactory.opportunityDetails(gguid);
    }

    /**
     * Both category overloads forward unchanged to FragmentFactory.opportunityCategory; the
     * eight-argument one adds dossier, position and paging values and returns a
     * LeftFragmentBuilder.
     */
    @Override
    public MainFragmentBuilder createCategoryFragmentBuilder(GguidOrAll gguid, String listName, String searchExpression) {
        return FragmentFactory.opportunityCategory(gguid, listName, searchExpression);
    }

    @Override
    public LeftFragmentBuilder createCategoryFragmentBuilder(Gguid dossierId, String gwName, String objectType, int position, GguidOrAll categoryId, String listName, int currentPage, int pageItemCount) {
        return FragmentFactory.opportunityCategory(dossierId, gwName, objectType, position, categoryId, listName, currentPage, pageItemCount);
    }

    /**
     * This overload passes filter and showButtons through; the dossier overload below instead
     * takes dossier id, gw name and object type.
     */
    @Override
    public LeftFragmentBuilder createCategoriesFragmentBuilder(GguidOrAll opportunityGuid, int position, String filter, boolean showButtons) {
        return FragmentFactory.opportunityCategories(opportunityGuid, position, filter, showButtons);
    }

    @Override
    public LeftFragmentBuilder createCategoriesFragmentBuilder(Gguid dossierId, String gwName, String objectType, int position) {
        return FragmentFactory.opportunityCategories(dossierId, gwName, objectType, position);
    }

    /**
     * Returns true for any controller.
     */
    @Override
    public boolean canCreateNewEntity(Controller controller) {
        return true;
    }

    @Override
    public NewFragmentBuilder createNewDetailsFragmentBuilder() {
        return FragmentFactory.opportunityNewDetails();
    }

    @Override
    public int getNewDetailsResourceId() {
        return R.string.new_opportunity;
    }

    /**
     * Orders by start date, newest first, with GGUID ascending as tie-breaker, so opportunities
     * with equal start dates keep a fixed order.
     */
    @Override
    public String getListOrder() {
        return Opportunity.START_DT.name + " DESC, " + Opportunity.GGUID.name + " ASC";
    }

    @Override
    public int getUnknownResourceId() {
        return R.string.unknown_opportunity;
    }

    /**
     * Returns the opportunity entry of the inherited entities field.
     */
    @Override
    public BaseDetailsEntity getDetailsEntity() {
        return entities.opportunity;
    }

    @Override
    public String getFragmentTitle(Cursor detailCursor) {
        return CursorUtility.getString(detailCursor, Opportunity.KEYWORD.name);
    }

    /**
     * Only the context is supplied; the first and third constructor arguments are null.
     */
    @Override
    public CategoriesCursorAdapter createCategoriesAdapter(Context context) {
        return new OpportunityCategoriesCursorAdapter(null, context, null);
    }

    /**
     * Passes the GUID in text form; a null documentGuid throws NullPointerException.
     */
    @Override
    public CategoryCursorAdapter createCategoryAdapter(Context context, Gguid documentGuid) {
        return new OpportunitiesCursorAdapter(documentGuid.idAsText, context, null);
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_opportunities;
    }
}
