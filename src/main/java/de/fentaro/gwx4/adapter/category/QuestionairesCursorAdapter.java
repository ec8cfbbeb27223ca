/*
 * Fills a questionnaire category row: the main text comes from the template column instead of the
 * base default, and the sub text combines status and score.
 */
package de.fentaro.gwx4.adapter.category;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.entity.details.Questionaire;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.Utility;

public class QuestionairesCursorAdapter extends CategoryCursorAdapter{
	public QuestionairesCursorAdapter(String selectedGGUID, Context context, Cursor c) {
		super(selectedGGUID, context, c, R.drawable.objtype_questionnaire, R.string.unknown_questionnaire);
	}

	@Override
	protected String getText(Cursor c, Context context) {
		return CursorUtility.getString(c, Questionaire.TEMPLATE.name);
	}

	@Override
	protected String getSubText(Cursor c, Context context) {
		String stateName = CursorUtility.getString(c, Questionaire.STATUS.name);
		String score = CursorUtility.getString(c, Questionaire.SCORE.name);

		// A status of "Open" with an empty score gives "Open (0)". Without a status the sub text
		// is empty, even if a score is set.
		if(Utility.isEmpty(score)) score = "0";

		if(Utility.isNotEmpty(stateName)) {
			return stateName + " (" + score + ")";
		} else {
			return "";
		}
	}
}
