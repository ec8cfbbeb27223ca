/*
 * Describes the job object type. It registers the TASK type code, supplies name, new-item,
 * unknown-item and tab-icon resources, and forwards detail, category and new-details builder
 * requests to FragmentFactory. It also creates the cursor adapters for job category lists, while
 * getDetailsEntity returns the job entry of the inherited entities field.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.adapter.categories.CategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.categories.JobCategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.adapter.category.JobsCursorAdapter;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.NewFragmentBuilder;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Job;
import de.fentaro.gwx4.util.CursorUtility;

public class JobObjectType extends ObjectType {

    private static final long serialVersionUID = 7212826073049940017L;

    public JobObjectType() {
        super(DossierCursorAdapter.OBJECT_TYPE_TASK);
    }

    @Override
    public int getNamePluralResourceId() {
        return R.string.jobs;
    }

    @Override
    public int getNameResourceId() {
        return R.string.job;
    }

    /**
     * Only gguid is used; the holiday flag, position and dates are ignored.
     */
    @Override
    public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean holiday, int position, Long startDate, Long endDate) {
        return FragmentFactory.jobDetails(gguid);
    }

    /**
     * Both category overloads forward unchanged to FragmentFactory.jobCategory; the eight-argument
     * one adds dossier, position and paging values and returns a LeftFragmentBuilder.
     */
    @Override
    public MainFragmentBuilder createCategoryFragmentBuilder(GguidOrAll gguid, String listName, String searchExpression) {
        return FragmentFactory.jobCategory(gguid, listName, searchExpression);
    }

    @Override
    public LeftFragmentBuilder createCategoryFragmentBuilder(Gguid dossierId, String gwName, String objectType, int position, GguidOrAll categoryId, String listName, int currentPage, int pageItemCount) {
        return FragmentFactory.jobCategory(dossierId, gwName, objectType, position, categoryId, listName, currentPage, pageItemCount);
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
        return FragmentFactory.jobNewDetails();
    }

    @Override
    public int getNewDetailsResourceId() {
        return R.string.new_job;
    }

    /**
     * Orders by start date, newest first, with GGUID ascending as tie-breaker; two jobs with the
     * same start date are therefore sorted by their GGUID.
     */
    @Override
    public String getListOrder() {
        return Job.START_DT.name + " DESC, " + Job.GGUID.name + " ASC";
    }

    @Override
    public int getUnknownResourceId() {
        return R.string.unknown_job;
    }

    @Override
    public BaseDetailsEntity getDetailsEntity() {
        return entities.job;
    }

    @Override
    public String getFragmentTitle(Cursor detailCursor) {
        return CursorUtility.getString(detailCursor, Job.KEYWORD.name);
    }

    /**
     * Only the context is supplied; the first and third constructor arguments are null.
     */
    @Override
    public CategoriesCursorAdapter createCategoriesAdapter(Context context) {
        return new JobCategoriesCursorAdapter(null, context, null);
    }

    /**
     * Passes the GUID in text form; a null documentGuid throws NullPointerException.
     */
    @Override
    public CategoryCursorAdapter createCategoryAdapter(Context context, Gguid documentGuid) {
        return new JobsCursorAdapter(documentGuid.idAsText, context, null);
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_jobs;
    }
}
