/*
 * Builds the detail rows for project records in display and edit mode, handling a few project
 * fields itself and passing every other field to BaseDetailsAdapter. In display mode, status
 * fields become ProjectStatusData, the owner name loses its surrounding parentheses, and type 5
 * values in epoch milliseconds are formatted as dates. In edit mode it builds colleague pickers
 * for owner and deputy, status rows, and start and end date editors with computed defaults. When
 * saving, putDataToContentValues writes status values straight into the ContentValues whenever the
 * other flag is set.
 */
package de.fentaro.gwx4.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;

import de.fentaro.gwx4.adapter.datas.ColleagueData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.DateEditData;
import de.fentaro.gwx4.adapter.datas.ProjectStatusData;
import de.fentaro.gwx4.adapter.datas.TitleValueData;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.entity.details.Project;
import de.fentaro.gwx4.util.XRMDateFormatter;

public class ProjectDetailsAdapter extends BaseDetailsAdapter {

    public ProjectDetailsAdapter(Context context, FormSchema formSchema, String other_gguid) {
        super(context, formSchema, other_gguid);
    }


    @Override
    public Data getListItemInDisplayMode(int type, ContentValues cv, Field f) {
        String value = cv.getAsString("value");
        String title = f.getTitle();
        Data result;

        // Both status fields use the same row class; display mode passes 0 as displayMode and edit
        // mode passes 1.
        if (f.getFieldName().equals(Project.STATUS.name) || f.getFieldName().equals(Project.STATUS_PIA.name)){
            result = getStatusData(type, title, value, f, 0);
        } else if (f.getFieldName().equals(Project.OWNERNAME.name)){
            // A value wrapped in parentheses is shown without them, so "(abc)" becomes "abc"; any
            // other value is shown unchanged.
            if (value.startsWith("(") && value.endsWith(")")){
                value = (String)value.subSequence(1, value.length()-1);
            }
            result = new TitleValueData(type, title, value, f);
        } else if (f.getType() == 5){
            long start = 0;

            try{
                start = Long.parseLong(value);

                if (f.isNormalField()){
                    value = XRMDateFormatter.getFullDate(start);
                }else{
                    value = XRMDateFormatter.getDateTimeWithDash(start);
                }
            }catch (NumberFormatException ex){
            	logger.w("" ,ex);
            }

            result = new TitleValueData(type, title, value, f);
        } else {
            result = super.getListItemInDisplayMode(type, cv, f);
        }
        return result;
    }

    /**
     * displayMode is 0 when called from display mode and 1 when called from edit mode.
     */
    private ProjectStatusData getStatusData(int type, String title, String value, Field f, int displayMode) {
        ProjectStatusData statusData = new ProjectStatusData(type, title, value, f, displayMode);
        return statusData;
    }


    @Override
    public Data getListItemInEditMode(int type, ContentValues cv, Field f) {
        String value = cv.getAsString("value");
        String title = f.getTitle();
        Data result;
        if (f.getFieldName().equals(Project.PROJECTOWNER.name) || f.getFieldName().equals(Project.DEPUTY.name)){
            result = new ColleagueData(type, title, value, f);            
            // A new project's owner defaults to the current user's display name, replacing the
            // value from cv. The deputy always keeps the value from cv.
            if (f.getFieldName().equals(Project.PROJECTOWNER.name) && newMode){
                result.setValue(controller.getUserProfile().getDisplayName());
            }
        } else if (f.getFieldName().equals(Project.STATUS.name) || f.getFieldName().equals(Project.STATUS_PIA.name)){
            result = getStatusData(type, title, value, f, 1);
        } else if (f.getType() == 6 && f.getFieldName().equals(Project.STARTDATE.name)) {
            // The row must carry a "timestamp" entry, because the Long that getAsLong returns is
            // unboxed here.
            long timestamp = cv.getAsLong("timestamp");

            // For an existing project with no start value, the default is now rounded down to a
            // whole multiple of 86400000 ms (midnight UTC). For example, 129600000 minus
            // (129600000 % 86400000 = 43200000) gives 86400000. In new mode the stored timestamp
            // is kept.
            if (value == null && !newMode){
                int DAY = 86400000;
                timestamp = System.currentTimeMillis();
                timestamp-= timestamp % DAY;
            }

            result = new DateEditData(type, title, f, timestamp);
        } else if (f.getType() == 6 && f.getFieldName().equals(Project.ENDDATE.name)) {
			long timestamp = cv.getAsLong("timestamp");

			if (value == null && !newMode) { // if value is null AND we are NOT
												// in create-new-project-mode
				int DAY = 86400000;
				timestamp = System.currentTimeMillis();
				timestamp -= timestamp % DAY;
				// The end default is one day after the start default: 86400000 rounds to 86400000,
				// then becomes 172800000.
				timestamp += DAY; // tomorrow at 00:00:00
			}
			
			result = new DateEditData(type, title, f, timestamp);
        }else if (f.getFieldName().equals(Project.OWNERNAME.name)){
            // Edit mode checks for null before stripping the parentheses around the owner name.
            if (value != null && value.startsWith("(") && value.endsWith(")")){
                value = (String)value.subSequence(1, value.length()-1);
            }
            result = new TitleValueData(type, title, value, f);
        }else {
            result = super.getListItemInEditMode(type, cv, f);
        }
        return result;
    }

    @Override
    public void putDataToContentValues(Data data, ContentValues values, boolean other){
        // Date rows always reach the base class with other set to true, whatever the caller
        // passed.
        if (data instanceof DateEditData){
            other = true;
        }

        // When other is set, status rows are written directly as field name and value. Without it,
        // they go through the base class like any other row.
        if (data instanceof ProjectStatusData && other){
            values.put(data.getField().getFieldName(), data.getValue());
        }else{
            super.putDataToContentValues(data, values, other);
        }
    }
}
