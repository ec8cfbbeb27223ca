/*
 * Builds task detail rows and keeps the status, percent and working comment rows in step while
 * editing. Edit mode stores the first status row, the percent slider and the working comment row
 * in fields. changeStatus, changePercent and notifyAfterStatusBarChanged read and update these
 * rows. enableWorkingComment removes the comment row from the data list, or puts it back right
 * after the status row. New tasks get default priority, status, permission, person in charge, and
 * start and end dates. On save, date rows may have their timestamps shifted by the local time zone
 * offset.
 */
package de.fentaro.gwx4.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.Product;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.ColleagueData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.DateEditData;
import de.fentaro.gwx4.adapter.datas.PercentSliderData;
import de.fentaro.gwx4.adapter.datas.PriorityData;
import de.fentaro.gwx4.adapter.datas.PriorityEditData;
import de.fentaro.gwx4.adapter.datas.RadioGroupData;
import de.fentaro.gwx4.adapter.datas.TaskStatusEditData;
import de.fentaro.gwx4.adapter.datas.TitleValueData;
import de.fentaro.gwx4.adapter.datas.TitleValueEditData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.adapter.dialog.ListDialogItem;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.entity.details.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class TaskDetailsAdapter extends BaseDetailsAdapter {
  /**
   * Holds the first status row built in edit mode; setData clears it.
   */
  private TaskStatusEditData statusData;

  private PercentSliderData percentData;

  /**
   * Holds the comment row even while it is hidden, so enableWorkingComment can reinsert it.
   * setData does not clear it.
   */
  private TitleValueEditData working_comment;

  private Context context;

  /**
   * Set from the status value in both modes. It decides whether the comment row is shown, and
   * while true it stops percent changes from rewriting the status.
   */
  private boolean is_working_comment_needed;

  public TaskDetailsAdapter(Context context, FormSchema formSchema, String other_gguid) {
    super(context, formSchema, other_gguid);
    this.context = context;
  }

  @Override
  public synchronized void setData(Cursor cursor, ArrayList<TwoRowsData> data) {
    // Cleared before the base class reloads, so rows from an earlier load are no longer
    // referenced; they are set again only when edit-mode rows are built.
    percentData = null;
    statusData = null;
    super.setData(cursor, data);
  }

  @Override
  public Data getListItemInDisplayMode(int type, ContentValues cv, Field f) {
    String value = cv.getAsString("value");
    String title = f.getTitle();
    Data result = null;

    // This relies on the status field being handled before the comment field in the same pass.
    // Otherwise the flag left from the earlier status decides whether the comment is shown.
    if (f.getFieldName().equals(Task.WORKINGSTATUS.name)) {
      is_working_comment_needed = checkIsWorkingCommentNeeded(value, f);
    }

	if (f.getFieldName().equals(Task.PRIORITY.name)) {
		result = new PriorityData(type, title, value, f, f.getType());
	} else if (f.getFieldName().equals(Task.FOREIGNEDITPERMISSION.name)) {
		// The value "65535" shows the full-access text; any other value shows the private text.
		if (value.equals("65535")) {
			value = context.getResources().getString(R.string.permission_full_access);
		} else {
			value = context.getResources().getString(R.string.permission_private);
		}
		// shown without a title
		result = new TitleValueData(type, null, value, f);
	} else if (f.getFieldName().equals(Task.WORKINGCOMMENT.name) && !is_working_comment_needed) {
	  // working comment is hidden while it is not needed
	} else {
		result = super.getListItemInDisplayMode(type, cv, f);
	}

    return result;
  }

  @Override
  public Data getListItemInEditMode(int type, ContentValues cv, Field f) {
    String title = f.getTitle();
    String value = cv.getAsString("value");
    Data result = null;

    if (f.getFieldName().equals(Task.PRIORITY.name)) {
      PriorityEditData ped = new PriorityEditData(type, title, value, f, f.getType());
      // New tasks default to priority "A".
      if (newMode) {
        ped.setValue("A");
      }
      result = ped;
    } else if (f.getFieldName().equals(Task.WORKINGSTATUS.name)) {
      // A new task starts with the code of the first possible status, or an empty string if the
      // field has no possible values.
      if ( newMode ) {
         value = "";
         if (f.getPossibleValues() != null &&  f.getPossibleValues().size()>0 ) {
             value = f.getItemFromList(0).getCode();
         }
      }
    	result = new TaskStatusEditData(type, title, value, f, f.getType());
      // Only the first status row built is kept for later status and percent syncing.
      if (statusData == null) {
        statusData = (TaskStatusEditData) result;
      }

      is_working_comment_needed = checkIsWorkingCommentNeeded(value, f);
    } else if (f.getFieldName().equals(Task.START_DT.name)) {
      long timestamp = cv.getAsLong("timestamp");

      if (newMode) {
        // New tasks ignore the stored timestamp and start at the calendar time from
        // getStartOfTodayCalendar.
        Calendar calendar = getStartOfTodayCalendar();
        long today_date = calendar.getTimeInMillis();

        DateEditData st = new DateEditData(type, title, f, 0L);
        st.setTimeStamp(today_date);
        result = st;
      } else {
        DateEditData st = new DateEditData(type, title, f, timestamp);
        result = st;
      }
    } else if (f.getFieldName().equals(Task.END_DT.name)) {
      long timestamp = cv.getAsLong("timestamp");

      if (newMode) {
        Calendar calendar = getStartOfTodayCalendar();
        // The end date is one calendar day later. Calendar.add is used rather than a fixed
        // 86400000 ms.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        timestamp = calendar.getTimeInMillis();

        DateEditData et = new DateEditData(type, title, f, 0L);
        et.setTimeStamp(timestamp);
        result = et;
      } else {
        DateEditData et = new DateEditData(type, title, f, timestamp);
        result = et;
      }
    } else if (f.getFieldName().equals(Task.FOREIGNEDITPERMISSION.name)) {
    	if (newMode) {
    		value = "65535"; // full access by default
    	}
    	result = new RadioGroupData(type, title, value, f);
    } else if (f.getFieldName().equals(Task.PERSONINCHARGE.name) || f.getFieldName().equals(Task.ATTORNEYINFACT.name)) {
    	result = new ColleagueData(type, title, value, f);
    	if (f.getFieldName().equals(Task.PERSONINCHARGE.name) && newMode){
    		result.setValue(controller.getUserProfile().getDisplayName());
    	}
    } else {
    	result = super.getListItemInEditMode(type, cv, f);

    	if (f.getFieldName().equals(Task.WORKINGCOMMENT.name) && f.isNormalField()) {
    		// The row is stored even when hidden, so enableWorkingComment can show it later. The
    		// cast expects the base class to return a TitleValueEditData for this field.
    		working_comment = (TitleValueEditData) result;
            if (!is_working_comment_needed)
            {
                result = null; // do not display field
            }
        }
        else if (f.getFieldName().equals(Task.WORKINGPERCENT.name) && f.isNormalField()) {
        	percentData = (PercentSliderData) result;
        }
    }

    return result;
  }

  /**
   * Acts only when the flag actually changes. Hiding removes the comment row. Showing clears its
   * text and inserts it right after the status row, but only if both rows exist; otherwise only
   * the flag changes.
   */
  public void enableWorkingComment(boolean isNeedEnabling) {
    if (is_working_comment_needed != isNeedEnabling) {
      is_working_comment_needed = isNeedEnabling;

      if (!isNeedEnabling && working_comment != null) {
        data.remove(working_comment);
        notifyDataSetChanged();
      }

      if (isNeedEnabling && working_comment != null &&  statusData != null) {
    	working_comment.setValue("");
    	data.add(data.indexOf(statusData) + 1, working_comment);
        notifyDataSetChanged();
      }
    }
  }

  /**
   * Does nothing when the product has no working status, when there is no status row, or when the
   * new status is empty or unchanged. The new percent depends on the position of the new status
   * label in the possible values: 0 sets "0", 2 sets "100", and 3 shows the comment row while
   * leaving the percent alone. Position 1 sets "10", except when coming from position 3: then
   * "100" becomes "90", "0" becomes "10", and any other value is kept. Any other position changes
   * no percent and hides the comment row.
   */
  public void changeStatus(String newStatus) {
	  if (!Product.HAS_WORKINGSTATUS)
		  return;

	  if (statusData == null)
		  return;

	  if ((newStatus == null) || newStatus.equals("")) {
	      return;
	  }

	  // if the value is the same - do nothing
	  String oldStatus = statusData.getValue();
	  if (newStatus.equals(oldStatus))    {
	      return;
	  }

      Field field = statusData.getField();

	  // With no slider, oldPercent is "" so the comparisons below still work. The percent is then
	  // never written, because percentData is null.
	  String oldPercent = percentData != null ? percentData.getValue() : "";
	  String newPercent = null;
	  boolean enable_WC = false;

	  ArrayList<ListDialogItem> items = field.getPossibleValues();
	  ArrayList<String> values = new ArrayList<String>();

	  // collect the status labels
	  for (ListDialogItem item : items) {
	      values.add(item.getLabel());
	  }

	  if (values != null) {
      	boolean was_deferred = (values.indexOf(oldStatus) == 3);

          switch (values.indexOf(newStatus)) {
              case 0:
                  newPercent = "0";
                  break;
              case 1:
                  if (was_deferred) {
                      if (oldPercent.equals("100")) {
                          newPercent = "90";
                      }
                      else if (oldPercent.equals("0")) {
                          newPercent = "10";
                      }
                      else {
                    	  newPercent = oldPercent;
                      }
                  }
                  else {
                      newPercent = "10";
                  }
                  break;
              case 2:
                  newPercent = "100";
                  break;
              case 3:
                  enable_WC = true;
                  break;
              default:
            	  break;
          }
      }

	  // The comment row is toggled after the status is stored, and the percent is written last.
	  statusData.setValue(newStatus != null ? newStatus : "");
	  statusData.refresh();

	  enableWorkingComment(enable_WC);

	  if (newPercent != null && percentData != null) {
          percentData.setValue(newPercent);
      }
  }

  /**
   * The slider value is always stored. The status is derived from it only when the product has a
   * working status and no comment is needed, so a status that needs a comment is not overwritten
   * by slider moves.
   */
  public void changePercent(String newData) {
	  if (percentData == null)
		  return;

	  percentData.setValue(newData);

	  if (!Product.HAS_WORKINGSTATUS)
		  return;

	  if ((percentData.getValue() == null) || (statusData == null) || (statusData.getField() == null) || (statusData.getField().getFieldName() == null)) {
          return;
      }

	  if (is_working_comment_needed) {
		  return;
	  }

	  String percent = percentData.getValue();
      String status = TaskStatusEditData.getStatusFromPercent(percent, mContext, statusData);

      statusData.setValue(status);

      enableWorkingComment(checkIsWorkingCommentNeeded(status, statusData.getField()));
  }

  /**
   * Same status derivation as changePercent, using the slider's current value without setting it
   * first.
   */
  @Override
  public void notifyAfterStatusBarChanged() {
	  if (!Product.HAS_WORKINGSTATUS)
		  return;

	  if ((percentData == null) || (percentData.getValue() == null) || (statusData == null) || (statusData.getField() == null) || (statusData.getField().getFieldName() == null)) {
          return;
      }

	  if (is_working_comment_needed) {
		  return;
	  }

      String percent = percentData.getValue();
      String status = TaskStatusEditData.getStatusFromPercent(percent, mContext, statusData);

      statusData.setValue(status);

      enableWorkingComment(checkIsWorkingCommentNeeded(status, statusData.getField()));
  }

  @Override
  public void putDataToContentValues(Data data, ContentValues values, boolean other) {
    // Shifts the model's own timestamp by the default zone's offset at that instant before the
    // base class writes it. For example, a zone at UTC+2 adds 7200000.
    if (needCorrectDatesBeforeSave(data)){
      DateEditData model = (DateEditData)data;
      model.setTimeStamp(model.getTimeStamp() + TimeZone.getDefault().getOffset(model.getTimeStamp()));
      
      super.putDataToContentValues(data, values, other); 
    }else if (data instanceof TaskStatusEditData && other){

      // When other is set, status and priority rows are written as their raw value under the field
      // name.
      values.put(data.getField().getFieldName(), data.getValue());

    }else if (data instanceof PriorityEditData && other){

      values.put(data.getField().getFieldName(), data.getValue());
 
    } else{
      super.putDataToContentValues(data, values, other);
    }
  }
}
