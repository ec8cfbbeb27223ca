/*
 * Shows documents as list rows. The subtext is the last update time, and the icon comes from
 * IconBuilder based on the document's TYPE and GWFILETYPE columns. The heading, unknown text and
 * selection handling are inherited from CategoryCursorAdapter.
 */
package de.fentaro.gwx4.adapter.category;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.entity.details.Document;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.XRMDateFormatter;

public class DocumentsCursorAdapter extends CategoryCursorAdapter {

	public DocumentsCursorAdapter(String selectedGGUID, Context context, Cursor c) {
		super(selectedGGUID, context, c,R.drawable.filetype_unknown , R.string.unknown_document);
	}

	@Override
	protected String getSubText(Cursor crsr, Context context) {

		String subText = "";

		// UPDATETIMESTAMP is stored as a string, so it is parsed into a Calendar by DateConverter
		// and converted to milliseconds before formatting.
		String updateTimestampOriginal = CursorUtility.getString(crsr, Document.UPDATETIMESTAMP.name);
		Long updateTimestamp = null;
		// A null timestamp leaves the subtext as "", so the subtext line is hidden.
		if(updateTimestampOriginal != null) {
			updateTimestamp = DateConverter.getCalendarFromString(updateTimestampOriginal).getTimeInMillis();					
			subText = XRMDateFormatter.getDateTimeWithDash(updateTimestamp);
		}

		return subText;
	}

	@Override
	protected Drawable getIconDrawable(Cursor crsr, Context context) {
		String state = CursorUtility.getString(crsr, Document.TYPE.name);
		String type = CursorUtility.getString(crsr, Document.GWFILETYPE.name);
	
		IconBuilder ib = new IconBuilder(context.getResources());
		
		// Both columns are passed on, so the icon can reflect the document's type as well as its
		// file type.
		Drawable icon = ib.buildDocumentIcon(state, type);
		
		return icon;
	}

}
