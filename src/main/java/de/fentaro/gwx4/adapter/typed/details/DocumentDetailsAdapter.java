/*
 * Shows a document record. Display mode reformats timestamps, the size and the edit permission
 * field, and leaves other fields to the base adapter. It yields null for empty values and for the
 * file type or keyword field once hideFiletype or hideSubject has been called. Edit mode shows the
 * permission as a radio group.
 */
package de.fentaro.gwx4.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.RadioGroupData;
import de.fentaro.gwx4.adapter.datas.TitleValueData;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.entity.details.Document;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;

public class DocumentDetailsAdapter extends BaseDetailsAdapter {
	private static FileLogger.Logger	logger			= FileLogger.getLogger( DocumentDetailsAdapter.class.getSimpleName() );

	private boolean						hideFiletype	= false;

	private boolean						hideSubject		= false;

	private Context						context;

	/**
	 * The context is kept in its own field for resource lookups in getListItemInDisplayMode.
	 */
	public DocumentDetailsAdapter(Context context, FormSchema formSchema, String gguid) {
		super( context, formSchema, gguid );
		this.context = context;
	}

	@Override
	public Data getListItemInDisplayMode( int itemType, ContentValues contentValues, Field field ) {

		Data data = null;

		String value = contentValues.getAsString( "value" );
		String title = field.getTitle();
		String fieldName = field.getFieldName();

		// Empty values and hidden fields return null before any field-specific handling, so even
		// the base class never sees them.
		if ( Utility.isEmpty( value ) ) {
			return data;
		}

		if ( needHide( fieldName ) ) {
			return data;
		}

		if ( fieldName.equalsIgnoreCase( Document.INSERTTIMESTAMP.name )
				|| fieldName.equalsIgnoreCase( Document.UPDATETIMESTAMP.name ) ) {
			// The timestamp text is parsed to milliseconds and then formatted again as a date and
			// time.
			value = XRMDateFormatter.getDateTimeWithDash( DateConverter.getTimeMillisFromString( value ) );
			data = new TitleValueData( itemType, title, value, field );
		} else if ( fieldName.equalsIgnoreCase( Document.GWDOCUMENTSIZE.name ) ) {
			// Integer division by 1024: for example "2560" becomes "2 KB" and "900" becomes "0
			// KB". A size of zero returns null, and text that is not a number throws
			// NumberFormatException.
			if ( Integer.parseInt( value ) != 0 ) {
				value = ( ( Integer.parseInt( value )) / 1024 ) + " KB";
				data = new TitleValueData( itemType, title, value, field );
			}
		} else if ( fieldName.equalsIgnoreCase( Document.FOREIGNEDITPERMISSION.name ) ) {
			// Only the exact text "65535" maps to the full-access label; every other value maps to
			// the private label. These items are built with a null title.
			if ( value.equals( "65535" ) ) {
				value = context.getResources().getString( R.string.permission_full_access );
			} else {
				value = context.getResources().getString( R.string.permission_private );
			}

			data = new TitleValueData( itemType, null, value, field );
		} else {
			data = super.getListItemInDisplayMode( itemType, contentValues, field );
		}

		return data;

	}

	@Override
	public Data getListItemInEditMode( int itemType, ContentValues contentValues, Field field ) {
		String title = field.getTitle();
		String value = contentValues.getAsString( "value" );
		Data data = null;

		if ( field.getFieldName().equals( Document.FOREIGNEDITPERMISSION.name ) ) {

			// In new mode the radio group starts at "65535", which display mode shows as full
			// access, whatever value was loaded.
			if ( newMode ) {
				value = "65535";
			}

			data = new RadioGroupData( itemType, title, value, field );
		} else {
			data = super.getListItemInEditMode( itemType, contentValues, field );
		}
		return data;
	}

	/**
	 * Only the file type and keyword fields can be hidden. The flags are only ever set to true, so
	 * a hidden field stays hidden for this adapter's lifetime.
	 */
	private boolean needHide( String fieldName ) {

		return ( fieldName.equals( Document.GWFILETYPE.name ) && hideFiletype == true )
				|| ( fieldName.equals( Document.KEYWORD.name ) && hideSubject == true );
	}

	public void hideFiletype() {
		hideFiletype = true;
	}

	public void hideSubject() {
		hideSubject = true;
	}

}
