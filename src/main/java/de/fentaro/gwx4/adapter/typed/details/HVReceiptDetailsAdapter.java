/*
 * Builds the detail list for a receipt record on top of BaseDetailsAdapter, which owns the shared
 * data list that these methods edit in place. The customer row first appears as a two-line item
 * with no guid, and updateCustomerData later swaps in a copy that holds the contact's guid.
 * addPreviewBlock inserts a titled document entry after the TYPE row and may start its download.
 * updatePreviewBlock then relabels that entry. Each edit ends with notifyDataSetChanged so the
 * list view redraws.
 */
package de.fentaro.gwx4.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.GeneralOpenData;
import de.fentaro.gwx4.adapter.datas.TitleData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.interfaces.DownloadEventListener;
import de.fentaro.gwx4.provider.ServerCalls;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.provider.entity.details.Document;
import de.fentaro.gwx4.provider.entity.details.HVReceipt;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.DownloadQueue;
import de.fentaro.gwx4.util.IconBuilder;

import java.util.ArrayList;
import java.util.Iterator;

public class HVReceiptDetailsAdapter extends BaseDetailsAdapter {

	protected static final String CONTENT_CUSTOMERGUID = "customerguid";

	public HVReceiptDetailsAdapter(Context context, FormSchema schema,
			String selectedGGUID) {
		super(context, schema, selectedGGUID);
		// Sets the inherited default currency for receipts to EUR after the base constructor has
		// run.
		defaultCurrencyNat = "EUR";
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
		if (field.getFieldName().equals(HVReceipt.CUSTOMER.name)) {
			// setup two line data for customer
			String customerguid= null; 
			// The guid is null here, so the clickable flag passed is false; the row links to a
			// contact only once updateCustomerData rebuilds it with a guid.
			item = new TwoRowsData(mContext.getResources()
					.getDrawable(R.drawable.participant_user), value, title, customerguid,0,customerguid !=null, itemType, field);
		}
		else {
			item = super.getListItemInDisplayMode(itemType, attrs, field);			
		}
		return item;
	}
	
	/**
	 * Updates a participant in the form with a new customer (linkedto) by adding the guid
	 * to the clickable TwoRowsData. If found the given cursor must hold a column for at least
	 * {@link Contact#GGUID}.
	 * @param cursor with data for a particpant.
	 */
	public void updateCustomerData(Cursor cursor) {
		
		// The cursor must be non-null, and a closed or empty cursor leaves the list untouched.
		if (cursor.isClosed() || !cursor.moveToFirst()) return;
		do {
			String gguid = CursorUtility.getString(cursor, Contact.GGUID.name);
			//searching for TwoRowsData in data list
			Iterator<Data> itr = data.iterator();
			int position=-1;
			// The scan has no break, so position ends on the last TwoRowsData in the list, or
			// stays -1 if there is none.
			while(itr.hasNext()){
				Data l = itr.next();
				if(l instanceof TwoRowsData){
					position = data.indexOf(l);
				}
			}
			
			// An item at index 0 is never replaced. With several cursor rows, each pass rebuilds
			// the same item, so the guid from the last row wins.
			if(position > 0){
				
				TwoRowsData old = (TwoRowsData)getItem(position);
				data.remove(position);
				// Items are rebuilt rather than changed: the copy keeps the icon, title, subtext,
				// flag and item type, and adds the guid with clickable set to true.
				TwoRowsData trd = new TwoRowsData(old.getIconDrawable(),old.getTitle(), old.getSubtext(), gguid,old.getFlag(), true, old.getItemType());
				data.add(position, trd);
				notifyDataSetChanged();
			}
				
		} while (cursor.moveToNext());
		
	}
	
	public void addPreviewBlock(Cursor cursor, int resId, Context ctx, DownloadEventListener lis, String subFolder) {
		// Stays 0 when no normal-field TYPE row exists, so in that case the block goes to the top
		// of the list.
		int insertPointForLinkedToList = 0;		
		ArrayList<Data> group_data = new ArrayList<Data>();
		for (Data d : data) {
			Field field = d.getField();
			if(field != null) {
				String fieldName = field.getFieldName();
				if (fieldName.equals(HVReceipt.TYPE.name)) {
					if (field.isNormalField()) {
						// There is no break, so with several matches the block goes right after
						// the last one.
						insertPointForLinkedToList = data.indexOf(d) + 1;
					}
				}
			}
		}
		
		// Only the first cursor row is used. With a null, closed or empty cursor nothing is
		// inserted, but the view is still notified.
		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
			TitleData td = new TitleData(mContext.getString(resId));
			group_data.add(td);
			String type = CursorUtility.getString(cursor, Document.TYPE.name);
			String fileType = CursorUtility.getString(cursor, Document.GWFILETYPE.name);
			String gguid = CursorUtility.getString(cursor, Document.GGUID.name);
			if (fileType!=null) {// if filetype is not set, the associated document
				// was not downloadable
				ServerCalls.DownloadTask dt = new ServerCalls.DownloadTask(ctx, 1);
				// The task is stored in the shared queue under the document guid, and it gets its
				// listener before execute so the listener is in place when the task starts.
				DownloadQueue downloadQueue = DownloadQueue.getInstance();
				downloadQueue.put(gguid, dt);				
				dt.setDownloadEventListener(lis);
				dt.execute(new String[] { gguid, fileType, subFolder});		
			}
			
			IconBuilder ib = new IconBuilder(ctx.getResources());
			// The entry keeps the document guid as its value, and updatePreviewBlock copies it
			// into the relabelled entry.
			GeneralOpenData item = new GeneralOpenData(ib.getDocumentIconResId(type, fileType), ctx.getString(R.string.doc_download), gguid);
			group_data.add(item);
		}
		
		
		data.addAll(insertPointForLinkedToList, group_data);
		notifyDataSetChanged();
	}
	
	public void updatePreviewBlock(String label){
		Iterator<Data> itr = data.iterator();
		int position=-1;
		while(itr.hasNext()){
			Data l = itr.next();
			if(l instanceof GeneralOpenData){
				// Again the last match wins. After addPreviewBlock inserts at point 0, the title
				// sits at 0 and this entry at 1, so position 1 passes the check below.
				position = data.indexOf(l);
			}
		}
		
		if(position > 0) {
			
			GeneralOpenData old = (GeneralOpenData)data.get(position);
			data.remove(position);
			GeneralOpenData item = new GeneralOpenData(old.getIconResId(), label, old.getValue());
			data.add(position, item);
			notifyDataSetChanged();	
		}
	}

}
