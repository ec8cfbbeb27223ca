package de.fentaro.gwx4.util;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.provider.entity.details.CampusModule;

public class CampusModuleStateHelper extends CampusStateHelper
{

	public CampusModuleStateHelper(Context c)
	{
		super(c);
	}

	/**
	 * Reads the module flags from the cursor's current row. A missing or null column reads as
	 * false.
	 */
	@Override
	protected void getBooleans(Cursor c)
	{
		started = CursorUtility.getBoolean(c, CampusModule.CSMO_STARTED.name);
		passed = CursorUtility.getBoolean(c, CampusModule.CSMO_PASSED.name);
		definitiveNotPassed = CursorUtility.getBoolean(c, CampusModule.CSMO_DEFINITIVENOTPASSED.name);
	}

}
