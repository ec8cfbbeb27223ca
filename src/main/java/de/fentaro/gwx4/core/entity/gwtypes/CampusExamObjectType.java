/*
 * Describes the exam kind with its name, icon and title column, and a detail builder keyed only by
 * gguid.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.provider.entity.details.CampusExam;
import de.fentaro.gwx4.util.CursorUtility;

public class CampusExamObjectType extends ObjectType {
	private static final long serialVersionUID = -3353854089804854505L;

	public CampusExamObjectType() {
		super(DossierCursorAdapter.OBJECT_TYPE_CAMPUS_EXAM);
	}
	
    @Override
	public int getNameResourceId() {
		return R.string.exam;
	}

    @Override
    public int getNamePluralResourceId() {
        return R.string.exams;
    }

	@Override
	public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean isHoliday,
														   int contactType, Long startTimestamp, Long endTimestamp) {
		// Only gguid is used. This type keeps the base new-entity defaults, so canCreateNewEntity
		// returns false and getNewDetailsResourceId throws Defect.
		return FragmentFactory.campusExamDetails(gguid);
	}

    @Override
    public String getFragmentTitle(Cursor info) {
        return CursorUtility.getString(info, CampusExam.KEYWORD.name);
    }

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_studies;
	}
}
