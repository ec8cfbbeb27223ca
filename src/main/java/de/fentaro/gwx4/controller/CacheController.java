/*
 * Tracks per-table cache state by table ID: initCache computes a date window for the appointments
 * table, and isCacheInitialized reads that table's flag from initArray.
 */
package de.fentaro.gwx4.controller;

import android.content.ContentResolver;

import com.google.inject.Inject;

import de.fentaro.gwx4.util.DateConverter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class CacheController
{
	public static final int TABLE_ID_APPOINTMENTS = 0;
	
	private HashMap<Integer, CacheDescriptor> cacheDescriptors;
	
	/**
	 * Has a slot for table ID 0 only, and a null slot reads as not initialized.
	 */
	private Boolean[] initArray = new Boolean[1];
	
	@Inject 
	protected ContentResolver contentResolver;
	@Inject
	private Controller controller;
	
	public void initCache(int dbTableID)
	{
		switch ( dbTableID )
		{
			case TABLE_ID_APPOINTMENTS :
			{
				GregorianCalendar startDate = new GregorianCalendar();
				// This must come before the DAY_OF_WEEK set below so that Monday, not Sunday,
				// starts the week.
				startDate.setFirstDayOfWeek(Calendar.MONDAY);
				startDate.setTimeInMillis(System.currentTimeMillis());
				// set calendar to the first day of the week
				startDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				// set calendar to start of last week
				startDate.add(Calendar.WEEK_OF_YEAR, -1);
				
				long startDateInMillis = startDate.getTimeInMillis();
				
				String startDateStr = DateConverter.getStringFromCalendar(startDate);
				
				// add 4 weeks
				startDate.add(Calendar.WEEK_OF_YEAR, 4);
				// Adds four weeks to the start, so the window covers last week, this week and the
				// two weeks after it.
				long endDateInMillis = startDate.getTimeInMillis();
				String endDateStr = DateConverter.getStringFromCalendar(startDate);
				
				break;
			}
			default: break;
		}
	}
	
	public boolean isCached(int dbTableID, Object[] data)
	{
		boolean ret = false;
		return ret;
	}
	
	public boolean isCacheInitialized(int dbTableID)
	{
		boolean returnValue = false;
		
		// IDs outside 0 to length minus 1, or slots never set, give false instead of throwing.
		if (dbTableID >= 0 && initArray.length > dbTableID && initArray[dbTableID] != null)
		{
			returnValue = initArray[dbTableID];
		}
		return returnValue;
	}
	
	/**
	 * Holds cached rows along with a timestamp for them.
	 */
	class CacheDescriptor 
	{
		Object[] data;
		long timestamp;
		public CacheDescriptor(Object[] data, long timestamp)
		{
			this.data = data;
			this.timestamp = timestamp;
		}
	}
}
