/*
 * Shows a study module with its exams. The base adapter builds items from the form fields. This
 * class rewrites the values of STATUS, CREDITS_STATUS and the credits field using a module state
 * helper. CREDITS_STATUS becomes an icon row tagged with data id 4, whose subtext getView hides.
 * addExamList then appends an exams block built with a separate exam state helper. Both helpers
 * are static, so every instance shares the ones created first.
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
import de.fentaro.gwx4.adapter.datas.TitleData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.entity.details.CampusExam;
import de.fentaro.gwx4.provider.entity.details.CampusModule;
import de.fentaro.gwx4.util.CampusExamStateHelper;
import de.fentaro.gwx4.util.CampusModuleStateHelper;
import de.fentaro.gwx4.util.CursorUtility;

import java.util.ArrayList;

public class CampusModuleDetailsAdapter extends BaseDetailsAdapter {

	/**
	 * Static helpers are built once with the application context, so that no closed screen is
	 * kept, and shared by all later instances.
	 */
	public static CampusModuleStateHelper	moduleStateHelper;

	public static CampusExamStateHelper		examStateHelper;

	public static final String				ICON_RES_ID	= "ICON_RES_ID";

	public CampusModuleDetailsAdapter( Context context, FormSchema schema, String selectedGGUID ) {
		super( context, schema, selectedGGUID );

		if ( moduleStateHelper == null ) {
			moduleStateHelper = new CampusModuleStateHelper( context.getApplicationContext() );
		}

		if ( examStateHelper == null ) {
			examStateHelper = new CampusExamStateHelper( context.getApplicationContext() );
		}
	}

	@Override
	public ContentValues getValuesForField( Field field, Cursor dataCursor, String valueColumn ) {
		ContentValues contentValues = super.getValuesForField( field, dataCursor, valueColumn );

		// The value from the base class is overwritten with the module helper's status text.
		if ( field.getFieldName().equals( "STATUS" ) ) {
			contentValues.put( "value", moduleStateHelper.getStatusText( dataCursor ) );
		} else if ( field.getFieldName().equals( "CREDITS_STATUS" ) ) {
			// As in the exam adapter, a grade of "2.0" with status S gives "2.0 - S"; a null grade
			// gives just S.
			String grade;
			if ( ( grade = CursorUtility.getString( dataCursor, CampusModule.CAGR_GRADEINPUBLICATIONSYSTEM.name ) ) == null )
				grade = "";
			else
				grade += " - ";
			contentValues.put( "value", grade + moduleStateHelper.getStatusText( dataCursor ) );
			contentValues.put( ICON_RES_ID, moduleStateHelper.getIconResId( dataCursor ) );
		} else if ( field.getFieldName().equals( CampusModule.CSMO_CREDITS.name ) ) {
			contentValues.put( "value", createCreditsValue( dataCursor ) );
		}

		return contentValues;
	}

	/**
	 * Gives earned credits, the localized R.string.of text, then required credits; for example 12
	 * and 30 give "12 <of> 30". A missing column counts as 0.
	 */
	private String createCreditsValue( Cursor dataCursor ) {
		return CursorUtility.getInt( dataCursor, CampusModule.CSMO_CREDITS.name, 0 ) + " " + mContext.getString( R.string.of )
				+ " " + CursorUtility.getInt( dataCursor, CampusModule.CAMV_REQUIREDCREDITS.name, 0 );
	}

	@Override
	public Data getListItemInDisplayMode( int itemType, ContentValues contentValues, Field field ) {
		Data data = null;
		// The icon comes from ICON_RES_ID, which getValuesForField stored; a null id means no
		// icon. Data id 4 is what isModuleStatusData and getView check.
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

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		// Visibility is set in both branches because list views recycle convertView, so a row
		// reused from the status item would otherwise keep its subtext hidden.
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

	/**
	 * On a null, closed or empty cursor this does nothing, not even notify. Otherwise it appends
	 * an exams title and one row per exam after the existing items; calling it twice adds the
	 * block twice.
	 */
	public void addExamList( Cursor examListCursor ) {
		if ( examListCursor != null && !examListCursor.isClosed() && examListCursor.getCount() != 0 ) {
			ArrayList<Data> examList = new ArrayList<Data>();

			examList.add( new TitleData( mContext.getString( R.string.exams ) ) );

			if ( examListCursor.moveToFirst() ) {
				do {
					TwoRowsData examItem = createExamItemData( examListCursor );
					examList.add( examItem );
				} while ( examListCursor.moveToNext() );
			}
			data.addAll( examList );
			notifyDataSetChanged();
		}
	}

	/**
	 * Each exam row takes its icon from the exam helper (a null id gives no icon) and carries the
	 * exam's GGUID. Its boolean flag is true, unlike the status row, and data id 5 marks it as an
	 * exam entry.
	 */
	private TwoRowsData createExamItemData( Cursor examCursor ) {
		Integer resId = examStateHelper.getIconResId( examCursor );
		final Drawable iconRes;
		if ( resId == null ) {
			iconRes = null;
		} else {
			iconRes = mContext.getResources().getDrawable( resId );
		}

		TwoRowsData examItemData = new TwoRowsData(
				iconRes,
				getExamTitle( examCursor ),
				getExamSubtext( examCursor ),
				CursorUtility.getString( examCursor, CampusExam.GGUID.name ),
				-1,
				true,
				getItemType( examCursor ) );

		examItemData.setDataId( 5 );

		return examItemData;
	}

	private String getExamTitle( Cursor examCursor ) {
		return CursorUtility.getString( examCursor, CampusExam.CABR_ID.name ) + " - "
				+ CursorUtility.getString( examCursor, CampusExam.CABR_NAME.name );
	}

	/**
	 * The subtext joins status, grade and credits. For example, status S, grade "1.7" and 5
	 * required credits give "S - 1.7 - <credit points>: 5"; without a grade it is "S - <credit
	 * points>: 5".
	 */
	private String getExamSubtext( Cursor examCursor ) {
		String grade;
		if ( ( grade = CursorUtility.getString( examCursor, CampusExam.CAGR_GRADEINPUBLICATIONSYSTEM.name ) ) == null )
			grade = "";
		else
			grade += " - ";
		return examStateHelper.getStatusText( examCursor ) + " - " + grade + mContext.getString( R.string.credit_points )
				+ ": " + CursorUtility.getInt( examCursor, CampusExam.CABV_REQUIREDCREDITS.name );
	}

}
