package de.fentaro.gwx4.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.TitleData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.provider.entity.details.HVReportText;
import de.fentaro.gwx4.util.CursorUtility;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Details adapter for HV report texts. The recipient row becomes clickable once
 * updateRecipientData supplies a contact guid, and linked contacts can be listed with
 * addLinkedToList.
 */
public class HVReportTextDetailsAdapter extends BaseDetailsAdapter {

	private Data mRecipientItem;

	public HVReportTextDetailsAdapter(Context context, FormSchema schema,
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
		if (field.getFieldName().equals(HVReportText.RECIPIENT.name)) {
			// setup two line data for recipient
			String recipientguid= null; 
			// The guid is null, so the recipient item starts out not clickable.
			item = new TwoRowsData(mContext.getResources()
					.getDrawable(R.drawable.participant_user), value, title, recipientguid,0,recipientguid !=null, itemType, field);
			mRecipientItem = item;
		}
		else {
			item = super.getListItemInDisplayMode(itemType, attrs, field);			
		}
		return item;
	}
	
	/**
	 * Updates a participant in the form with a new recipient (linkedto) by adding the guid
	 * to the clickable TwoRowsData. If found the given cursor must hold a column for at least
	 * {@link Contact#GGUID}.
	 * @param cursor with data for a recipient.
	 */
	public void updateRecipientData(Cursor cursor) {
		
		if (cursor.isClosed() || !cursor.moveToFirst()) return;
		do {
			String gguid = CursorUtility.getString(cursor, Contact.GGUID.name);
			//searching for TwoRowsData in data list
			Iterator<Data> itr = data.iterator();
			int position=-1;
			while(itr.hasNext()){
				Data l = itr.next();
				if(l instanceof TwoRowsData && l == mRecipientItem){
					position = data.indexOf(l);
				}
			}
			
			// Only the recipient TwoRowsData is replaced, and only if it is past index 0. With several
			// cursor rows, the last row's guid wins.
			if(position > 0){
				
				TwoRowsData old = (TwoRowsData)getItem(position);
				data.remove(position);
				TwoRowsData trd = new TwoRowsData(old.getIconDrawable(),old.getTitle(), old.getSubtext(), gguid,old.getFlag(), true, old.getItemType());
				data.add(position, trd);
				mRecipientItem = trd;
				notifyDataSetChanged();
			}
				
		} while (cursor.moveToNext());
		
	}	
		
	public void addLinkedToList(Cursor cursor, String fieldName) {
		if (cursor == null) return;		
		// By default the contacts go in at index 1. For REPORTTXT_SRCOB they are appended at the
		// end under a title.
		int insertPointForLinkedToList = 1;
		ArrayList<Data> group_data = new ArrayList<Data>();
		if(fieldName.equals("REPORTTXT_SRCOB")){

			// The title is added only when the cursor has at least one row.
			if (!cursor.isClosed() && cursor.moveToFirst()) {
				TitleData td = new TitleData(mContext.getString(R.string.reported_about));
				group_data.add(td);

			}
			insertPointForLinkedToList=data.size();
		}
		if (!cursor.isClosed() && cursor.moveToFirst()) {
			do {
				String name = CursorUtility.getString(cursor, Contact.NAME.name);
				String christianname = CursorUtility.getString(cursor, Contact.CHRISTIANNAME.name);
				String compname = CursorUtility.getString(cursor, Contact.COMPNAME.name);
				String gguid = CursorUtility.getString(cursor, Contact.GGUID.name);
				// The display name is christianname, then a space, then name. The company name is
				// the subtext only when one of the two names is set.
				TwoRowsData item = new TwoRowsData(mContext.getResources().getDrawable(R.drawable.participant_user), 
						((christianname == null ? "" : christianname) + (name == null ? "" : (" " + name))), 
						christianname == null && name == null ? "" : compname, 
						gguid, 0, gguid != null,(cursor.isFirst() && cursor.isLast() ? 1 : cursor.isFirst() ? 2
								 : cursor.isLast() ? 4 : 3));
				
				group_data.add(item);
			} while (cursor.moveToNext());
		}

		data.addAll(insertPointForLinkedToList, group_data);
		notifyDataSetChanged();
	}

}
