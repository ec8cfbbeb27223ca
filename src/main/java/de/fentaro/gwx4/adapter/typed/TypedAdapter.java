/*
 * Base list adapter that renders a shared list of Data items, which subclasses fill in setData.
 * getView inflates the layout for each item's data type, binds the item to the view, and
 * highlights the TwoRowsData row whose gguid matches selectedGGUID, ignoring case. For edit forms
 * it adds helpers that find items by field name, keep linked start and end date fields in step,
 * and copy field values into ContentValues. The constructor runs the RoboGuice injection first, so
 * controller and userProfile are set before anything else uses them.
 */
package de.fentaro.gwx4.adapter.typed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.inject.Inject;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.UserProfile;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.DateEditData;
import de.fentaro.gwx4.adapter.datas.SpacerData;
import de.fentaro.gwx4.adapter.datas.TitleData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.adapter.datas.Types;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.interfaces.TypedAdapterListener;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.widget.ExtendedEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import roboguice.RoboGuice;

public abstract class TypedAdapter extends BaseAdapter implements ExtendedEditText.LayoutListener
{
	private static FileLogger.Logger logger = FileLogger.getLogger(TypedAdapter.class.getSimpleName());
	
	public static final int PHONE_TITLE_SIZE = 13;
	public static final int PHONE_VALUE_SIZE = 16;
	public static final int PHONE_SMALL_VALUE_SIZE = 12;
	public static final int PHONE_GROUP_TITLE_SIZE = 15;

	protected Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Handed to each Data item in getView together with the click listener.
	 */
	private TypedAdapterListener listener;
	private View.OnClickListener onClickListener = null;
	protected String selectedGGUID;
	/**
	 * Subclasses clear and refill this list. getCount, getItem, isEnabled and getView all read it
	 * by position.
	 */
	protected List<Data> data;

	public int selectedColor;
	
	@Inject
	protected Controller controller;
	
	@Inject
	protected UserProfile userProfile;

	private String currentUser;
	
	public TypedAdapter(Context context, String selectedGGUID) 
	{
		// Until this call the @Inject fields controller and userProfile are null.
		RoboGuice.getInjector(context).injectMembers(this);
		
		logger.d("initial selected GGUID:" + selectedGGUID);
		this.selectedGGUID = selectedGGUID;

		mContext = context;
		mInflater = LayoutInflater.from(context);

		data = new ArrayList<Data>();
		
		selectedColor = context.getResources().getColor(R.color.list_item_default_selected_start);
	}

	public List<Data> getData()
	{
		return data;
	}
	
	public ContentValues getContentValues()
	{
		return null;
	}

	public abstract void setData(Cursor data);

	public void setTypedAdapterListener(TypedAdapterListener typedAdapterListener)
	{
		this.listener = typedAdapterListener;
	}

	/**
	 * notification for adapter after the status bar of the activity changed its visibility
	 */
	public void notifyAfterStatusBarChanged()
	{
	}
	
	/**
	 * Nothing changes unless both a start and an end DateEditData are found whose field names
	 * match and whose fields are normal fields. last names the field the user changed, and
	 * timeStamp is its new value.
	 */
	public void autoSetDateFieldFrom(String last, String startField, String endField, long timeStamp, boolean appointmentStart, boolean fullDay)
	{
		DateEditData start = null, end = null;
		for(Data data : data)
		{
			if(data instanceof DateEditData)
			{
				if(data.getField().getFieldName().equals(startField) && data.getField().isNormalField())
				{
					start = (DateEditData) data;
				}
				else if(data.getField().getFieldName().equals(endField) && data.getField().isNormalField())
				{
					end = (DateEditData) data;
				}
				
				if(start != null & end != null)
				{
					break;
				}
			}
		}
		if(start != null && end != null)
		{
			// A new start moves the end by the same span. For example, 10:00–11:30 with a new
			// start of 14:00 gives an end of 15:30. An end that holds no date stays empty while the
			// start holds one (on an empty form the span is 0, and the end follows the start).
			if(last.equals(startField))
			{
				long diff = end.getTimeStamp() - start.getTimeStamp();
				// The span and the empty-end test are both taken before the start is overwritten,
				// so they describe the old start.
				boolean endStaysEmpty = end.getValue() == null && start.getValue() != null;
				start.setTimeStamp(timeStamp);
				start.refresh();
				
				if(!endStaysEmpty)
				{
					end.setTimeStamp(timeStamp + diff);
					end.refresh();
				}
			}
			else
			{
				long startMillis;
				if(fullDay)
				{
					// full-day appointments compare against the start of the start day
					Calendar startTime = new GregorianCalendar();
					startTime.setTimeInMillis(start.getTimeStamp());
					startTime.set(Calendar.HOUR_OF_DAY, 0);
					startTime.set(Calendar.MINUTE, 0);
					startTime.set(Calendar.SECOND, 0);
					startTime.set(Calendar.MILLISECOND, 0);
					
					startMillis = startTime.getTimeInMillis();
				}
				else
				{
					startMillis = start.getTimeStamp();
				}

				// An end is always accepted when appointmentStart is false. Otherwise it must not
				// lie before startMillis. Example: with a start of 14:00, a new end of 09:00 the
				// same day is accepted for a full-day entry but rejected otherwise.
				if(!appointmentStart || timeStamp >= startMillis)
				{
					end.setTimeStamp(timeStamp);
					end.refresh();
				}
			}
		}
	}

	@Override
	public int getViewTypeCount() 
	{
		// ListView needs every getItemViewType result to be below this count, so every data type
		// code must stay under 33.
		return 33;
	}

	@Override
	public int getItemViewType(int position) 
	{
		return data.get(position).getDataType();
	}

	@Override
	public int getCount() 
	{
		int count = 0;
		if (data == null)
		{
			logger.e("getCount - data is null!");
		}
		else
		{
			count = data.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) 
	{
		Object item = null;
		// An out-of-range position is logged and returns null instead of throwing.
		if (data.size() > position)
			item = data.get(position);
		else
		{
			logger.e("getItem - position:" + position + " out of bounds!");
		}
		return item;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public boolean isEnabled(int position) 
	{
		boolean returnVal = true;
		// Title headers are disabled so they cannot be clicked. A position past the end is logged
		// and reported as enabled.
		if (data.size() > position)
		{
			Data dataObj = data.get(position);

			if (dataObj instanceof TitleData)
				returnVal = false;
			else
				returnVal = true;
		}
		else
		{
			logger.e("isEnabled - position:" + position + " ot of bounds!");
		}
		return returnVal;
	}

	/**
	 * Get the position in the current adapter using the unique id (GGUID) of the item
	 * 
	 * @param gguid the current gguid
	 * @return the position of the item, or -1 if not found
	 */
	public int getPositionForGguid(String gguid)
	{
		// The count includes headers, so the result indexes the full list. Example: header, row a,
		// row b gives 2 for b.
		int position = 0;

		for (Data d : data)
		{
			if (d instanceof TwoRowsData)
			{
				TwoRowsData trd = (TwoRowsData) d;
				if (trd.getGguid() != null && trd.getGguid().equals(gguid))
					return position;
			}
			position++;
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = null;
		//wait for datas to be filled
		List<Data> dataCopy = data;
		// Polls every 10 ms until the list holds an item at this position. dataCopy is the list
		// reference read before the loop.
		while(dataCopy.size() <= position)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (Exception e)
			{
				;
			}
		}
		Data dataObj = dataCopy.get(position);
		if (convertView == null)
		{
			LayoutInflater inflater = mInflater;
			// A reused convertView already has the right layout because getItemViewType returns
			// this same data type.
			int lay = Types.Data.getLayoutFor(dataObj.getDataType());
			
			view = inflater.inflate(lay, null);
		}
		else
		{
			view = convertView;
			// The row that showed this view lets go of it first, so a reused view writes only into the new row.
			if (view.getTag() instanceof Data)
				((Data) view.getTag()).detachView(view);
		}
		// The tag lets the next reuse of this view find and detach the item bound to it now.
		view.setTag(dataObj);

		dataObj.setBeforeConvert(this, onClickListener,listener, mContext, position);
		dataObj.convertView(view);

		// The row is highlighted when a gguid is selected and it equals this row's gguid, ignoring
		// case.
		dataObj.addBackgroundTo(view, getSelectedGGUID() != null && getItem(position) instanceof TwoRowsData && getSelectedGGUID().equalsIgnoreCase(((TwoRowsData) getItem(position)).getGguid()));

		return view;
	}

	public void setSelectedGGUID(String selectedGGUID)
	{
		logger.d("set new selected GGUID:" + selectedGGUID);
		this.selectedGGUID = selectedGGUID;
		// The notify redraws the rows, so the highlight moves to the newly selected row.
		notifyDataSetChanged();
	}

	/**
	 * The column holds epoch milliseconds as a decimal string. An empty or null value gives null,
	 * and a non-numeric value throws NumberFormatException.
	 */
	protected Date getDate(Cursor cursor, String columnName)
	{
		String timeString = CursorUtility.getString(cursor, columnName);
		Date outputDate = null;

		if (Utility.isNotEmpty(timeString))
		{
			long timeLong = Long.parseLong(timeString);
			outputDate = new Date(timeLong);
		}

		return outputDate;
	}

	protected void setOnClickListener(View.OnClickListener onClickListener)
	{
		this.onClickListener = onClickListener;
	}

	protected int getFieldType(Field field) 
	{
		return 0;
	}

	public void customLinkify(TextView textView, int type) 
	{
		
	}
	
	public void clearLinkify(TextView textView)
	{
	}

	public void setCurrentUser(String currentUser) 
	{
		this.currentUser = currentUser;
	}
	
	/**
	 * Derived from the cursor's position alone. A three-row cursor yields 2, 3, 4; a one-row
	 * cursor yields 1.
	 */
	protected int getItemType(Cursor cursor)
	{
		int itemType = 0;
		
		// 1 = single, 2 = first, 4 = last, 3 = middle
		if(cursor.isFirst() && cursor.isLast())
			itemType = 1;
		else if(cursor.isFirst())
			itemType = 2;
		else if(cursor.isLast())
			itemType = 4;
		else
			itemType = 3;
		
		return itemType;
	}

	public Object getCurrentUser() 
	{
		return currentUser;
	}

	public String getSelectedGGUID() 
	{
		return selectedGGUID;
	}

	@Override
	public void setSpacerHeight(int height) 
	{
		// Only the last item is affected, and only when it is a SpacerData.
		int index = data.size()-1;
		if(index >= 0)
		{
			Data item = data.get(index); 
			if(item != null&& item instanceof SpacerData)
			{
				((SpacerData)item).setHeight(height);
			}
		}
	}

	/**
	 * Search in the current data of the adapter for the field data
	 * 
	 * @param fieldName to search for
	 * @return Data where the field is set for
	 */
	public Data getDataByFieldname(String fieldName)
	{
		// Returns the first match and skips title items and non-normal fields. Returns null when
		// nothing matches.
		for (Data data : this.data)
		{
			if(data.getField() != null && data.getField().getFieldName().equals(fieldName) && !(data instanceof TitleData)  && data.getField().isNormalField())
			{
				return data;
			}
		}
		return null;
	}
	
	/**
	 * Insert the data value to the content values
	 * @param data the data containing the field to insert
	 * @param contentValues the contentValues object to hold all the fields
	 */
	protected void putDataToContentValues(Data data, ContentValues contentValues)
	{
		try
		{
			// Field type 10 is stored as a Double and 19 as a Long. Any other type, or an empty
			// value, is stored unchanged.
			if(Utility.isNotEmpty(data.getValue()))
			{
        		switch(data.getField().getType())
    			{
    			case 10:
    				contentValues.put(data.getField().getFieldName(), Double.parseDouble(data.getValue()));
    				break;
    			case 19:
    				contentValues.put(data.getField().getFieldName(), Long.parseLong(data.getValue()));
        			break;
    			default:
    				contentValues.put(data.getField().getFieldName(), data.getValue());
        			break;
    			}
			}
			else
			{
				contentValues.put(data.getField().getFieldName(), data.getValue());
			}
		}
		catch (NumberFormatException e)
		{
			// A value that fails to parse, such as "12,5" for type 10, is stored as the raw string
			// instead.
			logger.w("Numberformat exception for: " + data.getValue());
			contentValues.put(data.getField().getFieldName(), data.getValue());
		}
	}

	protected boolean getPrecision(Field field) 
	{
		// Any nonzero precision counts as true.
		return field.getPrecision() != 0;
	}
	
}
