/*
 * Turns a cursor of cockpit rows into a flat list. Each run of consecutive rows with the same TYPE
 * value becomes one TitleData header followed by one TwoRowsData row per record. setData walks the
 * cursor once, fills the inherited data list and notifies the list view. Each row's icon, subtitle
 * and fallback name depend on its type code. getContactImageDrawable supplies the icon for type 2
 * rows. The item types 1 to 4 on each row mark it as the single, first, middle or last row of its
 * group.
 */
package de.fentaro.gwx4.adapter.typed;

import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.TitleData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.cache.ThumbnailLoader;
import de.fentaro.gwx4.provider.entity.Cockpit;
import de.fentaro.gwx4.provider.entity.details.Appointment;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.util.Date;
import java.util.List;

public class CockpitCursorAdapter extends TypedAdapter
{
	static FileLogger.Logger logger = FileLogger.getLogger(CockpitCursorAdapter.class.getSimpleName());
	
	private Context context;
	/**
	 * Built once per adapter with the same context. Only getCachedImage is called on it in this
	 * file.
	 */
	private ThumbnailLoader contactImageLoader;
	
	public CockpitCursorAdapter(Context context, String selectedGGUID)
	{
		super(context, selectedGGUID);
		this.context = context;
		contactImageLoader = new ThumbnailLoader(this.context);
	}

	/**
	 * Reads the row's GGUID and uses the cached thumbnail, wrapped in a BitmapDrawable, if there
	 * is one. Otherwise it uses the company icon when IS_COMPANY is 1, and the person icon for any
	 * other value.
	 */
	protected Drawable getContactImageDrawable(Cursor cursor, Context context)
	{
		// thumbnail image
		String gguid = CursorUtility.getString(cursor, Contact.GGUID.name);
		Bitmap bitmap = contactImageLoader.getCachedImage(gguid);
		Drawable imageDrawable = null;

		if (bitmap == null)
		{
			// no cached image, use the default image
			if(CursorUtility.getInt(cursor, Cockpit.IS_COMPANY.name)==1)
				imageDrawable=context.getResources().getDrawable(R.drawable.objtype_address_company);
			else
				imageDrawable = context.getResources().getDrawable(R.drawable.objtype_address);
		}
		else
			imageDrawable = new BitmapDrawable(context.getResources(),bitmap);
		return imageDrawable;

	}
	
	@Override
	public void setData(Cursor cursor) 
	{
		logger.d("setData");
		// A null or closed cursor still triggers a notify, so the list view drops the rows it
		// showed before.
		if (cursor == null || cursor.isClosed())
		{
			data.clear();
			notifyDataSetChanged();
		}
		else
		{
			try
			{
				data.clear();

				int dataCount = cursor.getCount();

				// moveToFirst is false on an empty cursor. In that case only the notify below
				// runs, with an empty list.
				if (cursor.moveToFirst() && dataCount > 0)
				{
					boolean hasElement = true;

					// Each pass of this loop builds one group: a header, then the rows that share
					// the type of the cursor's current row.
					while (hasElement)
					{
						int startRefType = CursorUtility.getInt(cursor, Cockpit.TYPE.name);
						int index = 0;

						int titleRes = 0;
						switch(startRefType)
						{
						case 0:
							titleRes = R.string.appointments;
							break;
						case 1:
							titleRes = R.string.holidays;
							break;
						case 2:
							titleRes = R.string.linked_contacts;
							break;
						case 3:
							titleRes = R.string.tasks;
							break;
						case 4:
							titleRes = R.string.jobs;
							break;
						case 5:
							titleRes = R.string.opportunities;
							break;
						case 6:
							titleRes = R.string.phonecalls;
							break;
						}
						
						// A type outside 0 to 6 leaves titleRes at 0, so the header gets null
						// text.
						this.data.add(new TitleData(titleRes > 0 ? mContext.getString(titleRes) : null));

						// Rows are added while TYPE matches. On a different type the loop breaks
						// without advancing, so the next group starts on that row. Example: types
						// 0,0,3 give an Appointments header with two rows, then a Tasks header
						// with one row.
						do
						{
							int type = CursorUtility.getInt(cursor, Cockpit.TYPE.name);
							if (type != startRefType)
								break;
							else
							{
								String priority = null;
								// The priority is read only for tasks, where it picks the task
								// icon further down.
								if (type == 3)
									priority = CursorUtility.getString(cursor, Cockpit.PRIORITY.name);

								String name = CursorUtility.getString(cursor, Appointment.KEYWORD.name);
								// An empty keyword is replaced by a type-specific placeholder, or
								// by null for an unknown type.
								if (Utility.isEmpty(name))
								{
									int nRes = 0;

									switch (type)
									{
									case 0:
										nRes = R.string.unknown_appointment;
										break;
									case 1:
										nRes = R.string.unknown_holiday;
										break;
									case 2:
										nRes = R.string.unknown_contact;
										break;
									case 3:
										nRes = R.string.unknown_task;
										break;
									case 4:
										nRes = R.string.unknown_job;
										break;
									case 5:
										nRes = R.string.unknown_opportunity;
										break;
									case 6:
										nRes = R.string.unknown_phonecall;
										break;
									}
									name = (nRes > 0 ? mContext.getString(nRes) : null );
								}
								String gguid = CursorUtility.getString(cursor, Cockpit.GGUID.name);
								
								String dateFormatted = null;

								// Only types 0 and 1 and unknown types reach the date branch.
								// There, the subtitle is "all day" when WHOLEDAY is "true" in any
								// case, and the formatted start–end interval otherwise. All other
								// types show the SUBTITLE column.
								if (type != 2 && type != 3 && type != 4
										&& type != 5 && type != 6)
								{
									Date startDate = getDate(cursor, Appointment.START_DT.name);
									Date endDate = getDate(cursor, Appointment.END_DT.name);

									String wholeDayString = CursorUtility.getString(cursor, Appointment.WHOLEDAY.name);

									boolean wholeDay = false;
									if (wholeDayString != null && wholeDayString.equalsIgnoreCase("true"))
										wholeDay = true;

									// Only used in the log line. Integer division truncates, so
									// 09:00–11:30 gives 2.
									long hours = ((endDate.getTime() - startDate.getTime()) / 1000 / 60 / 60);

									if (wholeDay)
										dateFormatted = mContext.getResources().getString(R.string.all_day);
									else
									{
										dateFormatted = XRMDateFormatter.formatDateIntervall(context, startDate, endDate);
									}
									
									logger.d("name: " + name + " hours:" + hours);
								}
								else
									dateFormatted=CursorUtility.getString(cursor, Cockpit.SUBTITLE.name);

								// 2 = first line of a group, 3 = middle line
								int itemType;
								// Every row starts as 2 (first) or 3 (middle). The group's last
								// row is retyped after the inner loop.
								if (index == 0)
									itemType = 2;
								else
									itemType = 3;

								Drawable imageDrawable = null;

								switch (type){
								case 0:
									Date startDate = getDate(cursor, Appointment.START_DT.name);
									imageDrawable = new IconBuilder(context.getResources()).buildAppointmentIcon(startDate.getTime());
									break;
								case 1:
									String castWPermissionStatus = CursorUtility.getString(cursor,Cockpit.CASTWPERMISSIONSTATUS.name);
									// A permission status of "2" selects the cancelled holiday
									// icon. The formatted status text is appended to the name.
									boolean cancelled = "2".equals(castWPermissionStatus); 
									imageDrawable = Cockpit.getHolidayImageDrawable(context,cancelled);
									name += Utility.formatCastWPermissionStatus(castWPermissionStatus, false);
									break;
								case 2:
									imageDrawable = getContactImageDrawable(cursor,context);
									break;
								case 3:				
									imageDrawable = new IconBuilder(context.getResources()).buildTaskIcon(priority);
									break;
								case 4:
									imageDrawable = context.getResources().getDrawable(R.drawable.objtype_job);
									break;
								case 5:
									imageDrawable = context.getResources().getDrawable(R.drawable.objtype_opportunity);
									break;
								case 6:
									imageDrawable = context.getResources().getDrawable(R.drawable.objtype_phonecall);
									break;
								}
							
								// The gguid stored here is what selection highlighting and
								// getPositionForGguid match against.
								this.data.add(new TwoRowsData(imageDrawable, name, dateFormatted, gguid, type, true, itemType));
								logger.d("index:" + index);
								index++;
							}
						} while (cursor.moveToNext());

						// 1 = single item of a group, 4 = last line
						this.data.get(this.data.size() - 1).setItemType(index == 1 ? 1 : 4);

						// Just above, the group's last added item was retyped to 1 when the group
						// had a single row, else to 4. The walk ends once the cursor is past the
						// last row. It also ends when a pass added no rows, so the loop cannot
						// repeat on the same row.
						if (cursor.isAfterLast() || index == 0)
							hasElement = false;
					}
				}
				notifyDataSetChanged();
			}
			catch (StaleDataException e)
			{
				// The cursor went stale mid-walk. Emptying the list keeps a half-built list from
				// being shown.
				logger.e("",e);
				data.clear();
				notifyDataSetChanged();
			}
		}
	}
}
