/*
 * Builds the detail list for a shorthand text record on top of BaseDetailsAdapter, editing its
 * shared data list in place. The STATUS field gets its own status item, and addLinkedToList
 * appends linked contacts under a heading. setPrimaryObject replaces the primary object row with a
 * link item built from a target guid and an object type. Each change calls notifyDataSetChanged.
 */
package de.fentaro.gwx4.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.HVShorthandTextStatusData;
import de.fentaro.gwx4.adapter.datas.ObjectDetailsLinkData;
import de.fentaro.gwx4.adapter.datas.TitleData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.provider.entity.details.HVShorthandText;
import de.fentaro.gwx4.util.CursorUtility;

import java.util.Iterator;
import java.util.Locale;

public class HVShortHandTextDetailsAdapter extends BaseDetailsAdapter {
	
	public HVShortHandTextDetailsAdapter(Context context, FormSchema schema,
			String selectedGGUID) {
		super(context, schema, selectedGGUID);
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
		// Only the STATUS field is handled here; every other field falls back to the base
		// adapter's display item.
		if (field.getFieldName().equals(HVShorthandText.STATUS.name)) {			
			item = new HVShorthandTextStatusData(itemType, title, value, field.getType());
		}
		else {
			item = super.getListItemInDisplayMode(itemType, attrs, field);			
		}
		return item;
	}

	public void addLinkedToList(Cursor cursor) {
		if (cursor == null) return;		
			// The heading is added only when the cursor has rows, and all rows are appended at the
			// end of the list rather than inserted.
			if (!cursor.isClosed() && cursor.moveToFirst()) {
				TitleData td = new TitleData(mContext.getString(R.string.system_created_links));
				data.add(td);

			do {
				String name = CursorUtility.getString(cursor, Contact.NAME.name);
				String christianname = CursorUtility.getString(cursor, Contact.CHRISTIANNAME.name);
				String compname = CursorUtility.getString(cursor, Contact.COMPNAME.name);
				String gguid = CursorUtility.getString(cursor, Contact.GGUID.name);
				// The title joins christianname and name, with a space before name. The subtext
				// shows compname only when one of those is set. The last argument marks the row's
				// place in the group: 1 for a single row, otherwise 2 for the first, 3 for middle
				// rows and 4 for the last, so three rows give 2, 3, 4.
				TwoRowsData item = new TwoRowsData(mContext.getResources().getDrawable(R.drawable.participant_user), 
						((christianname == null ? "" : christianname) + (name == null ? "" : (" " + name))), 
						christianname == null && name == null ? "" : compname, 
						gguid, 0, gguid != null,(cursor.isFirst() && cursor.isLast() ? 1 : cursor.isFirst() ? 2
								 : cursor.isLast() ? 4 : 3));
				
				data.add(item);
			} while (cursor.moveToNext());
			}

		// Runs even when the cursor is null-free but empty or closed, in which case nothing was
		// added.
		notifyDataSetChanged();
	}

	public void setPrimaryObject(String gguid, String type) {
		
		Integer iconResId = DossierCursorAdapter.getIconResIdForObjectType(type);
		// When no icon is known for the type, the document icon is used.
		if(iconResId==null) iconResId = R.drawable.objtype_document;
		Drawable icon = mContext.getResources().getDrawable(iconResId);
		String name = "";
		String subtext = "";
		int position=-1;
		
		Iterator<Data> itr = data.iterator();
		while(itr.hasNext()){
			Data l = itr.next();
			// Stops at the first normal PRIMARYOBJECT item, and its current value becomes the new
			// item's name.
			if((l != null) && (l.getField() != null) && l.getField().getFieldName().equals(HVShorthandText.PRIMARYOBJECT.name) && l.getField().isNormalField()){
				position = data.indexOf(l);
				name=l.getValue();
				break;
			}
		}
			
		// type must be non-null here. It must also be non-empty for the fallback branch, which
		// turns, for example, TASK into Task.
		if (type.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_PROJECT)) {
			subtext = mContext.getString(R.string.project);
		} else if (type.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_APPOINTMENT)) {
			subtext = mContext.getString(R.string.appointment);
		} else if (type.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_GWPHONECALL)) {
			subtext = mContext.getString(R.string.phonecall);
		} else if (type.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_ADDRESS)) {
			subtext = mContext.getString(R.string.contact);
		} else {
			subtext = Character.toUpperCase(type.charAt(0)) + 
			type.substring(1).toLowerCase(Locale.ENGLISH);
		}
		ObjectDetailsLinkData item = new ObjectDetailsLinkData(icon, name, subtext, gguid, type, 1);
		// If no primary object row exists, nothing is inserted, though the view is still notified.
		if(position>=0) {
			data.remove(position);
			data.add(position, item);
		}
		
		notifyDataSetChanged();
	}

}
