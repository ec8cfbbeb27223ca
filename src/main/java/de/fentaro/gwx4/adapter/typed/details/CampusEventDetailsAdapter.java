/*
 * Builds the detail list for a campus event on top of BaseDetailsAdapter. The base class turns the
 * form fields into items, and the description field is switched to field type 0 before the base
 * renders it. Callers then append a lecturer block and an appointment block, each from its own
 * cursor. Both append methods add to the end of the shared data list and then notify, so the
 * blocks appear in the order those calls are made.
 */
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
import de.fentaro.gwx4.provider.entity.details.Appointment;
import de.fentaro.gwx4.provider.entity.details.CampusEvent;
import de.fentaro.gwx4.util.CampusLecturerListCreator;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.util.ArrayList;

public class CampusEventDetailsAdapter extends BaseDetailsAdapter {

	private static FileLogger.Logger	logger				= FileLogger.getLogger( CampusEventDetailsAdapter.class.getSimpleName() );

	/**
	 * Shared by all instances: created once with the application context, so that no closed
	 * screen is kept, and reused by every later one.
	 */
	public static CampusLecturerListCreator	lecturerListCreator;

	public CampusEventDetailsAdapter( Context context, FormSchema schema, String selectedGGUID ) {
		super( context, schema, selectedGGUID );

		if ( lecturerListCreator == null ) {
			lecturerListCreator = new CampusLecturerListCreator( context.getApplicationContext() );
		}

	}

	@Override
	public Data getListItemInDisplayMode( int itemType, ContentValues contentValues, Field field ) {
		// setType changes the Field object passed in, so the type stays 0 for every later call
		// that gets the same field instance.
		if ( field.getFieldName().equals( CampusEvent.RWEV_DESCRGER.name ) ) {
			// the description field is rendered with field type 0
			field.setType( 0 );
		}

		return super.getListItemInDisplayMode( itemType, contentValues, field );
	}

	/**
	 * Appends after whatever the list already holds and never clears it, so a second call adds the
	 * lecturers a second time.
	 */
	public void addLecturerList( Cursor lecturerListCursor ) {
		data.addAll( lecturerListCreator.createLecturerList( lecturerListCursor ) );
		notifyDataSetChanged();
	}

	public void addAppointmentList( Cursor appointmentListCursor ) {
		data.addAll( createAppintmentList( appointmentListCursor ) );
		notifyDataSetChanged();
	}

	/**
	 * For a null, closed or empty cursor this returns an empty list, so no header appears.
	 * Otherwise it returns an appointments title followed by one row per cursor row; for example,
	 * 3 rows give 4 items. The cursor is left past its last row.
	 */
	private ArrayList<Data> createAppintmentList( Cursor examListCursor ) {
		ArrayList<Data> datalist = new ArrayList<Data>();

		if ( examListCursor != null && !examListCursor.isClosed() && examListCursor.getCount() != 0 ) {
			datalist.add( new TitleData( mContext.getString( R.string.appointments ) ) );

			if ( examListCursor.moveToFirst() ) {
				do {
					TwoRowsData appointmentTwoRowsData = createAppointmentItemData( examListCursor );
					datalist.add( appointmentTwoRowsData );
				} while ( examListCursor.moveToNext() );
			}
		}

		return datalist;
	}

	/**
	 * Each row shows the appointment icon, the keyword as title and the start–end interval as
	 * subtext, and carries the appointment's GGUID. Data id 7 tags these rows so they can be told
	 * apart from the form-field items.
	 */
	private TwoRowsData createAppointmentItemData( Cursor appointmentCursor ) {
		TwoRowsData appointmentTwoRowsData = new TwoRowsData(
				mContext.getResources().getDrawable( R.drawable.objtype_appointment ),
				getAppointmentTitle( appointmentCursor ),
				getAppointmentSubtext( appointmentCursor ),
				CursorUtility.getString( appointmentCursor, Appointment.GGUID.name ),
				-1,
				false,
				getItemType( appointmentCursor ) );

		appointmentTwoRowsData.setDataId( 7 );

		return appointmentTwoRowsData;
	}

	private String getAppointmentTitle( Cursor appointmentCursor ) {
		return CursorUtility.getString( appointmentCursor, Appointment.KEYWORD.name );
	}

	/**
	 * Both dates come from the base class getDate and are merged into one interval text by
	 * XRMDateFormatter.
	 */
	private String getAppointmentSubtext( Cursor appointmentCursor ) {
		return XRMDateFormatter.formatDateIntervall(
				mContext,
				getDate( appointmentCursor, Appointment.START_DT.name ),
				getDate( appointmentCursor, Appointment.END_DT.name ) );
	}

}
