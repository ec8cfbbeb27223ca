/*
 * Shows an email record. It can drop the body for form emails and replaces the HASATTACHMENTS
 * field with a download button until attachments are supplied. setAttachments removes that button
 * and appends one file-link row per attachment, with an icon and MIME type worked out from the
 * file name.
 */
package de.fentaro.gwx4.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.ButtonData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.FileLinkData;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.entity.details.Email;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.MailAttachmentParser.AttachmentData;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;

public class EmailDetailsAdapter extends BaseDetailsAdapter {

	private boolean							isFormEmail			= false;

	private ArrayList<AttachmentData>		attachments			= null;

	/**
	 * One shared button instance, so that refreshAttachmentList can find it and remove it from the
	 * data list by reference.
	 */
	private ButtonData						loadButtonData;

	public EmailDetailsAdapter( Context context, FormSchema schema, String selectedGGUID ) {
		super( context, schema, selectedGGUID );
		loadButtonData = new ButtonData( mContext.getString( R.string.download_attachments ) );
	}

	public void setAttachments( ArrayList<AttachmentData> _attachments ) {
		attachments = _attachments;
		refreshAttachmentList();
	}

	/**
	 * Does nothing for a null or empty list. Otherwise it removes the button and appends rows
	 * after any existing ones without clearing earlier attachment rows. The first row gets
	 * position value 2 and the rest get 3; the last row's item type is 1 for one attachment and 4
	 * for more. For example, three attachments give 2, 3, 3, with type 4 on the last.
	 */
	private void refreshAttachmentList() {
		if ( attachments == null || attachments.isEmpty() ) {
			return;
		}

		data.remove( loadButtonData );

		FileLinkData currentFile = null;
		int itemPosition = 2;
		IconBuilder ib = new IconBuilder( mContext.getResources() );
		for ( AttachmentData ad : attachments ) {
			// The extension is the text after the last dot: "report.tar.gz" gives "gz", and a name
			// with no dot gives "".
			int lastIndexOfDot = ad.getFileName().lastIndexOf( '.' );
			String extension = "";
			if ( lastIndexOfDot > -1 ) {
				extension = ad.getFileName().substring( lastIndexOfDot + 1 );
			}
			Drawable fileIcon = ib.buildDocumentIcon( "ARCHIVE", extension );
			String aditionalParameter = ad.getMimeType();
			logger.e( "MIME TYPE ORI: " + aditionalParameter );
			// If the attachment has no MIME type, one is looked up from the extension.
			if ( aditionalParameter == null ) {
				aditionalParameter = Utility.getMimeTypeFromExtension( extension );
			}
			logger.e( "MIME TYPE: " + aditionalParameter );
			currentFile = new FileLinkData( fileIcon, ad.getFileName(), ad.getPath(), aditionalParameter, itemPosition );
			itemPosition = 3;
			data.add( currentFile );
		}
		currentFile.setItemType( attachments.size() <= 1 ? 1 : 4 );
	}

	@Override
	public Data getListItemInDisplayMode( int itemType, ContentValues contentValue, Field field ) {
		String value = contentValue.getAsString( "value" );

		Data data2Return = null;
		// Only the exact text "true" counts as having attachments. The button shows while no
		// attachments are set; once they are set this field yields null, because the attachment
		// rows stand in for it.
		if ( field.getFieldName().equals( Email.HASATTACHMENTS.name ) ) {
			boolean hasAttachments = value != null && value.equals( "true" );
			if ( !hasAttachments ) {
				data2Return = null;
			} else {
				data2Return = attachments == null || attachments.isEmpty() ? loadButtonData : null;
			}

		} else if ( field.getFieldName().equals( Email.BODY.name ) ) {
			// For form emails the body yields null and so is not shown.
			if ( !isFormEmail )
				data2Return = super.getListItemInDisplayMode( itemType, contentValue, field );

		} else {
			data2Return = super.getListItemInDisplayMode( itemType, contentValue, field );
		}

		return data2Return;
	}

	public void setIsFormEmail( boolean formEmail ) {
		this.isFormEmail = formEmail;
	}

}
