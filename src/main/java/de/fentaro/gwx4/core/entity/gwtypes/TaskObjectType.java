package de.fentaro.gwx4.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.adapter.categories.CategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.categories.TaskCategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.adapter.category.TasksCursorAdapter;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.NewFragmentBuilder;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Task;
import de.fentaro.gwx4.util.CursorUtility;

public class TaskObjectType extends ObjectType {

	/**
	 * Kept fixed so that serialized instances stay readable; changing it makes previously
	 * serialized TaskObjectType data fail to deserialize.
	 */
	private static final long serialVersionUID = 2213679332533260138L;

	public TaskObjectType() {
		super(DossierCursorAdapter.OBJECT_TYPE_TODO);
	}

	@Override
	public int getNameResourceId() {
		return R.string.task;
	}

	/**
	 * New tasks may be created only while isExchangeConnectTaskLicensed() on the controller's user
	 * profile is false; when that flag is true this returns false. Both the controller and its
	 * user profile must be non-null.
	 */
	@Override
	public boolean canCreateNewEntity(Controller controller) {
		return !controller.getUserProfile().isExchangeConnectTaskLicensed();
	}

	@Override
	public int getNamePluralResourceId() {
		return R.string.tasks;
	}
	
	@Override
	public int getNewDetailsResourceId() {
		return R.string.new_task;
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_task;
	}

	@Override
	public BaseDetailsEntity getDetailsEntity() {
		// Hands out the task member of the inherited entities field instead of building a new
		// details entity.
		return entities.task;
	}

	@Override
	public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean loadBOpActPK, int searchFieldPos,
			Long detailsDate, Long originDate) {
		return FragmentFactory.taskDetails(gguid);
	}

	@Override
	public MainFragmentBuilder createCategoryFragmentBuilder(GguidOrAll viewId, String layerName, String hintText) {
		return FragmentFactory.taskCategory(viewId, layerName, hintText);
	}

	@Override
	public LeftFragmentBuilder createCategoriesFragmentBuilder(GguidOrAll viewId, int selectedPosition, String hintText,
			boolean left) {
		return FragmentFactory.taskCategories(viewId, selectedPosition, hintText, left);
	}

	@Override
	public LeftFragmentBuilder createCategoriesFragmentBuilder(Gguid dossier, String fieldnameFilter, String searchStringFilter, int lastFilter) {
		return FragmentFactory.taskCategories(dossier, fieldnameFilter, searchStringFilter, lastFilter);
	}

	@Override
	public LeftFragmentBuilder createCategoryFragmentBuilder(Gguid dossier, String hintText, String searchExp, int selectedPosition,
			GguidOrAll viewId, String viewName, int visiblePage, int secondVisiblePage) {
		return FragmentFactory.taskCategory(dossier, hintText, searchExp, selectedPosition, viewId, viewName,
				visiblePage, secondVisiblePage);
	}

	@Override
	public String getListOrder() {
		// Builds a two-key sort clause: the latest start date comes first, and rows with equal
		// start dates are ordered by gguid ascending so that their order is stable. For example,
		// with column names s and g the result is "s DESC, g ASC".
		return Task.START_DT.name + " DESC, " + Task.GGUID.name + " ASC";
	}

	@Override
	public NewFragmentBuilder createNewDetailsFragmentBuilder() {
		return FragmentFactory.taskNewDetails();
	}

	@Override
	public String getFragmentTitle(Cursor c) {
    	// -- set the title of the fragment's header
    	return CursorUtility.getString(c, Task.KEYWORD.name);
    }

	@Override
	public CategoriesCursorAdapter createCategoriesAdapter(Context context) {
		return new TaskCategoriesCursorAdapter(null, context, null);
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_tasks;
	}

	@Override
	public CategoryCursorAdapter createCategoryAdapter(Context context, Gguid dossier) {
		// The dossier must not be null, because its idAsText is read before the adapter is built
		// and a null dossier throws NullPointerException.
		return new TasksCursorAdapter(dossier.idAsText, context, null);
	}
    
}
