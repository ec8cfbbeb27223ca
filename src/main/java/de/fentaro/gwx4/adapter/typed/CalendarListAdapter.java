/*
 * Turns a cursor of appointments into a flat list of rows grouped by day, and places a block of
 * holiday rows after them. setData walks the cursor once and opens a new title row each time the
 * start day changes. Because only consecutive rows are compared, the cursor must be ordered by
 * start date for each day to form one block. setHolidayData builds the holiday block into
 * holidayData and swaps it into data, and setData re-appends that same holidayData, so the holiday
 * rows follow the appointments whichever method runs last. Each row gets an item type from its
 * place in its block.
 */
package de.fentaro.gwx4.adapter.typed;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.AppointmentData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.TitleData;
import de.fentaro.gwx4.provider.entity.Cockpit;
import de.fentaro.gwx4.provider.entity.Holiday;
import de.fentaro.gwx4.provider.entity.details.Appointment;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.util.ArrayList;
import java.util.Date;

public class CalendarListAdapter extends TypedAdapter {

	private static FileLogger.Logger logger = FileLogger.getLogger(CalendarListAdapter.class
	        .getSimpleName());

	private Context context;
	/**
	 * Kept apart from data so the old holiday rows can be removed from data and added again after
	 * each rebuild.
	 */
	private ArrayList<Data> holidayData;

	public CalendarListAdapter(Context context, String selectedGGUID) {
		super(context, selectedGGUID);

		this.context = context;
		holidayData = new ArrayList<Data>();
	}

	@Override
	public void setData(Cursor cursor) {
		// A missing or closed cursor empties the list, holiday rows included, because holidayData
		// is not added again on this path.
		if (cursor == null || cursor.isClosed()) {
			data.clear();
			notifyDataSetChanged();
			return;
		}
		try {
		    
	        data.clear();
	        int dataCount = cursor.getCount();
	        if (cursor.moveToFirst() && dataCount > 0) {

                boolean hasElement = true;
                while(hasElement) {

                    // The block's first row sets the reference day; the formatted day strings are
                    // compared rather than timestamps, so different times on the same day stay in
                    // one block.
                    Date startRefDate = getDate(cursor, Appointment.START_DT.name);
                    String startRefDay = XRMDateFormatter.getDate("yyyy. MMMM d.", startRefDate);
                    data.add(new TitleData(XRMDateFormatter.getDate("EEEE', 'd. MMMM yyyy", startRefDate)));
                    
                    int index = 0;
                    do {

                    	Date startDate = getDate(cursor, Appointment.START_DT.name);
                        Date endDate = getDate(cursor, Appointment.END_DT.name);
                        String wholeDayString = CursorUtility.getString(cursor, Appointment.WHOLEDAY.name);
                        boolean wholeDay;
                        if (wholeDayString != null) {
                        	// Only "true", in any letter case, counts as a whole-day appointment;
                        	// null or any other text does not.
                        	wholeDay = wholeDayString.equalsIgnoreCase("true");
                        } else {
                        	wholeDay = false;
                        }

                        
                    	String startDay = XRMDateFormatter.getDate("yyyy. MMMM d.", startDate);

                    	// a new day starts a new block
                    	if (!startDay.equalsIgnoreCase(startRefDay)) {
		                    // The break leaves the cursor on the first row of the new day, so the
		                    // next outer pass starts its block with that row.
		                    break;
                    	}


                        final String subtext;                    	
                        if (wholeDay) {
                            subtext = mContext.getResources().getString(R.string.all_day);
                        } else {
                            subtext = 
                                    XRMDateFormatter.formatDateIntervall(context,startDate,endDate);
                        }

                        String heading = CursorUtility.getString(cursor, Appointment.KEYWORD.name);
                        // An empty keyword falls back to the unknown-appointment text.
                        if(Utility.isEmpty(heading)) {
                            heading = context.getString(R.string.unknown_appointment);
                        }
                        
                        String gguid = CursorUtility.getString(cursor, Appointment.GGUID.name);
                        
                        Object colorMap = IconBuilder.priorityColorMap;
                        Resources resources = context.getResources();
                        IconBuilder iconBuilder = new IconBuilder(resources);

                        Drawable icon = iconBuilder.buildAppointmentIcon(startDate.getTime());
                                                
                        long startTime = startDate.getTime();
                        long endTime = endDate.getTime();

                        // The first row of a block gets type 2 and every later row gets 3; the
                        // last row is set again after the loop.
                        int itemType = index == 0 ? 2 : 3;
                        AppointmentData appointmentData = new AppointmentData(icon, heading, subtext, gguid, startTime, endTime, 0, itemType);
                        data.add(appointmentData);
                        index++;

                    } while(cursor.moveToNext());

                    // Three appointments on one day end up as types 2, 3, 4, and a single
                    // appointment becomes 1.
                    data.get(data.size() - 1).setItemType(index == 1 ? 1 : 4);

                    // Once the last row is read the cursor is after last and grouping ends; index
                    // 0 also ends it, since a pass that adds no row would repeat on the same
                    // cursor row forever.
                    if(cursor.isAfterLast() || index == 0) {
                        hasElement = false;
                    }

                }


	        }
            data.addAll(holidayData);
            notifyDataSetChanged();
		} catch(StaleDataException e) {
			logger.e("", e);
			data.clear();
			notifyDataSetChanged();
		}
		
    }
	
	public void setHolidayData(Cursor cursor) {
        if (data != null) {
            // Removes entries equal to the previous holiday rows before holidayData is cleared and
            // rebuilt.
            data.removeAll(holidayData);
        }
        if (cursor == null) {
            holidayData.clear();
            notifyDataSetChanged();
        } else {

            holidayData.clear();
            int dataCount = cursor.getCount();

            if (cursor.moveToFirst() && dataCount > 0) {

                boolean hasElement = true;
                // The inner loop has no break, so it reads every row and this outer loop runs
                // once: a single title followed by one block of all holidays.
                while(hasElement) {

                    holidayData.add(new TitleData(mContext.getString(R.string.holidays)));
                    int index = 0;
                    do {

                        // get start and end date
                        Date startDate = getDate(cursor, Holiday.START_DT.name);
                        Date endDate = getDate(cursor, Holiday.END_DT.name);
                        String subtext = XRMDateFormatter.formatDateIntervall(context,startDate,endDate);

                        String castWPermissionStatus = CursorUtility.getString(cursor, Holiday.CASTWPERMISSIONSTATUS.name);
                        String heading = CursorUtility.getString(cursor, Holiday.KEYWORD.name)
                                + Utility.formatCastWPermissionStatus(castWPermissionStatus, false);
                        String gguid = CursorUtility.getString(cursor, Holiday.GGUID.name);

                        // The value "2" selects the other holiday image.
                        holidayData.add(new AppointmentData(Cockpit.getHolidayImageDrawable(context, "2".equals(castWPermissionStatus)),
                                heading, subtext, gguid, startDate.getTime(), endDate.getTime(), 1, index == 0 ? 2 : 3));
                        index++;
                    } while(cursor.moveToNext());

                    // Same item-type rule as for appointments: a single holiday gets type 1, and a
                    // longer block ends with type 4.
                    holidayData.get(holidayData.size() - 1).setItemType(index == 1 ? 1 : 4);

                    if(cursor.isAfterLast() || index == 0) {
                        hasElement = false;
                    }
                }


            }

            // Holiday rows replace the previous holiday rows in the current list.
            if(data != null) {
                data.addAll(holidayData);
            }

            notifyDataSetChanged();
        }
    }
	
	

}
