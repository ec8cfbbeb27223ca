/*
 * Describes questionnaires to the shared ObjectType framework. It supplies their name,
 * unknown-item and tab icon resources, a list order grouped by template, and the details entity.
 * It also gives the cursor adapters and fragment builders for the category, list and detail
 * screens. Each factory method hands its arguments to the matching questionaire method of
 * FragmentFactory or to an adapter constructor. createDetailFragmentBuilder passes only the gguid,
 * and the adapters receive a null cursor. No new-item resource, creation check or form schema is
 * overridden here.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.adapter.categories.CategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.categories.QuestionaireCategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.adapter.category.QuestionairesCursorAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Questionaire;
import de.fentaro.gwx4.util.CursorUtility;

public class QuestionaireObjectType extends ObjectType {
	private static final long serialVersionUID = -8745443254304682617L;

	/**
	 * Constructor of QuestionaireObjectType
	 */
	public QuestionaireObjectType() {
		// Registers this type under the questionnaire object-type constant of
		// DossierCursorAdapter.
		super(DossierCursorAdapter.OBJECT_TYPE_GWQUESTIONAIRE);
	}

	@Override
	public int getNameResourceId() {
		return R.string.questionnaire;
	}

	@Override
	public int getNamePluralResourceId() {
		return R.string.questionnaires;
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_questionnaire;
	}

	@Override
	public String getListOrder() {
		// TEMPLATE has no direction, so SQL sorts it ascending. Within one TEMPLATE value, rows
		// are ordered by GGUID ascending, which keeps the order stable.
		return Questionaire.TEMPLATE.name + ", " + Questionaire.GGUID.name + " ASC";
	}

	@Override
	public String getFragmentTitle(Cursor cursor) {
		// The title is the KEYWORD column of the cursor's current row.
		return CursorUtility.getString(cursor, Questionaire.KEYWORD.name);
	}

	@Override
	public BaseDetailsEntity getDetailsEntity() {
		return entities.questionaire;
	}

	@Override
	public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean isProposal, int duration,
			Long pinStartTimestamp, Long pinEndTimestamp) {
		// Only the gguid is used; the proposal flag, duration and pin timestamps are ignored.
		return FragmentFactory.questionaireDetails(gguid);
	}

	@Override
	public CategoriesCursorAdapter createCategoriesAdapter(Context context) {
		// Created with a null cursor and a null third argument; the rows arrive later.
		return new QuestionaireCategoriesCursorAdapter(null, context, null);
	}

	@Override
	public CategoryCursorAdapter createCategoryAdapter(Context context, Gguid gguids) {
		// The category id is passed as text; a null gguids throws a NullPointerException.
		return new QuestionairesCursorAdapter(gguids.idAsText, context, null);
	}

	@Override
	public LeftFragmentBuilder createCategoriesFragmentBuilder(GguidOrAll viewID, int visiblePage, String viewName,
			boolean withSearchFragment) {
		return FragmentFactory.questionaireCategories(viewID, visiblePage, viewName, withSearchFragment);
	}

	@Override
	public MainFragmentBuilder createCategoryFragmentBuilder(GguidOrAll filterGroup, String filterGroupName,
			String listName) {
		return FragmentFactory.questionaireCategory(filterGroup, filterGroupName, listName);
	}

	@Override
	public LeftFragmentBuilder createCategoryFragmentBuilder(Gguid gguid, String staticQueryName, String dynamicQueryName,
			int visivlePage, GguidOrAll viewID, String viewName, int listPage, int cacheFlag) {
		// The query names, visible page, view, list page and cache flag are forwarded unchanged to
		// the questionnaire category builder.
		return FragmentFactory.questionaireCategory(gguid, staticQueryName, dynamicQueryName, visivlePage, viewID, viewName,
				listPage, cacheFlag);
	}

	@Override
	public LeftFragmentBuilder createCategoriesFragmentBuilder(Gguid gguid, String categoryName, String staticQueryName,
			int visivlePage) {
		return FragmentFactory.questionaireCategories(gguid, categoryName, staticQueryName, visivlePage);
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_questionnaires;
	}

}
