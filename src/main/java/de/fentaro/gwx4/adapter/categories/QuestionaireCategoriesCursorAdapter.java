/*
 * Shows questionnaire rows with the template name as text and the status followed by the score in
 * brackets as subtext.
 */
package de.fentaro.gwx4.adapter.categories;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.entity.details.Questionaire;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.Utility;

/**
 * icon -> objtype_questionnaire
 * text -> questionaire.template 
 * subtext -> questionaire.status (questionaire.score) 
 * plusinfo -> -
 *
 */
public class QuestionaireCategoriesCursorAdapter extends CategoriesCursorAdapter {
	public QuestionaireCategoriesCursorAdapter(String selectedViewID, Context context, Cursor c) {
		super(selectedViewID, context, c, R.drawable.objtype_questionnaire, R.string.unknown_questionnaire);
	}
	@Override
	protected String getText(Cursor cursor, Context context) {
		// TEMPLATE replaces the base KEYWORD column; an empty template falls back to the unknown
		// questionnaire string.
		return CursorUtility.getString(cursor, Questionaire.TEMPLATE.name);
	}

	@Override
	protected String getSubText(Cursor cursor, Context context) {
		String status = CursorUtility.getString(cursor, Questionaire.STATUS.name);
		String score = CursorUtility.getString(cursor, Questionaire.SCORE.name);
		// With status "Done" and score "12" the subtext is "Done (12)"; an empty score shows as 0,
		// and an empty status gives an empty, hidden subtext even when a score exists.
		status = Utility.isNotEmpty(status)?status+" ("+(Utility.isEmpty(score)?"0":score)+")":"";
		return status;
	}
	
	protected Drawable getCategoriesDrawable(){
		return new IconBuilder(context.getResources()).buildQuestionaireIcon(null);
	}
}
