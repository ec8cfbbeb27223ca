/*
 * Describes projects to the shared ObjectType framework. It supplies their name, new-item,
 * unknown-item and tab icon resources, and a list order by start date. It also gives the details
 * entity and the cursor adapters and fragment builders for the category, list, detail and
 * new-project screens. Each factory method forwards its arguments unchanged to the matching
 * project method of FragmentFactory, except createDetailFragmentBuilder, which passes only the
 * gguid. There is no form schema or edit builder override here.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.adapter.categories.CategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.categories.ProjectCategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.adapter.category.ProjectsCursorAdapter;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.NewFragmentBuilder;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Project;
import de.fentaro.gwx4.util.CursorUtility;

public class ProjectObjectType extends ObjectType {
	private static final long serialVersionUID = -7544831825943898766L;

	/**
	 * Constructor of ProjectObjectType
	 */
	public ProjectObjectType() {
		// Registers this type under the project object-type constant of DossierCursorAdapter.
		super(DossierCursorAdapter.OBJECT_TYPE_PROJECT);
	}

	@Override
	public NewFragmentBuilder createNewDetailsFragmentBuilder() {
		// Builder for the screen that creates a new project; it takes no arguments, so no record
		// is preselected.
		return FragmentFactory.projectNewDetails();
	}

	@Override
	public int getNameResourceId() {
		return R.string.project;
	}

	@Override
	public int getNamePluralResourceId() {
		return R.string.projects;
	}

	@Override
	public int getNewDetailsResourceId() {
		return R.string.new_project;
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_project;
	}

	@Override
	public boolean canCreateNewEntity(Controller controller) {
		// Creating new projects is allowed unconditionally; the controller is not consulted.
		return true;
	}

	@Override
	public String getListOrder() {
		// Projects with the latest start date come first. Rows with the same STARTDATE are ordered
		// by GGUID ascending, so two projects starting on the same day always appear in the same
		// order.
		return Project.STARTDATE.name + " DESC, " + Project.GGUID.name + " ASC";
	}

	@Override
	public BaseDetailsEntity getDetailsEntity() {
		return entities.project;
	}

	@Override
	public String getFragmentTitle(Cursor cursor) {
		// The title is the KEYWORD column of the cursor's current row.
		return CursorUtility.getString(cursor, Project.KEYWORD.name);
	}

	@Override
	public CategoriesCursorAdapter createCategoriesAdapter(Context context) {
		// The categories adapter starts with a null cursor and a null third argument.
		return new ProjectCategoriesCursorAdapter(null, context, null);
	}

	@Override
	public CategoryCursorAdapter createCategoryAdapter(Context context, Gguid gguids) {
		// The category id is passed as text; a null gguids throws a NullPointerException.
		return new ProjectsCursorAdapter(gguids.idAsText, context, null);
	}

	@Override
	public LeftFragmentBuilder createCategoriesFragmentBuilder(GguidOrAll viewID, int visiblePage, String viewName,
			boolean withSearchFragment) {
		return FragmentFactory.projectCategories(viewID, visiblePage, viewName, withSearchFragment);
	}

	@Override
	public MainFragmentBuilder createCategoryFragmentBuilder(GguidOrAll filterGroup, String filterGroupName,
			String listName) {
		return FragmentFactory.projectCategory(filterGroup, filterGroupName, listName);
	}

	@Override
	public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean isProposal, int duration,
			Long pinStartTimestamp, Long pinEndTimestamp) {
		// The proposal flag, duration and pin timestamps are ignored; only the gguid reaches the
		// factory.
		return FragmentFactory.projectDetails(gguid);
	}

	@Override
	public LeftFragmentBuilder createCategoryFragmentBuilder(Gguid gguid, String staticQueryName, String dynamicQueryName,
			int visivlePage, GguidOrAll viewID, String viewName, int listPage, int cacheFlag) {
		// The misspelled visivlePage parameter is forwarded as the visible page, alongside the
		// query names, view and cache flag.
		return FragmentFactory.projectCategory(gguid, staticQueryName, dynamicQueryName, visivlePage, viewID, viewName,
				listPage, cacheFlag);
	}

	@Override
	public LeftFragmentBuilder createCategoriesFragmentBuilder(Gguid gguid, String categoryName, String staticQueryName,
			int visivlePage) {
		return FragmentFactory.projectCategories(gguid, categoryName, staticQueryName, visivlePage);
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_projects;
	}

}
