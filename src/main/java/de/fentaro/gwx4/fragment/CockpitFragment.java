/*
 * Shows one day's cockpit entries in a list and opens the matching detail panels when an entry is
 * tapped. onCreate reads the page, day, selected GGUID and left/right role from saved state and
 * arguments. The first onViewCreated sets the shown day and starts a CursorLoader. onCreateLoader
 * turns that day into a query against the cockpit provider, and processCursor passes the rows to
 * the adapter and scrolls to the selected entry. The left (narrow) instance reloads panels of its
 * own layer on a click, while the right (wide) instance opens a new layer and offers a refresh
 * button.
 */
package de.fentaro.gwx4.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.adapter.typed.CockpitCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.layer.CockpitLayerParameter;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.layer.NullLayer;
import de.fentaro.gwx4.layer.cockpit.AppointmentCockpitLayer;
import de.fentaro.gwx4.layer.cockpit.ContactCockpitLayer;
import de.fentaro.gwx4.layer.cockpit.JobCockpitLayer;
import de.fentaro.gwx4.layer.cockpit.OpportunityCockpitLayer;
import de.fentaro.gwx4.layer.cockpit.PhonecallCockpitLayer;
import de.fentaro.gwx4.layer.cockpit.TaskCockpitLayer;
import de.fentaro.gwx4.provider.entity.Cockpit;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import roboguice.inject.InjectView;

public class CockpitFragment extends FragmentBase implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	protected static FileLogger.Logger logger = FileLogger.getLogger(CockpitFragment.class.getSimpleName());

	@InjectView(R.id.textFragmentName) protected TextView fragmentTitle;
	@InjectView(R.id.progressMiddle) protected ProgressBar progressbar;
	@InjectView(R.id.list) protected ListView list;

	/**
	 * Picks the narrow or wide layout and whether a click replaces panels in the current layer or
	 * opens a new one. The refresh button exists only when this is false and the device is not a
	 * phone.
	 */
	protected boolean leftFragment;

	/**
	 * Projection used by every loader built in onCreateLoader, so the adapter always gets cursors
	 * with exactly these columns.
	 */
	private static final String[] SELECT_COLUMNS = new String[] { BaseColumns._ID, Cockpit.GGUID.name,
			Cockpit.KEYWORD.name, Cockpit.START_DT.name, Cockpit.END_DT.name, Cockpit.SUBTITLE.name, Cockpit.TYPE.name,
			Cockpit.WHOLEDAY.name, Cockpit.PRIORITY.name, Cockpit.IS_COMPANY.name,
			Cockpit.CASTWPERMISSIONSTATUS.name };

	protected CockpitCursorAdapter mAdapter;

	/**
	 * GGUID of the highlighted entry. It is kept under "selected_gguid" in arguments and saved
	 * state, but under "selectedGguid" in the rebuild bundle.
	 */
	private String selectedGGUID;
	/**
	 * Start-of-day date taken from the arguments. It becomes actualDate through setDate in the
	 * first onViewCreated.
	 */
	private Date initDate;
	/**
	 * Day currently shown. Both query bounds in onCreateLoader come from it, and
	 * onSaveInstanceState stores it as "selected_date".
	 */
	private Date actualDate;
	/**
	 * Set once a loader has been started and cleared in onDestroyView. It gates the refresh button
	 * and chooses between initLoader and restartLoader in refresh.
	 */
	private boolean initialized;
	/**
	 * Keeps the one-time setup in onViewCreated from running again until onDestroyView clears it.
	 */
	private boolean viewCreated;

	private int page;

	public static CockpitFragment newInstance(boolean leftFragment, long selectedDate, String selectedGGUID, int page) {
		logger.d("Initial parameters - left:" + leftFragment + " date:" + selectedDate + " sGGUID:" + selectedGGUID
				+ " page:" + page);
		CockpitFragment newFragment = new CockpitFragment();
		setNewInstancedata(leftFragment, selectedDate, selectedGGUID, page, newFragment);
		return newFragment;
	}

	/**
	 * The bundle keys must match those read in onCreate. A null GGUID is left out, so getString
	 * there returns null and the live loader is chosen.
	 */
	protected static void setNewInstancedata(boolean leftFragment, long selectedDate, String selectedGGUID, int page,
			CockpitFragment newFragment) {
		Bundle args = new Bundle();
		args.putInt("page", page);
		args.putLong("selected_date", selectedDate);

		if (selectedGGUID != null) {
			args.putString("selected_gguid", selectedGGUID);
		}

		args.putBoolean("left_fragment", leftFragment);
		newFragment.setArguments(args);
		newFragment.setActive(true);
	}

	public CockpitFragment() {
	}

	/**
	 * Saved state is read first. When arguments exist they overwrite every field, so arguments win
	 * over saved state.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logger.d("onCreate");

		initialized = false;

		if (savedInstanceState != null) {
			logger.d("onCreate - Recovering saved instance state - " + getFragmentTag());

			page = savedInstanceState.getInt("page", 0);
			// getLong returns 0 for a missing key and the boxed value is never null, so the > 0
			// test is what excludes a missing date.
			Long initDateMillis = savedInstanceState.getLong("selected_date");

			if (initDateMillis != null && initDateMillis > 0) {
				initDate = new Date(initDateMillis);
			}

			leftFragment = savedInstanceState.getBoolean("left_fragment", false);
			selectedGGUID = savedInstanceState.getString("selected_gguid");
		}

		if (super.getArguments() != null) {
			logger.d("Processing arguments");

			page = super.getArguments().getInt("page", 0);

			Long initDateMillis = super.getArguments().getLong("selected_date", 0);
			// An argument date of 0 means today. Both branches normalise to start of day so the
			// query window starts at midnight.
			if (initDateMillis > 0) {
				initDate = DateConverter.startOfDay(new Date(initDateMillis));
			} else {
				initDate = DateConverter.startOfDay(new Date());
			}

			leftFragment = super.getArguments().getBoolean("left_fragment", false);
			selectedGGUID = super.getArguments().getString("selected_gguid");
		}

		logger.d("Initial parameters - left:" + leftFragment + " date:" + initDate + " sGGUID:" + selectedGGUID);
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("page", page);

		if (actualDate != null) {
			outState.putLong("selected_date", actualDate.getTime());
		}

		outState.putBoolean("left_fragment", leftFragment);
		outState.putString("selected_gguid", selectedGGUID);

		logger.d("Saving instance state - left:" + leftFragment + " date:" + actualDate + " sGGUID:" + selectedGGUID);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.d("onActivityCreated");

		if (savedInstanceState != null) {
			logger.d("onActivityCreated - Saved instance state is not null - " + getFragmentTag());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = super.onCreateView(inflater, container, savedInstanceState);
		logger.d("onCreateView - " + getFragmentTag());

		if (savedInstanceState != null) {
			logger.d("onCreateView - Saved instance state is not null - " + getFragmentTag());
		}

		View contentView = inflater.inflate(leftFragment ?
					 R.layout.layout_list_narrow : R.layout.layout_list_wide
				, container, false);

		removeDarkenerFrom(contentView);

		// The message views are cleared so none from an earlier view is reused. setNoDataFound
		// calls checkMessageViews before touching them.
		messageView = null;
		messageTextView = null;

		// A new adapter is made for every view, seeded with the current selection so the entry is
		// highlighted once data arrives.
		mAdapter = new CockpitCursorAdapter(getActivity(), selectedGGUID);

		if (!leftFragment && !isPhone) {
			ImageButton btnRefresh = (ImageButton) contentView.findViewById(R.id.btnRefresh);
			btnRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clicks are ignored until a loader has been started and while the progress
					// bar is visible, which avoids stacking reloads.
					if (initialized && (progressbar == null || progressbar.getVisibility() != View.VISIBLE)) {
						refresh();

						// hatso panelbe is toltjuk az adatokat
						for (FragmentBase fragment : getLayer().getPanels()) {
							if (fragment != null && fragment instanceof CockpitPagerFragment) {
								((CockpitPagerFragment) fragment).refresh(true);
							}
						}
					}
				}
			});
			btnRefresh.setVisibility(View.VISIBLE);
		}

		// Keeps the no-data message hidden until a load result decides it.
		setNoDataFound(false);

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(contentView);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The list and adapter are rebound on each view because onCreateView creates a new adapter
		// every time.
		list.setOnItemClickListener(this);
		list.setAdapter(mAdapter);

		if (!viewCreated) {
			setDate(initDate);

			makeHeaderTextClickable();

			if (!initialized) {
				// With a selection, loader 105 reads the cache URI and the darkener is not shown.
				// Otherwise loader 10 reads the live URI behind the darkener. Refresh only ever
				// uses 10.
				if (selectedGGUID != null) {
					getLoaderManager().initLoader(105, null, this);
				} else {
					setLoaderWithDarkenerOn(true);
					getLoaderManager().initLoader(10, null, this);
				}

				initialized = true;
			}

			mAdapter.setSelectedGGUID(selectedGGUID);

			viewCreated = true;
		}

		if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
			long time = System.currentTimeMillis();
			logger.d("onCreateView() UI: " + (System.currentTimeMillis() - time) + " ms");
		}

	}

	private void makeHeaderTextClickable() {
		// Shows the title on one line without single-line mode.
		fragmentTitle.setSingleLine(false);
		fragmentTitle.setLines(1);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		logger.d("onDestroyView() - " + this.getFragmentTag());

		// Both loaders are destroyed so the next view starts again through initLoader. The
		// injected views are nulled, which is why the posted scroll runnable checks list for null.
		getLoaderManager().destroyLoader(10);
		getLoaderManager().destroyLoader(105);

		initialized = false;
		viewCreated = false;

		fragmentTitle = null;
		progressbar = null;
		list = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored while the darkener is shown or when event lock 2 cannot be obtained.
		// Each path after taking the lock frees it, including the early return.
		if (!hasDarkener()) {
			if (controller.getEventLock(2))
			{
				long time = System.currentTimeMillis();
				if (active) {
					logger.d("onItemClick");

					if (getParentTabController() == null) {
						controller.freeEventLock();
						return;
					}

					Data d = (Data) mAdapter.getItem(position);
					// Only TwoRowsData rows react. Their flag picks the object type, for example 3
					// gives a task.
					if (d instanceof TwoRowsData) {
						TwoRowsData trd = (TwoRowsData) d;
						int flag = trd.getFlag();
						selectedGGUID = trd.getGguid();

						Gguid gguid = new Gguid(trd.getGguid());
						mAdapter.setSelectedGGUID(selectedGGUID);

						// The left instance keeps the tapped entry highlighted. The right instance
						// opens a new layer and then clears the selection so nothing stays
						// highlighted.
						if (leftFragment) {
							replaceClickedItemOnNewLayer(gguid, flag);
						} else {
							openClickedItemOnNewLayer(gguid, flag);

							selectedGGUID = null;
							mAdapter.setSelectedGGUID(null);
						}
					}

				} else {
					logger.e("onItemClick - event not handled because the fragment is not active");
				}

				if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
					logger.d("onItemClick() UI: " + (System.currentTimeMillis() - time) + " ms");
				}

				controller.freeEventLock();
			}
		}
	}

	/**
	 * Builds a layer for the object type with details, cockpit (for actualDate) and dossier
	 * panels, then builds, creates and opens it. An unknown flag opens nothing.
	 */
	private void openClickedItemOnNewLayer(Gguid gguid, int flag) {
		TabController tabController = getParentTabController();

		ObjectType gwObjectType = getObjectTypeFor(flag);
		// Flag 1 marks a holiday entry, which the details panel receives separately from the
		// object type.
		boolean is_holiday = (flag == 1);

		LayerBuilder pannelCollector = null;

		if (gwObjectType != null) {
			pannelCollector = (LayerBuilder) LayerBuilder.aNewLayer(tabController, context).with(gwObjectType)
					.with(FragmentFactory.details(gguid, is_holiday));

				 pannelCollector = (LayerBuilder) pannelCollector.with(FragmentFactory.cockpit(gguid, actualDate))
					.with(FragmentFactory.dossier(gguid));

			pannelCollector.build().create().open();
		}
	}

	/**
	 * Switches the current layer to the tapped entry's type and reloads only the details and
	 * dossier panels, so the cockpit panel stays as it is.
	 */
	private void replaceClickedItemOnNewLayer(Gguid gguid, int flag) {
		ObjectType gwObjectType = getObjectTypeFor(flag);
		boolean is_holiday = (flag == 1);

		if (gwObjectType != null) {
			layerOf(this).set(gwObjectType)
					.reload(FragmentFactory.details(gguid, is_holiday))
						.reload(FragmentFactory.dossier(gguid));
		}

	}

	/**
	 * Maps the row flag 0 to 6 onto an object type. Any other flag gives null, which makes both
	 * callers do nothing.
	 */
	private ObjectType getObjectTypeFor(int flag){

		ObjectType gwObjectType = null;

		switch (flag) {
			case 0:
				gwObjectType = ObjectType.objectTypeAppointment ;
				break;
			case 1:
				gwObjectType = ObjectType.objectTypeHoliday;
				break;
			case 2:
				gwObjectType = ObjectType.objectTypeAddress;
				break;
			case 3:
				gwObjectType = ObjectType.objectTypeTask;
				break;
			case 4:
				gwObjectType = ObjectType.objectTypeJob;
				break;
			case 5:
				gwObjectType = ObjectType.objectTypeOpportunity;
				break;
			case 6:
				gwObjectType = ObjectType.objectTypePhonecall;
				break;
		}

		return gwObjectType;
	}

	/**
	 * Flags 0 and 1 both give an appointment layer, and only the holiday boolean differs. Unknown
	 * flags return the NullLayer.
	 */
	private Layer buildNewLayer(Gguid gguid, int flag) {
		Layer newLayer = new NullLayer();

		TabController tabController = getParentTabController();

		boolean is_holiday = (flag == 1);

		switch (flag) {
		case 0:
		case 1:
			logger.d("APPOINTMENT LAYER CREATE............");
			newLayer = new AppointmentCockpitLayer(tabController, context, new CockpitLayerParameter(
					actualDate.getTime(), gguid), is_holiday);
			break;
		case 2:
			logger.d("CONTACT LAYER CREATE............");
			newLayer = new ContactCockpitLayer(tabController, context, new CockpitLayerParameter(
					actualDate.getTime(), gguid));
			break;
		case 3:
			logger.d("TASK LAYER CREATE............");
			newLayer = new TaskCockpitLayer(tabController, context, new CockpitLayerParameter(
					actualDate.getTime(), gguid));
			break;
		case 4:
			logger.d("JOB LAYER CREATE............");
			newLayer = new JobCockpitLayer(tabController, context, new CockpitLayerParameter(
					actualDate.getTime(), gguid));
			break;
		case 5:
			logger.d("OPPORTUNITY LAYER CREATE............");
			newLayer = new OpportunityCockpitLayer(tabController, context, new CockpitLayerParameter(
					actualDate.getTime(), gguid));
			break;
		case 6:
			logger.d("PHONECALL LAYER CREATE............");
			newLayer = new PhonecallCockpitLayer(tabController, context, new CockpitLayerParameter(
					actualDate.getTime(), gguid));
			break;
		}

		return newLayer;
	}

	/**
	 * The window runs from actualDate, which is start of day, to endOfDay(actualDate). A row
	 * qualifies if it overlaps the window or has type 3 on any date. For a window from 1000 to
	 * 1999 ms, an entry from 500 to 1500 passes (1500 > 1000 and 500 <= 1999), while one from 2000
	 * to 2500 fails. Rows must also match the user's team filter and have CONTACT_START equal to 0
	 * or to the window start. Results are sorted by type, then by keyword for type 2 and by start
	 * date otherwise.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		long time = System.currentTimeMillis();
		logger.d("onCreateLoader page:" + page);

		/* temporary storage for start/end days */
		Calendar interval = new GregorianCalendar();

		interval.setTime(actualDate);
		long startDateMS = interval.getTimeInMillis();
		String startDateString = DateConverter.getStringFromCalendar(interval);
		logger.d("Start date string: " + startDateString + " ms:" + startDateMS);

		interval.setTime(DateConverter.endOfDay(actualDate));
		long endDateMS = interval.getTimeInMillis();
		String endDateString = DateConverter.getStringFromCalendar(interval);
		logger.d("End date string: " + endDateString + " ms:" + endDateMS);

		String team_filter = controller.getUserProfile().getGGUID();
		Uri uri = null;

		// Loader 10 reads the live URI and 105 the cache URI. Any other id leaves uri null.
		switch (id) {
		case 10:
			uri = entities.cockpit.getContentUri();
			break;
		case 105:
			uri = entities.cockpit.getContentUriCache();
			break;
		}

		CursorLoader cursorLoader = new CursorLoader(
				getActivity(),
				uri,
				SELECT_COLUMNS,
				"((" + Cockpit.END_DT.name + " > ?" + " AND " + Cockpit.START_DT.name + " <= ? ) OR "
						+ Cockpit.TYPE.name + " = 3" + ") AND " + Cockpit.TEAM_FILTER.name + " = ?"
						+ " AND (" + Cockpit.CONTACT_START.name + "=0 OR " + Cockpit.CONTACT_START.name + "="
						+ startDateMS + ")",
				new String[] { Long.valueOf(startDateMS).toString(), Long.valueOf(endDateMS).toString(), team_filter },
				Cockpit.TYPE.name + ", case when " + Cockpit.TYPE.name + " = 2 then " + Cockpit.KEYWORD.name
						+ " else " + Cockpit.START_DT.name + " end COLLATE LOCALIZED");

		if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
			logger.d("onCreateLoader() UI: " + (System.currentTimeMillis() - time) + " ms");
		}

		return cursorLoader;
	}

	public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
		logger.d("onLoadFinished() page:" + page);
		// handleLoadFinished belongs to the base class.
		handleLoadFinished(loader, cursor);
	}

	@Override
	protected void processCursor(final int loaderID, final Cursor cursor) {
		// A null cursor or one that checkError flags shows the connection error and removes the
		// darkener instead of updating the list.
		if (cursor != null && !checkError(cursor)) {
			actualizeData(loaderID, cursor);
		} else {
			logger.e("onLoadFinished() - cursor is null or error occured!");

			setConnectionError(true);
			setLoaderWithDarkenerOn(false);
		}
	}

	private void actualizeData(final int loaderID, final Cursor cursor) {
		if (cursor == null) {
			logger.e("onLoadFinished() - cursor is null!");

			setConnectionError(true);
			setLoaderWithDarkenerOn(false);
		} else {
			setConnectionError(false);
			setLoaderWithDarkenerOn(false);

			logger.d("processCursor - page:" + page + " loader Id:" + loaderID + " cursor row count:"
					+ cursor.getCount());

			// A zero-row result shows the no-data message, and any other result hides it.
			setNoDataFound(cursor.getCount() == 0);

			logCursorData(cursor);
			mAdapter.setData(cursor);

			// A scroll is only posted when the selected GGUID is found (position >= 0). Posting
			// lets the list lay out first so that getHeight is known, and the entry is then placed
			// half the list height from the top.
			if (selectedGGUID != null) {
				final int position = mAdapter.getPositionForGguid(selectedGGUID);

				if (position >= 0) {
					list.post(new Runnable() {
						@Override
						public void run() {
							if (list!=null){
								list.setSelectionFromTop(position, list.getHeight() / 2);
							}
						}
					});
				}
			}
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		logger.d("onLoaderReset");
		// Drops the adapter's cursor so the one being reset is no longer read.
		mAdapter.setData(null);
	}

	/**
	 * Must run before any loader is created, since onCreateLoader reads actualDate. fragmentTitle
	 * must already be injected, so it is only safe after the view exists.
	 */
	public void setDate(Date date) {

		actualDate = date;

		fragmentTitle.setText(XRMDateFormatter.getDate("EEEE', 'd. MMMM yyyy", date));

		logger.d("set date: " + DateFormat.getDateInstance().format(date));
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);

		if (mAdapter != null) {
		}
	}

	@Override
	public void refresh() {
		// If loader 10 exists it is forced to reload. After loader 105 was used it does not exist,
		// so loader 10 is started or restarted and the list switches to the live URI.
		setLoaderWithDarkenerOn(true);

		Loader loaderCockpit = getLoaderManager().getLoader(10);

		if (loaderCockpit != null) {
			loaderCockpit.forceLoad();
		} else {
			if (!initialized) {
				getLoaderManager().initLoader(10, null, this);
			} else {
				getLoaderManager().restartLoader(10, null, this);
			}
		}
	}

	@Override
	protected String getLoaderText() {
		return getString(R.string.loading_with_param_singular, getFragmentTitle());
	}

	@Override
	protected NewEntityLayer getNewEntityLayer(TabController tabController, LinkItem linkTo){
		// This fragment offers no new-entity layer, and any call fails with Defect.
		throw new Defect();
	}

	public void onSaveForRebuild(Bundle saveDataForRebuild) {
		super.onSaveForRebuild(saveDataForRebuild);
		// Uses the "selectedGguid" key, which is separate from the "selected_gguid" key used for
		// arguments and saved state.
		saveDataForRebuild.putString("selectedGguid", selectedGGUID);
	}

	@Override
	public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
		super.onRestoreAtRebuild(saveDataForRebuild);
		// The value is also copied into the arguments because onCreate reads arguments last, so a
		// later recreation picks up the restored selection.
		if (saveDataForRebuild.containsKey("selectedGguid")) {
			selectedGGUID = saveDataForRebuild.getString("selectedGguid");

			Bundle args = getArguments();
			args.putString("selected_gguid", selectedGGUID);
			setArguments(args);
		}
	}

	@Override
	protected void setNoDataFound(boolean on){
		checkMessageViews();

		if (on){
			// Compares the display name of the default language, which depends on the current
			// locale. Only the exact names "magyar" and "english" get the language-specific text,
			// and every other language gets the generic one.
			String lang = Locale.getDefault().getDisplayLanguage().toLowerCase();
			if (lang.equals("magyar") || lang.equals("english")){
				messageTextView.setText(R.string.no_data_found_language_specific);
			}
			else{
				messageTextView.setText(R.string.no_data_found);
			}

			messageView.setVisibility(View.VISIBLE);
		}
		else{
			messageView.setVisibility(View.GONE);
		}
	}
}
