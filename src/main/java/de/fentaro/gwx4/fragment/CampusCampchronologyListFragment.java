/*
 * Lists campus chronology entries page by page, with two loaders: 108 reads the cache and 18
 * fetches a page from the server. The adapter calls requestPageLoad when it needs a further page;
 * that call restarts loader 18 and sets newPageRequested, so processCursor marks the adapter
 * loaded and keeps the scroll position. Tapping an entry in a left fragment shows its details in
 * the middle panel. Elsewhere it opens a new chronology layer for that entry at the current page.
 * onItemClick holds the controller's event lock and frees it on each path that took it.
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
import de.fentaro.gwx4.adapter.category.CampusCampchronologyCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.fragment.details.CampusCampchronologyDetailsFragment;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.layer.other.CampusCampchronologyLayer;
import de.fentaro.gwx4.layer.other.CampusPagedListLayerParameter;
import de.fentaro.gwx4.provider.entity.details.CampusCampchronology;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;

public class CampusCampchronologyListFragment extends FragmentBase implements AdapterView.OnItemClickListener,
		LazyLoaderListener {

	private static FileLogger.Logger logger = FileLogger.getLogger(CampusCampchronologyListFragment.class
			.getSimpleName());

	private ListView list;

	private CampusCampchronologyCursorAdapter adapter;

	private boolean leftFragment;

	private String selectedGGUID;

	/**
	 * The page passed to the server loader and to a new chronology layer; it is updated by
	 * requestPageLoad.
	 */
	private int visiblePage = 1;

	/**
	 * Reset in onCreate, so the first loader starts once per fragment instance and not again when
	 * only the view is rebuilt.
	 */
	private boolean initialized;

	private boolean newPageRequested;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initialized = false;

		Bundle bundle = null;
		// Saved state takes priority over arguments. A missing visible_page reads as 0.
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
			logger.d("Recovering saved instance state");
		} else {
			logger.d("Processing arguments");
			bundle = getArguments();
		}

		if (bundle != null) {
			leftFragment = bundle.getBoolean("left_fragment", false);
			selectedGGUID = bundle.getString("selected_gguid");
			visiblePage = bundle.getInt("visible_page");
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

		View v = inflater.inflate(leftFragment ? R.layout.layout_list_narrow : R.layout.layout_list_wide,
				container, false);

		removeDarkenerFrom(v);

		if (isPhone) {
			setupPhoneNavigationBar();
			v.findViewById(R.id.header).setVisibility(View.GONE);
		} else {
			// set title
			TextView tv = (TextView) v.findViewById(R.id.textFragmentName);
			tv.setText(getFragmentTitle());
		}

		list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(this);

		// The adapter starts without a cursor; rows arrive through swapCursor in processCursor.
		adapter = new CampusCampchronologyCursorAdapter(null, getActivity(), null);
		adapter.setLazyLoaderListener(this);
		adapter.setSelectedGGUID(selectedGGUID);
		list.setAdapter(adapter);
		list.setVisibility(View.VISIBLE);

		if (!initialized) {
			// Left fragments and fragments rebuilt from a layer read the cache; otherwise a server
			// page is fetched behind the darkener.
			if (leftFragment || recreatedFromLayer)
				getLoaderManager().initLoader(108, null, this);
			else {
				getLoaderManager().initLoader(18, null, this);
				setLoaderWithDarkenerOn(true);
			}
			initialized = true;
		}

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

		return view;
	}

	public static CampusCampchronologyListFragment newInstance(boolean leftFragment, String selectedGGUID,
			int visiblePageNumber) {

		CampusCampchronologyListFragment newFragment = new CampusCampchronologyListFragment();
		Bundle args = new Bundle();
		args.putBoolean("left_fragment", leftFragment);
		if (selectedGGUID != null)
			args.putString("selected_gguid", selectedGGUID);
		// left_fragment is written twice with the same value.
		args.putBoolean("left_fragment", leftFragment);
		args.putInt("visible_page", visiblePageNumber);
		newFragment.setArguments(args);
		newFragment.setActive(true);
		return newFragment;
	}

	@Override
	protected NewEntityLayer getNewEntityLayer(TabController tabController, LinkItem linkTo) {
		throw new Defect();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// disables click listener when lock object is not free
		if (hasDarkener() || !controller.getEventLock(2))
			return;

		if (active) {
			logger.d("onItemClick");

			TabController tc = getParentTabController();
			// The lock was taken above, so it must be freed before this early return.
			if (tc == null) {
				controller.freeEventLock();
				return;
			}

			controller.hideKeyboard();

			// The row's view holder supplies the entry's gguid and name.
			BaseListViewHolder holder = (BaseListViewHolder) view.getTag();
			selectedGGUID = holder.gguid.idAsText();
			adapter.setSelectedGGUID(selectedGGUID);

			if (leftFragment) {
				getLayer().setLayerName(holder.name); // set layer name

				Layer layer = tc.getTopLayer();
				FragmentBase detailsFragment = CampusCampchronologyDetailsFragment
						.newInstance(selectedGGUID);
				// The tag combines the tab controller's hash and the current layer position, so
				// details fragments on different layers get distinct tags.
				detailsFragment.setFragmentTagFromId("_tcHash" + tc.hashCode() + "_layer"
						+ tc.getCurrentLayerPosition());
				layer.setMiddlePanel(detailsFragment);
				layer.replace(false, true, false);
			} else {
				// open the selected entry in a new chronology layer
				CampusCampchronologyLayer chronoLayer = new CampusCampchronologyLayer(tc, context,
						new CampusPagedListLayerParameter(new Gguid(selectedGGUID), visiblePage));
				chronoLayer.create().open();
				// The selection is cleared after opening, so no row stays highlighted in this
				// list.
				selectedGGUID = null;
				adapter.setSelectedGGUID(null);
			}

		} else {
			logger.e("onItemClick - event not handled because the fragment is not active");
		}

		controller.freeEventLock();
	}

	// region onCreateLoader / onLoadFinished

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		CursorLoader cursorLoader = null;
		switch (id) {
		// Selection arguments hold the marker and the page; e.g. page 3 gives {"_campus", "3"}.
		// There is no selection string, and the rows use the server sort order.
		case 18:
			cursorLoader = new CursorLoader(getActivity(), entities.campusCampchronology.getContentUri(),
					null, null, new String[] { "_campus", visiblePage + "" },
					CampusCampchronology.SERVER_SORT_ORDER.name);
			break;
		case 108: // from caches
			cursorLoader = new CursorLoader(getActivity(),
					entities.campusCampchronology.getContentUriCache(), null, null,
					new String[] { "_campus" }, CampusCampchronology.SERVER_SORT_ORDER.name);
			break;
		// For an unknown id null is returned.
		default:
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
		if (cursor != null && !checkError(cursor)) {
			setConnectionError(false);
			setLoaderWithDarkenerOn(false);
			boolean scrollTo = true;
			int count = cursor.getCount();

			logger.d("onLoadFinished Id:" + loaderID + " cursor row count:" + count);

			// Only a server load that answers a page request marks the adapter loaded from the row
			// count and skips the scroll reset. The no-data state is updated on each server load
			// until the adapter is loaded.
			if (loaderID == 18 && !adapter.isLoaded()) {
				// if a new page was requested, then don't reset position
				if (newPageRequested) {
					scrollTo = false;
					adapter.checkAndSetIfLoaded(count);
					newPageRequested = false;
				}
				setNoDataFound(count == 0 ? true : false);
			}

			// Cache loads always pass their row count to the adapter until it reports loaded.
			if (loaderID == 108 && !adapter.isLoaded()) {
				adapter.checkAndSetIfLoaded(count);
			}

			logCursorData(cursor);
			adapter.swapCursor(cursor);

			if (scrollTo)
				list.post(new Runnable() {
					@Override
					public void run() {
						if (list != null)
							list.setSelectionFromTop(adapter.getSelectedPosition(), list.getHeight() / 2);
					}
				});
		} else {
			logger.e("onLoadFinished() - cursor is null or error occured!");
			setConnectionError(true);
			setLoaderWithDarkenerOn(false);
		}
	}

	// endregion onCreateLoader / onLoadFinished

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		logger.d("onLoaderReset");
		// Drops the adapter's reference to the old cursor once the loader resets it.
		adapter.swapCursor(null);
	}

	// region LazyLoaderListener implementation

	@Override
	public boolean requestPageLoad(LazyLoaderCursorAdapter src, int page) {
		logger.d("Loading page " + page + " ...");

		// The flag is set before the restart so the next processCursor run sees that this load is
		// a further page.
		newPageRequested = true;
		visiblePage = page;
		getLoaderManager().restartLoader(18, null, this);
		setLoaderOn(true);

		return true;
	}

	// endregion LazyLoaderListener implementation

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		logger.d("onDestroyView() - " + getFragmentTag());
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_course;
	}
}
