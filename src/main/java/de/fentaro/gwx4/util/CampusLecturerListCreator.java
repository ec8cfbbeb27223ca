/*
 * Turns a cursor of lecturer rows into list-adapter data: a title header followed by one two-row
 * item per row. Each item carries the full name, the company name, the row's GGUID and a position
 * type. The cursor is walked from its first row to its end, so the call changes its position.
 */
package de.fentaro.gwx4.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.TitleData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.provider.entity.details.CampusLecturer;

import java.util.ArrayList;

public class CampusLecturerListCreator
{

		private Context mContext;

		public CampusLecturerListCreator(Context context)
		{
				mContext = context;
		}

		public ArrayList<Data> createLecturerList(Cursor cursor)
		{
				// Stays null rather than empty when the cursor is null, closed or has no rows, so
				// callers must check for null.
				ArrayList<Data> listData = null;
				if (cursor != null && !cursor.isClosed() && cursor.getCount() != 0)
				{
						listData = new ArrayList<Data>();
						// The header is added before any row, so the list always has exactly one
						// more entry than the cursor has rows.
						listData.add(new TitleData(mContext.getString(R.string.lecturer)));
						if (cursor.moveToFirst())
							{
								do
									{
										listData.add(createLecturerItemData(cursor));
									} while (cursor.moveToNext());
							}

				}
				return listData;
		}

		private TwoRowsData createLecturerItemData(Cursor cursor)
		{
				TwoRowsData currentData = null;
				Resources res = mContext.getResources();
				currentData =
						new TwoRowsData(res.getDrawable(R.drawable.participant_user), getLecturerTitle(cursor), getLecturerSubtext(cursor), CursorUtility.getString(cursor,
								CampusLecturer.GGUID.name), -1, false, getItemType(cursor));
				currentData.setDataId(6);
				return currentData;
		}

		private String getLecturerTitle(Cursor cursor)
		{
				String christianName, lastname, title = null;
				christianName = CursorUtility.getString(cursor, CampusLecturer.CHRISTIANNAME.name);
				lastname = CursorUtility.getString(cursor, CampusLecturer.NAME.name);
				// With no first name the title is the last name alone, with no leading space.
				if (!Utility.isEmpty(christianName)) title = christianName + " " + lastname;
				else title = lastname;
				return title;
		}

		private String getLecturerSubtext(Cursor cursor)
		{
				return CursorUtility.getString(cursor, CampusLecturer.COMPNAME.name);
		}

		/**
		 * Position of the row in the list: 1 only, 2 first, 4 last, 3 in between.
		 */
		private int getItemType(Cursor cursor)
		{
				int type;
				if (cursor.isFirst() && cursor.isLast()) type = 1;
				else if (cursor.isFirst()) type = 2;
				else if (cursor.isLast()) type = 4;
				else type = 3;
				return type;
		}
}
