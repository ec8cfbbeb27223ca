/*
 * Builds the detail list for a transaction volume record on top of BaseDetailsAdapter, using a
 * default currency supplied by the caller. Customer and partner fields appear as arrow rows
 * without a guid. updateData later rebuilds the matching row with the contact's guid and makes it
 * clickable.
 */
package de.fentaro.gwx4.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.TitleValueDataWithArrow;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.provider.entity.details.HVTransactionVolume;
import de.fentaro.gwx4.util.CursorUtility;

import java.util.Iterator;

public class HVTransactionVolumeDetailsAdapter extends BaseDetailsAdapter {

	public HVTransactionVolumeDetailsAdapter(Context context, FormSchema schema,
			String selectedGGUID, String defaultCurrencyNat) {
		super(context, schema, selectedGGUID);
		super.setDefaultCurrencyNat(defaultCurrencyNat);
	}
	
	/**
	 * @param itemType
	 * @param attrs
	 * @param field
	 * @return adapted list item to be used in display (non-editable) mode
	 */
	public Data getListItemInDisplayMode(int itemType, ContentValues attrs,
			Field field) {
		String value = attrs.getAsString("value");
		String title = field.getTitle();
		Data item;
		if (field.getFieldName().equals(HVTransactionVolume.CUSTOMER.name) ||
				field.getFieldName().equals(HVTransactionVolume.PARTNER.name)) {
			// setup clickable data for customer or partner
			String guid = null; // dummy guid--> is set, when data for LINKEDTO is available			
			// Built with clickable false and a null guid; updateData replaces it once a contact
			// guid is available.
			item = new TitleValueDataWithArrow(itemType, title, value, field, field.getType(), false, guid);
		}
		else {
			item = super.getListItemInDisplayMode(itemType, attrs, field);			
		}
		return item;
	}

	public void updateData(Cursor cursor, String fieldName) {
		// The cursor must be non-null, and a closed or empty one changes nothing.
		if (cursor.isClosed() || !cursor.moveToFirst()) return;
		do {
			String gguid = CursorUtility.getString(cursor, Contact.GGUID.name);
			// search for TitleValueDataWithArrow in data list
			Iterator<Data> itr = data.iterator();
			int position = -1;
			while (itr.hasNext()) {
				Data l = itr.next();
				if (l instanceof TitleValueDataWithArrow) {
					// fieldName picks the row to update: TRSVOLCUSTOMER targets the normal
					// CUSTOMER field and TRSVOLPARTNER the normal PARTNER field. Any other value
					// leaves position at -1, so no row changes.
					if(fieldName.equals("TRSVOLCUSTOMER")) {
						if(l.getField().getFieldName().equals(HVTransactionVolume.CUSTOMER.name) && l.getField().isNormalField()) {
							position = data.indexOf(l);
							break;
						}				
					} else if(fieldName.equals("TRSVOLPARTNER")) {
						if(l.getField().isNormalField() && l.getField().getFieldName().equals(HVTransactionVolume.PARTNER.name)) {
							position = data.indexOf(l);	
							break;
						}
					}
				}
			}
			// Index 0 is accepted here. With several cursor rows the same row is rebuilt each
			// time, so the guid from the last row wins.
			if (position > -1) {
				TitleValueDataWithArrow old = (TitleValueDataWithArrow) getItem(position);
				data.remove(position);
				// The copy keeps the item type, title, value, field and field type, and sets
				// clickable to true together with the new guid.
				TitleValueDataWithArrow tvd = new TitleValueDataWithArrow(old.getItemType(), old.getTitle(),
						old.getValue(), old.getField(), old.getFieldType(), 
						true, gguid);
				data.add(position, tvd);
				notifyDataSetChanged();
			}

		} while (cursor.moveToNext());

	}	
		
}
