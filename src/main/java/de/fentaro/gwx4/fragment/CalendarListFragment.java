/*
 * Shows a seven-day window of appointments and holidays for one user as a list, and opens a tapped
 * entry's details and dossier. In the left pane it swaps them into the current layer; in the right
 * pane it opens a new layer. Loading is chained: an appointment loader finishes first, its
 * callback starts the matching holiday loader, and holiday rows are then merged into the same
 * adapter. The cache loaders are used when a selection is already known at creation, and the
 * network loaders otherwise. Item clicks, the new button and load-error recovery take event lock 2
 * and free it on every path after taking it. The last successfully shown selection is kept so that
 * a failed details load can fall back to it.
 */
package de.fentaro.gwx4.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.adapter.datas.AppointmentData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.adapter.typed.CalendarListAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx4.interfaces.OnLoadErrorListener;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.provider.entity.Holiday;
import de.fentaro.gwx4.provider.entity.details.Appointment;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarListFragment extends FragmentBase implements View.OnClickListener, AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, OnLoadErrorListener {

	private static FileLogger.Logger logger = FileLogger.getLogger(CalendarListFragment.class.getSimpleName());

	private TextView fragmentTitle;
	private ListView list;
	private CalendarListAdapter mAdapter;
	
	/**
	 * When true, onCreateView starts no loaders and shows a blank title.
	 */
	private boolean newMode;
	private boolean leftFragment;
	private boolean initialized;	// boolean value to synchronize starting loaders

	/**
	 * Reference day of the loaded window; it is also written to saved state and passed to the
	 * calendar list opened in a new layer.
	 */
	private Date actualDate;
	private Date initDate;
	private String selectedGGUID;		// selected appointment gguid in a list before clicking on another item
	private boolean selectedIsHoliday;
	private String selectedUserGGUID;
	
	private String prevSelectedGGUID;	// previously shown appointment gguid
	private boolean prevSelectedIsHoliday;
	
	/**
	 * Shared by the appointment and holiday results, so the empty view is shown only when both are
	 * empty.
	 */
	private boolean noDataFound;
	
	protected ImageButton btnNewAppointment;

	/**
	 * Projection for holiday loaders 9 (content URI) and 104 (cache URI).
	 */
	private static final String[] HOLIDAY_SELECT_COLUMNS = new String[] { "_id", Holiday.GGUID.name, Holiday.KEYWORD.name,
			Holiday.START_DT.name, Holiday.END_DT.name,	Holiday.CASTWPERMISSIONSTATUS.name };

	/**
	 * Projection for appointment loaders 11 (content URI) and 106 (cache URI).
	 */
	private static final String[] APPOINTMENT_SELECT_COLUMNS = new String[] { "_id", Appointment.GGUID.name,
			Appointment.KEYWORD.name,
			Appointment.START_DT.name, Appointment.END_DT.name,
			Appointment.WHOLEDAY.name, Appointment.CASAWAY.name};

	/**
	 * initDate is epoch milliseconds as text, parsed with Long.parseLong, so "86400000" is stored
	 * as the long 86400000 and non-numeric text throws NumberFormatException. The holiday flag is
	 * stored only together with a gguid.
	 */
	public static CalendarListFragment newInstance(boolean leftFragment, String initDate, String selectedGGUID, boolean selectedIsHoliday, String selectedUserGGUID) {
		CalendarListFragment newFragment = new CalendarListFragment();
		Bundle args = new Bundle();
		
		if (initDate != null) {
			logger.d("CalendarListFragment newInstance: " + DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(initDate)));
			
			args.putLong("selected_date", Long.parseLong(initDate));
		} 
		if (selectedGGUID != null) {
			args.putString("selected_gguid",selectedGGUID);
			args.putBoolean("selected_is_holiday", selectedIsHoliday);
		}
		args.putBoolean("left_fragment", leftFragment);
		args.putString("selected_user_gguid", selectedUserGGUID);
		
		newFragment.setArguments(args);
		newFragment.setActive(true);
		return newFragment;
	}		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		logger.d("onCreate");

		// Reset on every creation so that onCreateView starts the loaders exactly once for this
		// instance.
		initialized = false;

		// Saved state is read first, but the argument block below runs afterwards and overwrites
		// these fields whenever arguments exist. onRestoreAtRebuild therefore writes the selection
		// back into the arguments.
		if (savedInstanceState != null) {
			logger.d("Recovering saved instance state");
			Long initDateMillis = savedInstanceState.getLong("selected_date");
			if (initDateMillis != null && initDateMillis > 0L) {
				initDate = new Date(initDateMillis);
			}
			leftFragment = savedInstanceState.getBoolean("left_fragment", false);
			selectedGGUID = savedInstanceState.getString("selected_gguid");
			selectedIsHoliday = savedInstanceState.getBoolean("selected_is_holiday");
			selectedUserGGUID = savedInstanceState.getString("selected_user_gguid");
		}
		
		if (getArguments() != null) {
			logger.d("Processing arguments");
			Long initDateMillis = getArguments().getLong("selected_date", 0L);
			// A missing or non-positive date falls back to today, and both cases are cut to the
			// start of the day.
			if (initDateMillis > 0L) {
				initDate = DateConverter.startOfDay(new Date(initDateMillis));
			} else {
				initDate = DateConverter.startOfDay(new Date());
			}

			leftFragment = getArguments().getBoolean("left_fragment", false);
			selectedGGUID = getArguments().getString("selected_gguid");
			selectedIsHoliday = getArguments().getBoolean("selected_is_holiday");
			selectedUserGGUID = getArguments().getString("selected_user_gguid");
		}
		
		// The starting selection is the fallback that onLoadError restores if the first details
		// load fails.
		prevSelectedGGUID = selectedGGUID;
		prevSelectedIsHoliday = selectedIsHoliday;

		logger.d("Initial parameters - left:" + leftFragment + " date:" + initDate + " sGGUID:" + selectedGGUID + " sUserGGUID:" + selectedUserGGUID);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The same keys the arguments use are written here, so onCreate can read either source the
		// same way.
		if (actualDate != null) {
			outState.putLong("selected_date", actualDate.getTime());
		}
		outState.putBoolean("left_fragment", leftFragment);
		outState.putString("selected_gguid", selectedGGUID);
		outState.putBoolean("selected_is_holiday", selectedIsHoliday);
		outState.putString("selected_user_gguid", selectedUserGGUID);
		
		logger.d("Saving instance state - left:" + leftFragment + " date:" + actualDate + " sGGUID:" + selectedGGUID);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		logger.d("onActivityCreated");
		
		if (savedInstanceState != null) {
			logger.d("Saved instance state is not null");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		logger.d("onCreateView");
		
		if (savedInstanceState != null) {
			logger.d("Saved instance state is not null");
		}
		
		// The left fragment of a pair uses the narrow layout; the right one uses the wide layout.
		View v = inflater.inflate(leftFragment ? R.layout.layout_list_narrow : R.layout.layout_list_wide, container, false);
		removeDarkenerFrom(v);
		
		fragmentTitle = (TextView) v.findViewById(R.id.textFragmentName);
		
		mAdapter = new CalendarListAdapter(getActivity(), selectedGGUID);
		list = (ListView)v.findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setAdapter(mAdapter);
		
		//Hide the Appointment button if ExchangeConnectAppointment is licensed.
		if(!controller.getUserProfile().isExchangeConnectAppointmentLicensed()) {
			btnNewAppointment = (ImageButton) v.findViewById(R.id.btnNew);
			btnNewAppointment.setVisibility(View.VISIBLE);
			btnNewAppointment.setOnClickListener(this);
		} else {
			btnNewAppointment = (ImageButton) v.findViewById(R.id.btnNew);
			btnNewAppointment.setVisibility(View.GONE);
		}
		
		// A new-mode fragment loads nothing; otherwise the first view creation loads data and
		// later ones only restore the title.
		if (!newMode) {
			if (!initialized) {

				// This must run while initialized is still false, so that setDate only sets
				// actualDate and the title instead of also restarting loader 11.
				setDate(initDate);

				// With a known selection, the cache appointment loader 106 starts without the
				// darkener, and its result starts 104. Otherwise network loader 11 starts under
				// the darkener and chains to 9.
				if (selectedGGUID != null) {
					getLoaderManager().initLoader(106, null, this);
				} else {
					getLoaderManager().initLoader(11, null, this);
					setLoaderWithDarkenerOn(true);
				}

				initialized = true;
			} else {
				// Loaders already started are not started again, so only the week title is
				// restored.
				fragmentTitle.setText(XRMDateFormatter.getDate("'" + getString(R.string.week) + "' ww yyyy", actualDate));
			}
		} else {
			fragmentTitle.setText(" ");
		}
		setNoDataFound(false);

		((ViewGroup)view.findViewById(R.id.fragmentContent)).addView(v);
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		
		// Clicks are ignored while the darkener shows a load. When the lock is not obtained,
		// nothing is freed.
		if (hasDarkener() || !controller.getEventLock(2)) {
			return;
		}
		
		// handle only touches on active fragment in fragment pair
		if (!active) {
			logger.e("onItemClick - event not handled because the fragment is not active");
		} else {
			logger.d("onItemClick");

			final TabController tabController = getParentTabController();
			if (tabController == null) {
				controller.freeEventLock();
				return;
			}
			
			Data data = (Data) mAdapter.getItem(position);
			boolean is_holiday = false;
			// A flag of 1 marks a holiday row. For other data, selectedGGUID keeps its previous
			// value and is_holiday stays false.
			if (data instanceof TwoRowsData) {
				TwoRowsData trd = (TwoRowsData) data;
				if (trd.getFlag() == 1) {
					is_holiday = true;
				} else {
					is_holiday = false;
				}
				selectedGGUID = trd.getGguid();
				selectedIsHoliday = is_holiday;
			}
			mAdapter.setSelectedGGUID(selectedGGUID);
	
			final Gguid newGguid = new Gguid(selectedGGUID);
			// The left pane replaces details and dossier in its own layer. The right pane opens a
			// new layer that carries its own calendar list with this week and selection.
			if (leftFragment) {
				
				layerOf(this).
				set(is_holiday ? ObjectType.objectTypeHoliday : ObjectType.objectTypeAppointment).
					reload(FragmentFactory.details(newGguid, is_holiday, 1, ((AppointmentData)data).getStartDate(), ((AppointmentData)data).getEndDate())).
					reload(FragmentFactory.dossier(newGguid));
				
				// Records the new gguid in every layer of the tab so that all layers agree on the
				// current item.
				tabController.saveToAllLayers(new SaveGguidToLayerCommand(newGguid.idAsText));
			} else {
				LayerBuilder.
					aNewLayer(tabController, context).
					with(is_holiday ? ObjectType.objectTypeHoliday : ObjectType.objectTypeAppointment)
					.with(FragmentFactory.details(newGguid, is_holiday, 1, ((AppointmentData)data).getStartDate(), ((AppointmentData)data).getEndDate() ))					
					.with(FragmentFactory.calendarList(actualDate, newGguid, is_holiday, Gguid.optionalGguid(selectedUserGGUID)))
					.with(FragmentFactory.dossier(newGguid))
					
					.build()
						.create()
						.open();
				
				// The selection now lives in the new layer's list, so it is cleared here and no
				// row stays highlighted.
				selectedGGUID = null;
				mAdapter.setSelectedGGUID(null);
			}			
			
		}
		
		controller.freeEventLock();
	}
	
	/**
	 * Used by onLoadError in the left pane to put the previous item's details and dossier back
	 * into the top layer.
	 */
	private void replaceFragmentsForAnotherItem(TabController tabController, Gguid gguid, boolean is_holiday) {
		Layer layer = tabController.getTopLayer();

		FragmentBase terminDetailsFragment = AppointmentDetailsFragment.newInstance(false, gguid.idAsText, null, is_holiday, null, this, null, null);
		// The tag combines the tab controller hash and layer position; for example, hash 12345 at
		// position 2 gives "_tcHash12345_layer2".
		terminDetailsFragment.setFragmentTagFromId("_tcHash"+tabController.hashCode()+"_layer"+tabController.getCurrentLayerPosition());
		layer.setMiddlePanel(terminDetailsFragment);
		
		FragmentBase dossierFragment = DossierFragment.newInstance(false
				, null
				, is_holiday ? DossierCursorAdapter.OBJECT_TYPE_HOLIDAY : DossierCursorAdapter.OBJECT_TYPE_APPOINTMENT
				, gguid.idAsText
				, 1
				, Integer.valueOf(-1)
				, null);
		layer.setRightPanel(dossierFragment);
		
		layer.replace(false, true, true);
		
		tabController.saveToAllLayers(new SaveGguidToLayerCommand(gguid.idAsText));
	}
	
	@Override
	public void onClick(View v) {
		// The lock is taken before the online check, so the offline dialog path also frees it at
		// the end.
		if (!controller.getEventLock(2)) {
			return;
		}

		
		if(isOnline())
        {
			if (active) {
				logger.d("New button - onClick");
	
				final TabController tabController = getParentTabController();
				if (tabController == null) {
					controller.freeEventLock();
					return;
				}
				
				// This calendar value is only logged and plays no part in the new layer.
				Calendar cal = Calendar.getInstance();
				logger.d("actual time: " + cal.getTimeInMillis());
				
				LayerBuilder.
					aNewLayer(tabController, context).
					with(ObjectType.objectTypeAppointment).
					with(FragmentFactory.newEntityDetails()).
					name(FragmentFactory.newEntity()).
					build().
						create().
						open();
				
			}
		} else {
			showNoConnectionAlertDialog();
		}

		controller.freeEventLock();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		long time = System.currentTimeMillis();

		logger.d("onCreateLoader");

		// The window runs from actualDate to the end of that day plus six days. For example,
		// Monday 00:00 gives Monday 00:00 through Sunday end of day. The END_DT >= start AND
		// START_DT <= end filter keeps every entry overlapping that span, including ones that
		// began earlier.
		Calendar interval = new GregorianCalendar();
		interval.setFirstDayOfWeek(Calendar.MONDAY);	// TODO get first day of week from locale?
		interval.setTime(actualDate);
		long startDateMS = interval.getTimeInMillis();
		String startDateString = DateConverter.getStringFromCalendar(interval);
		logger.d("Start date string: " + startDateString + " ms:" + startDateMS);
		
		interval.setTime(DateConverter.endOfDay(actualDate));
		interval.add(Calendar.DAY_OF_YEAR, 6);
		long endDateMS = interval.getTimeInMillis();
		String endDateString = DateConverter.getStringFromCalendar(interval);
		logger.d("End date string: " + endDateString + " ms:" + endDateMS);

		// Another user's calendar is queried when selectedUserGGUID is non-empty; otherwise the
		// logged-in user's gguid is used.
		String team_filter;
		if (selectedUserGGUID != null && !selectedUserGGUID.isEmpty()) {
			team_filter = selectedUserGGUID;
		} else {
			team_filter = controller.getUserProfile().getGGUID();
		}

		CursorLoader cursorLoader = null;
		switch(id) {
			case 9:

				cursorLoader = new CursorLoader(getActivity(), entities.holiday.getContentUri(), 
					HOLIDAY_SELECT_COLUMNS, Holiday.END_DT.name + " >= ? AND " + Holiday.START_DT.name + " <= ? AND " + Holiday.TEAM_FILTER.name + " = ?",
					new String[] { String.valueOf(startDateMS), String.valueOf(endDateMS), team_filter }, Holiday.START_DT.name);
				break;
			case 11:
				cursorLoader = new CursorLoader(getActivity(), entities.appointment.getContentUri(), 
					APPOINTMENT_SELECT_COLUMNS, Appointment.END_DT.name + " >= ? AND " + Appointment.START_DT.name + " <= ? AND " + Appointment.TEAM_FILTER.name + " = ?",
					new String[] { String.valueOf(startDateMS), String.valueOf(endDateMS), team_filter }, Appointment.START_DT.name);
				break;
			case 104:
				cursorLoader = new CursorLoader(getActivity(), entities.holiday.getContentUriCache(), 
					HOLIDAY_SELECT_COLUMNS, Holiday.END_DT.name + " >= ? AND " + Holiday.START_DT.name + " <= ? AND " + Holiday.TEAM_FILTER.name + " = ?",
					new String[] { String.valueOf(startDateMS), String.valueOf(endDateMS), team_filter }, Holiday.START_DT.name);
				break;
			case 106:
				cursorLoader = new CursorLoader(getActivity(), entities.appointment.getContentUriCache(), 
					APPOINTMENT_SELECT_COLUMNS, Appointment.END_DT.name + " >= ? AND " + Appointment.START_DT.name + " <= ? AND " + Appointment.TEAM_FILTER.name + " = ?",
					new String[] { String.valueOf(startDateMS), String.valueOf(endDateMS), team_filter }, Appointment.START_DT.name);
				break;
		}
		
		// Creation time is logged only when running on the main thread.
		if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
			logger.d("onCreateLoader() UI:" + (System.currentTimeMillis() - time) + " ms");
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		handleLoadFinished(loader, cursor);
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		// On a null or failed cursor, only the connection error shows; the adapter keeps its
		// current rows.
		if (cursor == null || checkError(cursor)) {
			logger.e("onLoadFinished() - cursor is null or error occured!");
			setConnectionError(true);
			setLoaderWithDarkenerOn(false);
		} else {
			setConnectionError(false);
			setLoaderWithDarkenerOn(false);

			logger.d("onLoadFinished Id:" + loaderID + " cursor row count:" + cursor.getCount() + " thread:" + Thread.currentThread().getName());
			
			// restartLoader is used so that holidays reload for a new week after setDate, rather
			// than reusing the old cursor.
			if (loaderID == 11) {
				noDataFound = cursor.getCount() == 0;
				setNoDataFound(noDataFound);

				getLoaderManager().restartLoader(9, null, this);
				
			} else if (loaderID != 106) {
				// holiday loaders (network and cache)
				mAdapter.setHolidayData(cursor);

				// Recomputed only when appointments were empty. For example, 0 appointments and 2
				// holidays clears the empty state, while 3 appointments keeps it off whatever the
				// holiday count.
				if (noDataFound) {
					noDataFound = cursor.getCount() == 0;
					setNoDataFound(noDataFound);
				}
				
				return;
			} else {
				noDataFound = cursor.getCount() == 0;
				setNoDataFound(noDataFound);

				// initLoader reuses an existing cache holiday loader instead of restarting it.
				getLoaderManager().initLoader(104, null, this);
			}

			mAdapter.setData(cursor);
			if (selectedGGUID != null) {
				final int position = mAdapter.getPositionForGguid(selectedGGUID);
				if (position >= 0) {
					// Posted so that the scroll runs after the list has laid out the new data,
					// placing the selected row at half the list height. The null check covers
					// onDestroyView running first.
					list.post(new Runnable() {
						@Override
						public void run() {
							if (list != null) {
								list.setSelectionFromTop(position, list.getHeight() / 2);
							}
						}});
				}
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		logger.d("onLoaderReset");
		// Any reset, holiday loaders included, clears only the appointment data.
		mAdapter.setData(null);
	}
	
	/**
	 * ww is the week number, so week 7 shows as the localized week word, then "07" and the year.
	 * Once initialized, a date change reloads the whole chain starting at loader 11.
	 */
	public void setDate(Date date) {
		actualDate = date;
		fragmentTitle.setText(XRMDateFormatter.getDate("'" + getString(R.string.week) + "' ww yyyy", date));
		
		if (initialized) {
			setLoaderWithDarkenerOn(true);
			getLoaderManager().restartLoader(11, null, this);
		}
		
		logger.d("set date: " + DateFormat.getDateInstance().format(date));
	}

	@Override
	public void onLoadSuccess(FragmentBase source, int loader) {
		if (source instanceof AppointmentDetailsFragment) {
			prevSelectedGGUID = selectedGGUID;
			prevSelectedIsHoliday = selectedIsHoliday;
		}
	}

	/**
	 * Message 11 shows the cannot-access dialog, but only while controller.isBrowserRunning() is
	 * true.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
    		if (controller.isBrowserRunning()) {
    			switch (msg.what) {
					case 11:
				        String title = getString(R.string.cant_access_dialog_title);
				        String message = getString(R.string.cant_access_dialog_message);
				        
				        showAlertDialog(title, message);

					    break;
                default:
                    break;
				}
    		}
		}
	};

	@Override
	public void onLoadError(FragmentBase source, int loader) {
		if (source instanceof AppointmentDetailsFragment) {
			messageToUIThread(handler, 11, null);
			
			if (!controller.getEventLock(2)) {
				return;
			}
			
			if (!active) {
				logger.e("onLoadError - event not handled because the fragment is not active");
			} else {
				final TabController tc = getParentTabController();
				if (tc == null) {
					controller.freeEventLock();
					return;
				}
				// With no earlier successful selection there is nothing to roll back to. The right
				// pane only re-marks the row, while the left pane also rebuilds details and
				// dossier.
				if (prevSelectedGGUID != null) {
					selectedGGUID = prevSelectedGGUID;
					selectedIsHoliday = prevSelectedIsHoliday;

					mAdapter.setSelectedGGUID(selectedGGUID);

					if (leftFragment) {
						replaceFragmentsForAnotherItem(tc, new Gguid(selectedGGUID), selectedIsHoliday);
					}
				}
			}

			controller.freeEventLock();
		}
	}

	public Date getInitDate() {
		return initDate;
	}

	/**
	 * Always throws Defect; a new-entity layer is opened through onClick instead.
	 */
	@Override
	protected NewEntityLayer getNewEntityLayer(TabController tabController,
			LinkItem linkTo) {
		throw new Defect();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		logger.d("onDestroyView() - " + getFragmentTag());
		
		// Views are dropped here, and the posted scroll runnable checks list for null because of
		// this.
		fragmentTitle = null;
		list = null;
		btnNewAppointment = null;
	}

	@Override
	public void onSaveForRebuild(Bundle saveDataForRebuild) {
		super.onSaveForRebuild(saveDataForRebuild);
		
		// The key here differs from the "selected_gguid" argument key; onRestoreAtRebuild copies
		// it across.
		saveDataForRebuild.putString("selectedGguid", selectedGGUID);
	}

	@Override
	public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
		super.onRestoreAtRebuild(saveDataForRebuild);
		
		// The restored selection is copied into the arguments so that the next onCreate, which
		// reads arguments last, keeps it.
		if (saveDataForRebuild.containsKey("selectedGguid")) {
			selectedGGUID = saveDataForRebuild.getString("selectedGguid");
			
			Bundle args = getArguments();
			args.putString("selected_gguid", selectedGGUID);
			setArguments(args);
		}
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_calendar;
	}
}
