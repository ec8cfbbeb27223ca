/*
 * Builds the list items of a phone call detail form and feeds caller and contact data into them.
 * In display mode the "ContactBlock" field becomes a PhoneCallAddressData holding the call state
 * and dialled number that getValuesForField copied from the cursor; setCallerData later adds the
 * contact matched to the number. A contact handed to setPrefillableContact before setData fills
 * the dialled number and customer short info once the form has loaded, and is then dropped. Saving
 * a modified customer short info queues its guid, and the originally linked contact's guid, on the
 * LinkedContactHelper. dataChanged copies a "phone_number" extra into the dialled number.
 */
package de.fentaro.gwx4.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.DateEditData;
import de.fentaro.gwx4.adapter.datas.PhoneCallAddressData;
import de.fentaro.gwx4.adapter.datas.TitleData;
import de.fentaro.gwx4.adapter.datas.TitleValueData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.provider.entity.details.Phonecall;
import de.fentaro.gwx4.util.ContactPrefillData;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.LinkedContactHelper;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;

public class PhonecallDetailsAdapter extends BaseDetailsAdapter {
    /**
     * Set only when setCallerData runs and no ContactBlock item exists; putDataToContentValues
     * queues it with the true flag when the short info changes.
     */
    private String originalContactGguid = null;
    /**
     * Held between setPrefillableContact and the next setData, which applies it and then clears
     * it.
     */
    private ContactPrefillData contactPrefillData = null;
    private LinkedContactHelper linkedContactHelper;
    
	public PhonecallDetailsAdapter(Context context, FormSchema schema, String parentEntityGUID) {
		super(context, schema, parentEntityGUID);
	}

    /** 
     * Called when the form is fully loaded. If the Contact Prefill Data is set,
     * then this method prefills caller name and telephone number in edit mode.
     */
    @Override
    public synchronized void setData(Cursor cursor, ArrayList<TwoRowsData> participants) {
    	// The base class must load the items first so that getDataByFieldname can find them. The
    	// prefill is cleared afterwards so a later reload does not apply it again.
    	super.setData(cursor, participants);
        if(this.contactPrefillData != null) {
            this.prefillCaller();
        }
        this.contactPrefillData = null;
        notifyDataSetChanged();
    }

    /** 
     * Fills data about caller in edit mode.
     */
    private void prefillCaller() {
        Data dialledNumberData = getDataByFieldname(Phonecall.DIALLEDNUMBER.name);
        Data customershortinfoData = getDataByFieldname(Phonecall.CUSTOMERSHORTINFO.name);
        // If either item is absent the prefill is skipped, but setData still discards it.
        if (dialledNumberData != null && customershortinfoData != null) {
        	dialledNumberData.setValue(this.contactPrefillData.phoneNumber);
        	customershortinfoData.setValue(this.contactPrefillData.visibleName);
        	customershortinfoData.setGguid(new Gguid(this.contactPrefillData.gguid));
        }
    }
    
    @Override
	public Data getListItemInDisplayMode(int itemType, ContentValues values,
			Field field) {
		Data data = null;

		// Fields not visible in view yield null.
		if (field.visibleInView()) {
			data = super.getListItemInDisplayMode(itemType, values, field);
			// For the contact block the base item is replaced; contact details come later through
			// setCallerData.
			if(field.getFieldName().equals("ContactBlock")) {
				PhoneCallAddressData pcaData =
					new PhoneCallAddressData();
				pcaData.setCallState(values.getAsString(Phonecall.STATE.name));
				pcaData.setPhoneNumber(values.getAsString(Phonecall.DIALLEDNUMBER.name));
				pcaData.setField(field);
				// we don't set contact data now
				data = pcaData;
			} 
		}
		return data;
	}
	
    /**
     * Adds to contentValues some additional data. 
     * @param values - additional data.
     */
    @Override
	protected void additionalContentValues(ContentValues values) {
    	super.additionalContentValues(values);
    }

    @Override
    public ContentValues getValuesForField(Field field, Cursor cursor,
    		String entityGGUID) {
    	ContentValues values = super.getValuesForField(field, cursor, entityGGUID);

    	// Only the contact block gets the state and dialled number, the two keys
    	// getListItemInDisplayMode reads back.
    	if(field.getFieldName().equals("ContactBlock")) {
    		values.put(Phonecall.STATE.name, CursorUtility.getString(cursor, Phonecall.STATE.name));
    		values.put(Phonecall.DIALLEDNUMBER.name, CursorUtility.getString(cursor, Phonecall.DIALLEDNUMBER.name));
    	} 

    	return values;
    }
    
    @Override
    public void putDataToContentValues(Data data, ContentValues values, boolean modified) {
        // The base class writes every item first. Only a modified, normal customer short info item
        // then queues its current guid as it is, together with the original guid if that is not
        // empty.
        super.putDataToContentValues(data, values, modified);
        if(!(data instanceof TitleData)) {
	        if (modified) {
	        	// handle customershortinfo field
	        	if(data.getField() != null && data.getField().getFieldName().equals(Phonecall.CUSTOMERSHORTINFO.name) &&
	        			data.getField().isNormalField()) {
	        		linkedContactHelper.addLinkToProcessQueue(data.getGguid(), "phonecall");
	        		if(Utility.isNotEmpty(originalContactGguid)) {
	        			linkedContactHelper.addLinkToProcessQueue(originalContactGguid, "phonecall", true);
	        		}
	        	}
	        }
        }
    }

	@Override
	public Data getListItemInEditMode(int itemType, ContentValues values,
			Field field) {
		Data data = null;
		
		// Fields hidden in edit mode yield null. In new mode the start and end dates are set to
		// the start of today, which requires the base class to build them as DateEditData.
		if (field.visibleInEdit()) {
			data = super.getListItemInEditMode(itemType, values, field);
			if (newMode && (field.getFieldName().equals(Phonecall.START_DT.name) || field.getFieldName().equals(Phonecall.END_DT.name))) {
				Calendar cal = getStartOfTodayCalendar();
				((DateEditData) data).setTimeStamp(cal.getTimeInMillis());
			}
			
			// State and urgency take the field's default only in new mode, and only when that
			// default is not empty.
			if (field.getFieldName().equals(Phonecall.STATE.name) && newMode) {
				String defaultValue = field.getDefaultValue();
				if(Utility.isNotEmpty(defaultValue)) {
					data.setValue(defaultValue);
				}
			} else if (field.getFieldName().equals(Phonecall.URGENCY.name) && newMode) {
				String defaultValue = field.getDefaultValue();
				if(Utility.isNotEmpty(defaultValue)) {
					data.setValue(defaultValue);
				}
			} else if (field.getFieldName().equals(Phonecall.CUSTOMERSHORTINFO.name)) {
				// make unclickable in edit mode
	    		data = new TitleValueData(data.getItemType(),
	    				data.getTitle(),
	    				data.getValue(),
	    				data.getField());
	    		// Same data id that populateCallerDataInViewMode gives the contact block.
	    		data.setDataId(1);
			} 
		}
		return data;
	}
	
	/**
	 * Processes data in given cursor to show information about contact matched to the phone number.
	 * @param cursor - query results.
	 */
	public void setCallerData(Cursor cursor) {
		this.populateCallerDataInViewMode(cursor);
		notifyDataSetChanged();
	}
	
	/** 
	 * Populates the details with the caller information in view mode.
	 */
	private void populateCallerDataInViewMode(Cursor cursor) {
		PhoneCallAddressData addressData =
			(PhoneCallAddressData)getDataByFieldname("ContactBlock");
		// Without a contact block, the call only records the matched contact's guid as the
		// original link and fills nothing.
		if(addressData == null) {
			setOriginalContactGguid(cursor);
			return;
		}
		if(cursor == null || cursor.getCount() == 0) {
			addressData.setContactType(PhoneCallAddressData.ContactType.UNKNOWN);
			return;
		} else {
			// Only the first matching contact is used.
			cursor.moveToFirst();
			// COMPANY only when GWISCONTACT reads "false", ignoring case; any other value gives
			// PERSON.
			addressData.setContactType(isCompany(cursor) ? PhoneCallAddressData.ContactType.COMPANY : PhoneCallAddressData.ContactType.PERSON);
			addressData.setContactGguid(new Gguid(CursorUtility.getString(cursor, Contact.GGUID.name)));
			String nameData = getName(cursor);
			addressData.setContactName(nameData);
			addressData.setPlusInfo(getAdditionalInfo(cursor));
			addressData.setDataId(1);
		} 
	}

	private void setOriginalContactGguid(Cursor cursor) {
		if(cursor != null && cursor.moveToFirst()) {
		    originalContactGguid = CursorUtility.getString(cursor, Contact.GGUID.name);
		}
	}

	/** 
     * Returns true if the caller is a company.
     * @param cursor - result of the query.
     */
	private boolean isCompany(Cursor cursor) {
		return "false".equalsIgnoreCase(CursorUtility.getString(cursor, Contact.GWISCONTACT.name));
	}
	
	/**
	 * Determines a proper combination of person names based on their 
	 * availability. If no name is available, the company name or
	 * the christian name is returned.
	 * @param cursor with person data.
	 * @return a string that contains a combination of all names.
	 */
	private String getName(Cursor cursor) {
		String name = CursorUtility.getString(cursor, Contact.NAME.name);
		String christianName = CursorUtility.getString(cursor, Contact.CHRISTIANNAME.name);
		String compName = CursorUtility.getString(cursor, Contact.COMPNAME.name);
		
		StringBuilder nameString = new StringBuilder();
		if (Utility.isNotEmpty(name)) {
			nameString.append(name);
			if (christianName != null) {
				nameString.append(", ").append(christianName);
			}
		} else if (Utility.isNotEmpty(compName)) {
			nameString.append(compName);
		} else if (christianName != null) {
			nameString.append(christianName);
		}

		return nameString.toString();
	}
	
	/**
	 * Determines which additional information should be shown in the Contact block
	 * for the given contact. 
	 * @param cursor with contact data.
	 * @return the string for this data.
	 */
	private String getAdditionalInfo(Cursor cursor) {
		String town = CursorUtility.getString(cursor, Contact.TOWN1.name);
		String name = CursorUtility.getString(cursor, Contact.NAME.name);
		String compName = CursorUtility.getString(cursor, Contact.COMPNAME.name);
		String function = CursorUtility.getString(cursor, Contact.FUNCTION.name);
		
		StringBuilder string = new StringBuilder();
		if (Utility.isNotEmpty(name)) {
			if (Utility.isNotEmpty(compName)) {
				string.append(compName);
				if(Utility.isNotEmpty(function)) {
					string.append(", ").append(function);
				}
			} else if(Utility.isNotEmpty(function)) {
				string.append(function);
			}
		} else if (Utility.isNotEmpty(compName)) {
			return town;
		}

		return string.toString();
	}

	@Override
	public void setLinkedContactHelper(LinkedContactHelper linkedContactHelper) {
		this.linkedContactHelper = linkedContactHelper;
	}
	
	/**
	 * Only a normal customer short info item copies the extra's "phone_number" into the dialled
	 * number item. The extra must then be non-null whenever that item exists. The base handling
	 * always runs afterwards.
	 */
	@Override
	public void dataChanged(int position, Bundle extra) {
		Data currentData = data.get(position);
		
		// handle customershortinfo and number fields
		if(currentData.getField() != null && 
				currentData.getField().getFieldName().equals(Phonecall.CUSTOMERSHORTINFO.name) &&
				currentData.getField().isNormalField()) {
			Data dialledNumberData = getDataByFieldname(Phonecall.DIALLEDNUMBER.name);
			if(dialledNumberData != null && extra.containsKey("phone_number")) {
				dialledNumberData.setValue(extra.getString("phone_number"));
			}
			
		}
		super.dataChanged(position, extra);
	}

	/**
	 * Takes effect only if called before setData.
	 */
	@Override
	public void setPrefillableContact(ContactPrefillData contactPrefillData) {
	    this.contactPrefillData = contactPrefillData;
	}
}
