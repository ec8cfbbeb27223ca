package de.fentaro.gwx4.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.ColleagueData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.DateEditData;
import de.fentaro.gwx4.adapter.datas.TitleValueData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.adapter.datas.TwoRowsEditData;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.entity.details.Opportunity;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.LinkedContactHelper;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public class OpportunityDetailsAdapter extends BaseDetailsAdapter implements LinkedContactHelper.LinkedContactListHelperAdapter {
    /**
     * The attribute name to which linked vendorinformation may be attached.
     */
    protected static final String ATTR_VENDOR = "VENDOR";
    protected static final String ATTR_VENDOR2 = "VENDOR2";
	protected static final String ATTR_VENDOR3 = "VENDOR3";
	/**
     * The attribute name to which linked accountinformation may be attached.
     */
    protected static final String ATTR_ACCOUNT = "ACCOUNT";
    private static HashMap<String, String> fieldNameLinkAttributeMap;
    protected static final String CONTENT_PROBABILITYTYPE = "probabilitytype";
    /** Content name of vendorguid.*/
    protected static final String CONTENT_VENDORGUID = "vendorguid";
    protected static final String CONTENT_CUSTOMERGUID = "customerguid";
    
    protected static final int IS_NOT_EDITABLE = 1;
    static  {
    	if (fieldNameLinkAttributeMap == null) {
    		fieldNameLinkAttributeMap = new HashMap<String, String>();
    		fieldNameLinkAttributeMap.put(Opportunity.VENDORINFORMATION.name, ATTR_VENDOR);
    		fieldNameLinkAttributeMap.put(Opportunity.VENDORINFORMATION2.name, ATTR_VENDOR2);
    		fieldNameLinkAttributeMap.put(Opportunity.VENDORINFORMATION3.name, ATTR_VENDOR3);
    		fieldNameLinkAttributeMap.put(Opportunity.ACCOUNTINFORMATION.name, ATTR_ACCOUNT);
    	}
    }
    private LinkedContactHelper linkedContactHelper;

	public OpportunityDetailsAdapter(Context context, FormSchema formSchema, String entityGGUID, Handler handler) {
		super(context, formSchema, entityGGUID, handler);
    }

	@Override
	public Data getListItemInDisplayMode(int itemType, ContentValues values,
			Field field) {
		Data data = null;
		String title = null;
		String valueString = values.getAsString("value");

		title = field.getTitle();
		
		// The three vendor fields share one layout and differ only in the guid column that
		// getValuesForField copied into CONTENT_VENDORGUID. The row gets the guid and a flag
		// telling whether a guid exists, so a vendor with no guid still shows its text.
		if (field.getFieldName().equals(Opportunity.VENDORINFORMATION.name) ||
				field.getFieldName().equals(Opportunity.VENDORINFORMATION2.name) ||
				field.getFieldName().equals(Opportunity.VENDORINFORMATION3.name)) {
			String vendorgguid = values.getAsString(CONTENT_VENDORGUID);
			
			data = new TwoRowsData(mContext.getResources().getDrawable(R.drawable.participant_user),
					valueString, title, vendorgguid, 0, vendorgguid != null, itemType, field);
			data.setDataId(IS_NOT_EDITABLE);
		} else if (field.getFieldName().equals(Opportunity.ACCOUNTINFORMATION.name)) {
			String customerguid = values.getAsString(CONTENT_CUSTOMERGUID);
			
			data = new TwoRowsData(mContext.getResources().getDrawable(R.drawable.participant_user),
					valueString, title, customerguid, 0, customerguid != null, itemType, field);
			data.setDataId(IS_NOT_EDITABLE);
		} else if (field.getType() == 5) {
			try {
				long timestamp = Long.parseLong(valueString);
				
				if (field.isNormalField())
					valueString = XRMDateFormatter.getFullDate(timestamp);
				else
					valueString = XRMDateFormatter.getDateTimeWithDash(timestamp);
			} catch (NumberFormatException e) {
				logger.w("", e);
			}
			data = new TitleValueData(itemType, title, valueString, field);
		}
		else {
			data = super.getListItemInDisplayMode(itemType, values, field);
		}
		
		return data;
	}

	@Override
	public Data getListItemInEditMode(int itemType, ContentValues values,
			Field field) {
		Data data = null;
		String title = null;
		String valueString = values.getAsString("value");
		
		title = field.getTitle();
		
		if (field.getFieldName().equals(Opportunity.VENDORINFORMATION.name) ||
				field.getFieldName().equals(Opportunity.VENDORINFORMATION2.name) ||
				field.getFieldName().equals(Opportunity.VENDORINFORMATION3.name)) {
			String gguid = values.getAsString(CONTENT_VENDORGUID);
			
			data = new TwoRowsEditData(mContext.getResources().getDrawable(R.drawable.participant_user),
					valueString, title, gguid, 0, itemType, true, field);
			((TwoRowsEditData)data).setGguid0(gguid);
			((TwoRowsEditData)data).setDialogTitleResId(R.string.opportunity_vendor);
			data.setDataId(IS_NOT_EDITABLE);
			((TwoRowsEditData)data).setLinkAttribute(getLinkAttributeToField(field));
		} else if (field.getFieldName().equals(Opportunity.ACCOUNTINFORMATION.name)) {
			String gguid = values.getAsString(CONTENT_CUSTOMERGUID);
			
			data = new TwoRowsEditData(mContext.getResources().getDrawable(R.drawable.participant_user),
					valueString, title, gguid, 0, itemType, true, field);
			((TwoRowsEditData)data).setGguid0(gguid);
			((TwoRowsEditData)data).setDialogTitleResId(R.string.opportunity_customer);
			((TwoRowsEditData)data).setLinkAttribute(getLinkAttributeToField(field));
			((TwoRowsEditData)data).setDisableRemove(true);
					
			data.setDataId(IS_NOT_EDITABLE);
		} else if (field.getFieldName().equals(Opportunity.PERSONINCHARGE.name) ||
					field.getFieldName().equals(Opportunity.ATTORNEYINFACT.name)) {
			data = new ColleagueData(itemType, title, valueString, field);
			
			// A new opportunity defaults the person in charge to the current user's display name.
			// Attorney in fact gets no default.
			if(field.getFieldName().equals(Opportunity.PERSONINCHARGE.name) && newMode) {
				data.setValue(controller.getUserProfile().getDisplayName());
			}
		} else if (field.getFieldName().equals(Opportunity.PROBABILITY.name)) {
			// probability is only editable for a known type other than 1
			if(values.containsKey(CONTENT_PROBABILITYTYPE) &&
					((Integer)values.get(CONTENT_PROBABILITYTYPE)).intValue() != 1) {
				// When the probability type is missing or equal to 1, data stays null and no edit
				// row is built for probability.
				data = super.getListItemInEditMode(itemType, values, field);
			}
		} else {
			data = super.getListItemInEditMode(itemType, values, field);
		}
		
		// This runs for every field in new mode, but setDefaultDates changes only START_DT.
		if (newMode) {
			setDefaultDates(field, data);
		}
		
		return data;
	}

	/**
	 * Sets START_DT to local midnight of today in the default time zone. For example, at 15:42
	 * today it stores today at 00:00:00.000. Any other field is left untouched.
	 */
	private void setDefaultDates(Field field, Data data) {
		DateEditData dateData = null;
		Calendar cal = new GregorianCalendar();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTimeInMillis(System.currentTimeMillis());
		
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		if (field.getFieldName().equals(Opportunity.START_DT.name)) {
			dateData = (DateEditData )data;
			dateData.setTimeStamp(cal.getTimeInMillis());
		}
	}
	
	private String getLinkAttributeToField(Field field) {
		String fieldName = field.getFieldName();
		if(fieldNameLinkAttributeMap.containsKey(fieldName)) {
			return fieldNameLinkAttributeMap.get(fieldName);
		} else  {
			return null;
		}
	}
	
	@Override
	public ContentValues getValuesForField(Field field, Cursor cursor, String entityGGUID) {
		ContentValues values = super.getValuesForField(field, cursor, entityGGUID);
		String fieldName = field.getFieldName();
		
		if(fieldName.equals(Opportunity.VENDORINFORMATION.name) ||
				fieldName.equals(Opportunity.VENDORINFORMATION2.name) ||
				fieldName.equals(Opportunity.VENDORINFORMATION3.name)) {
			values.put(CONTENT_VENDORGUID, CursorUtility.getString(cursor,
					fieldName.equals(Opportunity.VENDORINFORMATION.name)?Opportunity.VENDORGUID.name:
						(fieldName.equals(Opportunity.VENDORINFORMATION2.name)?Opportunity.VENDORGUID2.name:
							Opportunity.VENDORGUID3.name)));
		} else if (fieldName.equals(Opportunity.ACCOUNTINFORMATION.name)) {
			values.put(CONTENT_CUSTOMERGUID, CursorUtility.getString(cursor,
					Opportunity.ACCOUNTGUID.name, values.getAsString(CONTENT_CUSTOMERGUID)));
		} else if (fieldName.equals(Opportunity.PROBABILITY.name)) {
			// New records always get type 0, so probability is editable while creating.
			values.put(CONTENT_PROBABILITYTYPE, isNewMode() ? 0 :
				CursorUtility.getInt(cursor, Opportunity.PROBABILITYTYPE.name, 0));
		}
		return values;
	}
	
	@Override
	public void putDataToContentValues(Data data, ContentValues values, boolean modified) {
		if (data instanceof TwoRowsEditData) {
			String gguid = ((TwoRowsEditData) data).getGguid();
			String oldgguid = ((TwoRowsEditData) data).getGguid0();
			// Links are only written when a guid was set or changed: either old and new guids
			// differ, or a guid appears where none was. A null new guid, meaning the link was
			// cleared, and an unchanged guid both go to the superclass instead.
			if (((gguid != null && oldgguid != null && (!gguid.equals(oldgguid))) || (gguid != null && oldgguid == null)) &&
					((TwoRowsEditData) data).getField() != null) {
				String fieldName = ((TwoRowsEditData) data).getField().getFieldName();
				
				// For a changed guid on a field that is not permanent, nothing is written to
				// values and no link is queued.
				if (((TwoRowsEditData) data).isPermanentField()) {
					// the chosen contact's name is the row's heading (setValue sets the heading)
					values.put(fieldName, ((TwoRowsEditData) data).getTitle());
					if (fieldName.equals(Opportunity.ACCOUNTINFORMATION.name)) {
						values.put(Opportunity.ACCOUNTGUID.name, gguid);
						if (Utility.isNotEmpty(gguid)) {
							// The new contact is queued under the field's link attribute. The
							// previous contact, if any, is queued under the same attribute with
							// the flag true, so each change produces two queue entries.
							linkedContactHelper.addLinkToProcessQueue(gguid, ATTR_ACCOUNT);
						}
						if (Utility.isNotEmpty(oldgguid)) {
							linkedContactHelper.addLinkToProcessQueue(oldgguid, ATTR_ACCOUNT, true);
						}
					} else if (fieldName.equals(Opportunity.VENDORINFORMATION.name)) {
						values.put(Opportunity.VENDORGUID.name, gguid);
						if (Utility.isNotEmpty(gguid)) {
							linkedContactHelper.addLinkToProcessQueue(gguid, ATTR_VENDOR);
						}
						if (Utility.isNotEmpty(oldgguid)) {
							linkedContactHelper.addLinkToProcessQueue(oldgguid, ATTR_VENDOR, true);
						}
					} else if (fieldName.equals(Opportunity.VENDORINFORMATION2.name)) {
						values.put(Opportunity.VENDORGUID2.name, gguid);
						if (Utility.isNotEmpty(gguid)) {
							linkedContactHelper.addLinkToProcessQueue(gguid, ATTR_VENDOR2);
						}
						if (Utility.isNotEmpty(oldgguid)) {
							linkedContactHelper.addLinkToProcessQueue(oldgguid, ATTR_VENDOR2, true);
						}
					} else if (fieldName.equals(Opportunity.VENDORINFORMATION3.name)) {
						values.put(Opportunity.VENDORGUID3.name, gguid);
						if (Utility.isNotEmpty(gguid)) {
							linkedContactHelper.addLinkToProcessQueue(gguid, ATTR_VENDOR3);
						}
						if (Utility.isNotEmpty(oldgguid)) {
							linkedContactHelper.addLinkToProcessQueue(oldgguid, ATTR_VENDOR3, true);
						}
					} else {
						super.putDataToContentValues(data, values, modified);
					}
				}
			} else {
				super.putDataToContentValues(data, values, modified);
			}
		} else if (needCorrectDatesBeforeSave(data)) {
			DateEditData dateEditData = (DateEditData) data;
			// Adds the default zone's offset at that instant before saving. For example, in UTC+1
			// the local midnight 23:00 UTC of the previous day gets 3,600,000 ms added and becomes
			// 00:00 UTC.
			dateEditData.setTimeStamp(dateEditData.getTimeStamp() + TimeZone.getDefault().getOffset(dateEditData.getTimeStamp()));
			super.putDataToContentValues(data, values, modified);
		} else {
			super.putDataToContentValues(data, values, modified);
		}
	}
    
    /**
     * Returns the index just after the last normal field among keyword, number, status, phase,
     * source and account. It returns 0 when none of them is present, so the linked contact list
     * then goes at the top.
     */
    private int calculateInsertPointForLinkedToList() {
        int insertPointForLinkedToList = 0;

        for (Data data : super.data) {
            Field field = data.getField();
            if (field != null) {
                String fieldName = field.getFieldName();
                if (field.isNormalField() && 
                        (fieldName.equals(Opportunity.KEYWORD.name) ||
                        fieldName.equals(Opportunity.OPPORTUNITYNUMBER.name) ||
                        fieldName.equals(Opportunity.STATUS.name) ||
                        fieldName.equals(Opportunity.DISTRIBUTIONPHASE.name) ||
                        fieldName.equals(Opportunity.SOURCE.name) ||
                        fieldName.equals(Opportunity.ACCOUNTINFORMATION.name))) {
                    // indexOf finds the first equal element, so this relies on each Data appearing
                    // once in the list.
                    insertPointForLinkedToList = super.data.indexOf(data) + 1;
                }
            }
        }
        return insertPointForLinkedToList;
    }

	@Override
	public int getLinkedContactListInsertPosition() {
		return calculateInsertPointForLinkedToList();
	}

	@Override
	public LinkedContactHelper getLinkedContactHelper() {
		return linkedContactHelper;
	}

	@Override
	public void setLinkedContactHelper(LinkedContactHelper linkedContactHelper) {
		this.linkedContactHelper = linkedContactHelper;
	}
}
