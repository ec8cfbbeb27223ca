/*
 * Shows document rows with KEYWORD as text, the formatted update time as subtext, and an icon
 * built from document type and file type.
 */
package de.fentaro.gwx4.adapter.categories;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.entity.details.Document;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.XRMDateFormatter;

/**
 * icon -> filetype_unknown
 * text -> document.keyword
 * subtext -> document.updatetimestamp
 * plusinfo -> -
 *
 */
public class DocumentCategoriesCursorAdapter extends CategoriesCursorAdapter {

	public DocumentCategoriesCursorAdapter(String selectedViewID, Context context, Cursor c) {
		super(selectedViewID, context, c, R.drawable.filetype_unknown, R.string.unknown_document);
	}
	@Override
	protected String getSubText(Cursor cursor, Context context) {
		String timestampstring = CursorUtility.getString(cursor, Document.UPDATETIMESTAMP.name);
		// The timestamp is stored as a string, so it is parsed to a Calendar before formatting; a
		// null value gives an empty, hidden subtext.
		return (timestampstring != null)? XRMDateFormatter.getDateTimeWithDash(DateConverter.getCalendarFromString(timestampstring).getTimeInMillis()):"";
	}
	@Override
	protected Drawable getIconDrawable(Cursor cursor, Context context){
		String type 	 		= CursorUtility.getString(cursor, Document.TYPE.name);
		String fileType 	 	= CursorUtility.getString(cursor, Document.GWFILETYPE.name);

		IconBuilder ib 				= new IconBuilder(context.getResources());	
				
		Drawable icon 				= ib.buildDocumentIcon(type, fileType);
		return icon;
	}
	protected Drawable getCategoriesDrawable(){
		// Null type and file type give the generic document icon for category rows.
		return new IconBuilder(context.getResources()).buildDocumentIcon(null, null);
	}
}
