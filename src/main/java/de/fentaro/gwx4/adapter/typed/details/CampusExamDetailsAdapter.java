/*
 * Shows an exam record. The base adapter builds items from the form fields, and this class
 * rewrites the values of STATUS, CREDITS_STATUS and MODULE from the data cursor. CREDITS_STATUS
 * becomes an icon row tagged with data id 4, and getView hides that row's subtext line. setData
 * first records the linked event GGUID from the first cursor row and then hands the cursor to the
 * base. Lecturers are appended later through addLecturerList, using a static creator shared with
 * other instances.
 */
package de.fentaro.gwx4.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.entity.details.CampusExam;
import de.fentaro.gwx4.util.CampusExamStateHelper;
import de.fentaro.gwx4.util.CampusLecturerListCreator;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.Utility;

public class CampusExamDetailsAdapter extends BaseDetailsAdapter {

	/**
	 * Static helpers are built once with the application context, so that no closed screen is
	 * kept, and shared by all later instances.
	 */
	public static CampusExamStateHelper		stateHelper;

	public static CampusLecturerListCreator	lecturerListCreator;

	/**
	 * Extra ContentValues key that carries the drawable resource id from getValuesForField to
	 * getListItemInDisplayMode for the CREDITS_STATUS field.
	 */
	public static final String				ICON_RES_ID	= "ICON_RES_ID";

	/**
	 * Stays null until a cursor with a non-empty EVENTGGUID arrives. A later cursor without one
	 * leaves the earlier value in place.
	 */
	private Gguid							eventGguid;

	public CampusExamDetailsAdapter( Context context, FormSchema schema, String selectedGGUID ) {
		super( context, schema, selectedGGUID );

		if ( stateHelper == null ) {
			stateHelper = new CampusExamStateHelper( context.getApplicationContext() );
		}

		if ( lecturerListCreator == null ) {
			lecturerListCreator = new CampusLecturerListCreator( context.getApplicationContext() );
		}

	}

	@Override
	public ContentValues getValuesForField( Field field, Cursor dataCursor, String valueColumn ) {
		ContentValues contentValues = super.getValuesForField( field, dataCursor, valueColumn );

		// The value the base class read is overwritten, so the form column is not what is shown
		// for these three fields.
		if ( field.getFieldName().equals( "STATUS" ) ) {
			contentValues.put( "value", stateHelper.getStatusText( dataCursor ) );

		} else if ( field.getFieldName().equals( "CREDITS_STATUS" ) ) {
			// The grade is put in front of the status text. With grade "1.3" and status text S the
			// value is "1.3 - S"; without a grade it is just S.
			String grade;
			if ( ( grade = CursorUtility.getString( dataCursor, CampusExam.CAGR_GRADEINPUBLICATIONSYSTEM.name ) ) == null )
				grade = "";
			else
				grade += " - ";
			contentValues.put( "value", grade + stateHelper.getStatusText( dataCursor ) );
			contentValues.put( ICON_RES_ID, stateHelper.getIconResId( dataCursor ) );
		} else if ( field.getFieldName().equals( "MODULE" ) ) {
			contentValues
					.put(
							"value",
							CursorUtility.getString( dataCursor, CampusExam.CABR_ID.name ) + " - "
									+ CursorUtility.getString( dataCursor, CampusExam.CABR_NAME.name ) );
		}

		return contentValues;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		// The item is looked up before the view is built. Subtext visibility is set in both
		// branches because convertView may be a recycled status row whose subtext is still hidden.
		Data arrayItem = data.get( position );
		View viewItem = super.getView( position, convertView, parent );

		if ( arrayItem instanceof TwoRowsData ) {
			if ( isModuleStatusData( arrayItem ) ) {
				viewItem.findViewById( R.id.list_item_two_rows_subtext ).setVisibility( View.GONE );
			} else {
				viewItem.findViewById( R.id.list_item_two_rows_subtext ).setVisibility( View.VISIBLE );
			}
		}

		return viewItem;
	}

	@Override
	public Data getListItemInDisplayMode( int itemType, ContentValues contentValues, Field field ) {
		Data data = null;
		// CREDITS_STATUS is built here rather than in the base so that the icon from ICON_RES_ID
		// can be used; a missing id gives a row with no icon. The itemType argument is not used
		// for this field.
		if ( field.getFieldName().equals( "CREDITS_STATUS" ) ) {
			Integer resId = contentValues.getAsInteger( ICON_RES_ID );
			final Drawable iconRes;
			if ( resId == null ) {
				iconRes = null;
			} else {
				iconRes = mContext.getResources().getDrawable( resId );
			}
			// set dataId to 4 for the module state in order to identify it
			data = new TwoRowsData( iconRes, contentValues.getAsString( "value" ), "", "", -1, false, 1 );
			data.setDataId( 4 );
		} else {
			data = super.getListItemInDisplayMode( itemType, contentValues, field );
		}

		return data;
	}

	private boolean isModuleStatusData( Data data ) {
		return data instanceof TwoRowsData && data.getDataId() == 4;
	}

	public void addLecturerList( Cursor lecturerListCursor ) {
		data.addAll( lecturerListCreator.createLecturerList( lecturerListCursor ) );
		notifyDataSetChanged();
	}

	@Override
	public synchronized void setData( Cursor cursor ) {
		setEventGguid( cursor );
		super.setData( cursor );
	}

	private void setEventGguid( Cursor dataCursor ) {
		if ( dataCursor != null && !dataCursor.isClosed() ) {
			if ( dataCursor.moveToFirst() ) {
				String eventgguid = CursorUtility.getString( dataCursor, CampusExam.EVENTGGUID.name );
				if ( !Utility.isEmpty( eventgguid ) )
					this.eventGguid = new Gguid( eventgguid );
			}
		}
	}

	/**
	 * Null if no cursor passed to setData has had a non-empty event GGUID.
	 */
	public Gguid getEventGguid() {
		return eventGguid;
	}
}
