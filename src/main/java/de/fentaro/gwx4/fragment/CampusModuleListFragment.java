/*
 * Shows the campus module list, loads it page by page and opens a module when a row is tapped.
 * onCreate takes the side flag, selected GGUID and visible page from the arguments or saved state,
 * and onSaveInstanceState stores them again. onCreateView uses these values to choose between the
 * live loader 18 and the cache loader 108. When the adapter asks for another page, requestPageLoad
 * restarts loader 18, and processCursor then swaps the resulting cursor into the adapter.
 */
package de.fentaro.gwx4.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.adapter.LazyLoaderCursorAdapter;
import de.fentaro.gwx4.adapter.LazyLoaderListener;
import de.fentaro.gwx4.adapter.category.CampusModuleCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.fragment.details.CampusModuleDetailsFragment;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.layer.other.CampusModuleLayer;
import de.fentaro.gwx4.layer.other.CampusPagedListLayerParameter;
import de.fentaro.gwx4.provider.entity.details.CampusCampchronology;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;

public class CampusModuleListFragment extends FragmentBase implements AdapterView.OnItemClickListener, LazyLoaderListener {

	private static FileLogger.Logger logger = FileLogger.getLogger(CampusModuleListFragment.class.getSimpleName());

	private ListView list;
	private CampusModuleCursorAdapter adapter;

	/**
	 * Set by requestPageLoad and cleared in processCursor. Only a page load the adapter asked for
	 * lets a loader 18 result reach the adapter's loaded check.
	 */
	private boolean newPageRequested;

	/**
	 * Guards the loader start in onCreateView so that it runs once per object rather than on every
	 * view rebuild.
	 */
	private boolean initialized;

	/**
	 * Page sent with the query of loader 18. It starts at 1.
	 */
	private int visiblePage = 1;

	/**
	 * Text form of the tapped row's GGUID, which is also passed to the adapter. It is cleared
	 * again after a tap on the right side.
	 */
	private String selectedGGUID;

	private boolean leftFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initialized = false; // set the initialized flag to false, because here
								// we have a new object

		Bundle bundle = null;
		if (savedInstanceState != null) {
			logger.d("Recovering saved instance state");
			bundle = savedInstanceState;
		}
		// Arguments are read after saved state and replace it when both exist. Saved values
		// therefore count only for a fragment without arguments.
		if (getArguments() != null) {
			logger.d("Processing arguments");
			bundle = getArguments();
		}
		if (bundle != null) {
			leftFragment = bundle.getBoolean("left_fragment", false);
			selectedGGUID = bundle.getString("selected_gguid");
			// A missing key keeps the field default of 1.
			// newInstance(boolean) stores no page, so it starts at page 1.
			visiblePage = bundle.getInt("visible_page", visiblePage);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("left_fragment", leftFragment);
		outState.putString("selected_gguid", selectedGGUID);
		outState.putInt("visible_page", visiblePage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		logger.d("onCreateView");

		if (savedInstanceState != null) {
			logger.d("Saved instance state is not null");
		}

		// The inner list layout is inflated separately from the base view and added to the base
		// view's fragmentContent container just before returning.
		View v = inflater.inflate(leftFragment ? R.layout.layout_list_narrow : R.layout.layout_list_wide, container, false);
		removeDarkenerFrom(v);

		// set fragment name
		if (isPhone) {
			v.findViewById(R.id.header).setVisibility(View.GONE);
			setupPhoneNavigationBar();
		} else {
			TextView tv = (TextView) v.findViewById(R.id.textFragmentName);
			tv.setText(getFragmentTitle());
		}

		// init list
		list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(this);

		adapter = new CampusModuleCursorAdapter(null, getActivity(), null);
		adapter.setLazyLoaderListener(this);
		adapter.setSelectedGGUID(selectedGGUID);
		list.setAdapter(adapter);
		list.setVisibility(View.VISIBLE);

		// A right-side fragment that was not recreated from a layer fetches live data with the
		// darkener on. Left-side or recreated fragments start from cache loader 108.
		if (!initialized) {
			if (!leftFragment && !recreatedFromLayer) {
				// for right fragment's initialization, load data
				// already here
				getLoaderManager().initLoader(18, null, this);
				setLoaderWithDarkenerOn(true);
			} else {
				// Initialize the loader from the cache
				getLoaderManager().initLoader(108, null, this);
			}

			initialized = true;
		}

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
		return view;
	}

	/**
	 * With no page or GGUID argument, the fragment starts on page 1 with no selection.
	 */
	static public CampusModuleListFragment newInstance(boolean leftFragment) {
		CampusModuleListFragment newFragment = new CampusModuleListFragment();

		Bundle args = new Bundle();
		args.putBoolean("left_fragment", leftFragment);

		newFragment.setArguments(args);
		newFragment.setActive(true);
		return newFragment;
	}

	static public CampusModuleListFragment newInstance(boolean leftFragment, String selectedGGUID, int visiblePage) {
		CampusModuleListFragment newFragment = new CampusModuleListFragment();

		Bundle args = new Bundle();
		if (selectedGGUID != null)
			args.putString("selected_gguid", selectedGGUID);
		args.putBoolean("left_fragment", leftFragment);
		args.putInt("visible_page", visiblePage);

		newFragment.setArguments(args);
		newFragment.setActive(true);
		return newFragment;
	}

	@Override
	protected NewEntityLayer getNewEntityLayer(final TabController tc, LinkItem parent) {
		// This list offers no new-entity layer, and asking for one throws Defect.
		throw new Defect();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {

		// A darkened screen or a failed getEventLock(2) call drops the tap. Once the lock is
		// taken, every later return frees it again.
		if (hasDarkener() || !controller.getEventLock(2))
			return;

		if (!active) {
			logger.e("onItemClick - event not handled because the fragment is not active");
			controller.freeEventLock();
			return;
		}
		logger.d("onItemClick");
		TabController tc = getParentTabController();
		if (tc == null) {
			controller.freeEventLock();
			return;
		}

		controller.hideKeyboard();
		// The row view's tag is cast to BaseListViewHolder to read the row's GGUID and name.
		BaseListViewHolder holder = (BaseListViewHolder) view.getTag();
		
		selectedGGUID = holder.gguid.idAsText();
		adapter.setSelectedGGUID(selectedGGUID);
		
		if (leftFragment) {
			getLayer().setLayerName(holder.name);

			Layer layer = tc.getTopLayer();
			FragmentBase detailsFragment = CampusModuleDetailsFragment.newInstance(new Gguid(selectedGGUID), false);
			// The tag joins the tab controller's hash with its current layer position, so hash 42
			// at position 1 gives "_tcHash42_layer1".
			detailsFragment.setFragmentTagFromId("_tcHash" + tc.hashCode() + "_layer" + tc.getCurrentLayerPosition());
			layer.setMiddlePanel(detailsFragment);
			layer.replace(false, true, false);

		} else {
			// The right side opens a new module layer for the selected module and the current
			// page. It then clears the selection in both the adapter and this fragment.
			new CampusModuleLayer(tc, context, new CampusPagedListLayerParameter(new Gguid(selectedGGUID), visiblePage)).create().open();
			adapter.setSelectedGGUID(null);
			selectedGGUID = null;
		}

		controller.freeEventLock();
	}

	@Override
	public String getFragmentTitle() {
		return !isDetached() ? getString(R.string.module) : null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		switch (id) {
		case 18:
			// Live query whose selection args are the root marker and the page as text, for
			// example {"_campus", "2"}. The cache query drops the page. Both sort by
			// CampusCampchronology's server sort order column.
			cursorLoader = new CursorLoader(getActivity(), entities.campusModule.getContentUri(), null, null, new String[] { "_campus",
					"" + visiblePage }, CampusCampchronology.SERVER_SORT_ORDER.name);
			break;
		case 108:
			cursorLoader = new CursorLoader(getActivity(), entities.campusModule.getContentUriCache(), null, null, new String[] { "_campus" },
					CampusCampchronology.SERVER_SORT_ORDER.name);
			break;
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		handleLoadFinished(loader, cursor);
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {

		// A null cursor or an error result marks a connection error and returns before swapCursor,
		// so the adapter keeps its previous rows.
		if (cursor == null || checkError(cursor)) {
			logger.e("onLoadFinished() - cursor is null or error occured!");

			setConnectionError(true);
			setLoaderWithDarkenerOn(false);

			return;
		}
		setConnectionError(false);
		setLoaderWithDarkenerOn(false);

		int count = cursor.getCount();
		logger.d("onLoadFinished Id:" + loaderID + " cursor row count:" + count);
		// For live loads, the no-data state is updated only while the adapter is not yet loaded.
		// An empty result then shows the no-data state.
		if (loaderID == 18) {
			if (!adapter.isLoaded()) {
				if (newPageRequested) {
					adapter.checkAndSetIfLoaded(count);
					newPageRequested = false;
				}
				setNoDataFound(count == 0);
			}
		}
		// Cache results always go through the loaded check, since no page request precedes them.
		if (loaderID == 108) {
			if (!adapter.isLoaded()) {
				adapter.checkAndSetIfLoaded(count);
			}
		}

		logCursorData(cursor);
		// swapCursor, unlike changeCursor, does not close the old cursor. The loader owns the
		// cursors it delivers.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		logger.d("onLoaderReset");
		// Drops the adapter's cursor so the adapter no longer reads one the loader is releasing.
		adapter.swapCursor(null);
	}

	@Override
	public boolean requestPageLoad(LazyLoaderCursorAdapter src, int page) {
		logger.d("Loading page " + page + " ...");
		newPageRequested = true;
		// The page is stored before the restart because onCreateLoader reads visiblePage when it
		// builds the query.
		visiblePage = page;
		getLoaderManager().restartLoader(18, null, this);
		setLoaderOn(true);

		return true;
	}

	@Override
	public void refresh() {
		// Reloads the current visiblePage from the live source and keeps the darkener on until
		// processCursor turns it off.
		getLoaderManager().restartLoader(18, null, this);
		adapter.notifyDataSetChanged();
		setLoaderWithDarkenerOn(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		logger.d("onDestroyView() - " + getFragmentTag());
		
		// Only the list reference is dropped here. The adapter field is replaced on the next
		// onCreateView.
		list = null;
	}
	
	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_studies;
	}
}
