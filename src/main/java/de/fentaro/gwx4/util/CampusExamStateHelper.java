/*
 * Supplies the exam columns for the started, passed and definitive-not-passed flags that the
 * parent's status logic reads from the cursor's current row. A missing or null column counts as
 * false.
 */
package de.fentaro.gwx4.util;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.provider.entity.details.CampusExam;

public class CampusExamStateHelper extends CampusStateHelper
	{

		public CampusExamStateHelper(Context c)
			{
				super(c);
			}

		@Override
		protected void getBooleans(Cursor c)
			{
				started = CursorUtility.getBoolean(c, CampusExam.CSBR_STARTED.name);
				passed = CursorUtility.getBoolean(c, CampusExam.CSBR_PASSED.name);
				definitiveNotPassed = CursorUtility.getBoolean(c, CampusExam.CSBR_DEFINITIVENOTPASSED.name);
			}

	}
