/*
 * Runs a search against a content provider and shows the results in a list that loads more pages
 * as it scrolls; subclasses supply the details entity, the adapter, the details fragment and the
 * search layer. initFragment packs settings into the arguments, and onCreate reads them back.
 * onCreateView builds the list and, if the search expression is not empty, starts loader 110
 * (cache URI) or loader 20 (search URI with a page number). processCursor swaps each result into
 * the adapter and tracks paging and the scroll target. requestPageLoad restarts loader 20 for the
 * next page. An item click opens or replaces a search layer for that item.
 */
package de.fentaro.gwx4.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.adapter.LazyLoaderCursorAdapter;
import de.fentaro.gwx4.adapter.LazyLoaderListener;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.fragment.details.BaseDetailsFragment;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.layer.SearchLayer;
import de.fentaro.gwx4.layer.SearchLayerParameter;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;
import de.fentaro.gwx4.util.Utility;

public abstract class CampusSearchFragment extends FragmentBase implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, LazyLoaderListener {

	static private FileLogger.Logger logger = FileLogger.getLogger(CampusSearchFragment.class.getSimpleName());	
	
	/**
	 * Round-trips through the arguments and the saved state under "initialPageIndex".
	 */
	protected int initialPageIndex;
	
	private CategoryCursorAdapter searchAdapter;
	
	private ListView list;
	public InputMethodManager inputMethodManager;
		
	/**
	 * Its getSearchForDetails() supplies the search entity whose content URIs both loaders query.
	 */
	protected abstract BaseDetailsEntity getDetailsEntity();
	
	private BaseSearchEntity getSearchEntity()
	{
		return getDetailsEntity().getSearchForDetails();
	}
	
	protected abstract CategoryCursorAdapter instantiateSearchAdapter();
	/**
	 * Returns null by default; subclasses may override it.
	 */
	protected CategoryCursorAdapter instantiateCategoryAdapter(String selectedGGUID) {return null;}
	
	protected abstract BaseDetailsFragment instantiateDetailsFragment(GguidOrAll gguidOrRoot, BaseListViewHolder holder);
	protected abstract SearchLayer getSearchLayer(TabController tc, SearchLayerParameter param);
	
	protected int getDetailsLayerId() {return 0;}
	
	@Override
	public void refresh(){
		searchAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Stores settings in the arguments so that onCreate can read them back. A null search
	 * expression is stored as "", which keeps the equals("") checks in onCreateView away from a
	 * null value.
	 */
	protected void initFragment(boolean leftFragment, String containerListViewClass, String searchExp,
			int visiblePage, int selectedPosition, int initialPageIndex)
	{
		Bundle args = new Bundle();
		
		if (containerListViewClass != null) args.putString("viewname", containerListViewClass);
		
		if (searchExp != null) {
			args.putString("search_expression", searchExp);
		}
		else {
			args.putString("search_expression", "");
		}
		args.putInt("initialPageIndex",initialPageIndex);
		// selectedGGUID is only stored when the field is already set; otherwise onCreate reads
		// null for this key.
		if (this.selectedGGUID != null) args.putString("selected_gguid", selectedGGUID);
		args.putBoolean("left_fragment", leftFragment);
		args.putInt("visible_page", visiblePage);
		args.putInt("selected_position", selectedPosition);
		setArguments(args);
		
		// onItemClick ignores clicks unless the fragment is active.
		setActive(true);
	}
	
	// GGUID of the selected item; if null, no selection shall take place
	private String selectedGGUID;
	// true if: 
	//		in phone mode:	the list is shown
	//		in tab mode:	the list is shown on the left
	private boolean leftFragment;
	
	/**
	 * This is the 1-based page number sent as the third selection argument of loader 20, and
	 * requestPageLoad changes it.
	 */
	private int visiblePage = 1;
	
	/**
	 * requestPageLoad sets this flag and processCursor clears it after the next loader-20 result,
	 * so that only paging results skip the scroll reset.
	 */
	private boolean newPageRequested;
	
	/**
	 * Reset in every onCreate, so loaders start only on the first onCreateView after creation and
	 * not when the view is rebuilt on the same instance.
	 */
	private boolean initialized;
	
	/**
	 * A value of -1 means no scroll is applied after a load.
	 */
	public int selectedPosition = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initialized = false;
		//set inputManager
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// if a previous state has been restored
		if (savedInstanceState != null) {
			logger.d("Recovering saved instance state");
			
			// These keys match the ones written in onSaveInstanceState.
			leftFragment = savedInstanceState.getBoolean("left_fragment",false);
			selectedGGUID = savedInstanceState.getString("selected_gguid");
			searchExp = savedInstanceState.getString("search_expression");
			visiblePage = savedInstanceState.getInt("visible_page");
			selectedPosition = savedInstanceState.getInt("selected_position");
			initialPageIndex =savedInstanceState.getInt("initialPageIndex");
		}
		
		// if the arguments are not empty
		if (getArguments() != null) {
			logger.d("Processing arguments");

			leftFragment = getArguments().getBoolean("left_fragment",false);
			selectedGGUID = getArguments().getString("selected_gguid");
			searchExp = getArguments().getString("search_expression");
			visiblePage =getArguments().getInt("visible_page");
			selectedPosition = getArguments().getInt("selected_position");
			initialPageIndex =getArguments().getInt("initialPageIndex");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// store attributes in bundle
		outState.putBoolean("left_fragment", leftFragment);
		outState.putString("selected_gguid", selectedGGUID);
		outState.putString("search_expression",searchExp);
		outState.putInt("visible_page",visiblePage);
		outState.putInt("selected_position", selectedPosition);
		outState.putInt("initialPageIndex" , initialPageIndex);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		logger.d("onCreateView");
		
		if (savedInstanceState != null) {
			logger.d("Saved instance state is not null");
		}

        View view;
        // The narrow layout is for the left list in tab mode or the phone list; otherwise the wide
        // layout is used.
        if (leftFragment) {
    		view = inflater.inflate(R.layout.layout_list_narrow, container, false);
        } else {
        	view = inflater.inflate(R.layout.layout_list_wide, container, false);
        }
		removeDarkenerFrom(view);
		
		// hide header
        view.findViewById(R.id.header).setVisibility(View.GONE);
		
		// initialize list view
		list = (ListView) view.findViewById(R.id.list);
		list.setOnItemClickListener(this);
		
		// A new adapter is made for each view, and this fragment is registered as its lazy-loading
		// listener so that scrolling reaches requestPageLoad.
		this.searchAdapter = instantiateSearchAdapter();
		this.searchAdapter.setLazyLoaderListener(this);
		
		this.searchAdapter.setSelectedGGUID(selectedGGUID);
		list.setAdapter(searchAdapter);
		list.setVisibility(View.VISIBLE);
		
		// The left list, or a fragment rebuilt from a layer, reads cached results (110). Otherwise
		// loader 20 queries the search, and only this case turns on the darkened loading overlay.
		if (!initialized) {
			if (!searchExp.equals(""))
			{	
				if(leftFragment || recreatedFromLayer) getLoaderManager().initLoader(110, null, this);
				else{
					getLoaderManager().initLoader(20, null, this);
					setLoaderWithDarkenerOn(true);
				}
			}
			initialized = true;
		}
		setNoDataFound(false);
		
		this.view = view;

		
		return view;
	}
	
	/**
	 * Resets the adapter's loaded state and pages so that the next loader-20 result counts as
	 * fresh, and sets position 0 so the list scrolls to the top. An empty expression resets the
	 * state but loads nothing.
	 */
	public void doSearch(String searchExp)
	{
		setNoDataFound(false);
		searchAdapter.setLoaded(false);
		searchAdapter.unsetLoadedPages();
		
		this.searchExp = searchExp;
		this.selectedPosition = 0;
		
		if (!this.searchExp.equals("")) {
			getLoaderManager().restartLoader(20, null, this);
			setLoaderWithDarkenerOn(true);
		}
	}
	
	/**
	 * Unlike doSearch, this restarts loader 20 without resetting the adapter's paging state or
	 * showing the overlay.
	 */
	public void updateSearchExp(String newSearchExp)
	{
		setNoDataFound(false);
		logger.d("updateSearchExp "+newSearchExp);
		if (newSearchExp != null && !newSearchExp.equals("")) {
			
			this.searchExp = newSearchExp;
			getLoaderManager().restartLoader(20, null, this);
		
		} else {
			searchExp = "";
		}
	}

	/**
	 * Only clears the expression; the list keeps its cursor until the next load.
	 */
	public void clearSearch()
	{
		setNoDataFound(false);
		searchExp = "";
	}
	
/** 
 * Loader / SearchEngine
 */	
		
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// For loader 20 with expression "abc" on page 2, the URI gets the sanitised "abc" appended
		// and the selection arguments are {"abc","_gs","2"}. Loader 110 uses the cache URI and
		// only the expression. Any other id returns null.
		CursorLoader cursorLoader = null;
		
		switch(id) {
		case 20:
			cursorLoader = new CursorLoader(
					getActivity(),
					Uri.withAppendedPath(getSearchEntity().getContentUri(), searchSafeString(searchExp)),
					null, /* projection*/
					BaseSearchEntity.SEARCHEXPRESSION.name+" = ?", /* selection */
					new String[] {this.searchExp,"_gs",""+visiblePage},  /* selectionArgs */
					getListOrder());
			break;
		case 110:
			cursorLoader = new CursorLoader(
					getActivity(),
					Uri.withAppendedPath(getSearchEntity().getContentUriCache(), searchSafeString(searchExp)),
					null, /* projection*/
					BaseSearchEntity.SEARCHEXPRESSION.name+" = ?", /* selection */
					new String[] {this.searchExp},  /* selectionArgs */
					getListOrder());
		}
		
		return cursorLoader;
	}
	
	/**
	 * Null leaves the order to the provider; subclasses may override it.
	 */
	protected String getListOrder()
	{
		return null;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {	
		handleLoadFinished(loader, cursor);
	}

	
	@Override
	protected void processCursor(int loaderID, Cursor cursor)
	{
		// A null cursor, or one that checkError flags, sets the connection-error state instead.
		if (cursor != null && !checkError(cursor)) {
			// update information about no connection
			setConnectionError(false);
			setLoaderWithDarkenerOn(false);
			boolean scrollTo = true;
			
			int cursorRowCount = cursor.getCount();
			logger.d("onLoadFinished Id:"+loaderID+" cursor row count:"+cursorRowCount); 	
			// Only search results (loader 20) are checked, and only while the adapter is not yet
			// fully loaded.
			if(loaderID == 20 && !searchAdapter.isLoaded()){
				// if a new page has been requested ...
				if (newPageRequested == true) {
					// Results from paging skip the scroll after the swap, so the list keeps its
					// place.
					scrollTo = false;
					searchAdapter.checkAndSetIfLoaded(cursorRowCount);
					newPageRequested = false;
				}
				// only show empty text if we have a search string 
				setNoDataFound(Utility.isNotEmpty(searchExp) && cursorRowCount == 0);
			}
			
			// Cached results check for completeness on every load until the adapter is marked
			// loaded.
			if(loaderID == 110 && !searchAdapter.isLoaded()) {
				searchAdapter.checkAndSetIfLoaded(cursorRowCount);
			}
			// log cursor content
			logCursorData(cursor);
							
			searchAdapter.swapCursor(cursor);
			if (selectedPosition != -1 && scrollTo)
			{
				// The selection is posted so it applies after the list has taken the new cursor.
				// The null check covers a view destroyed in the meantime, since onDestroyView sets
				// list to null.
				list.post(new Runnable() {
					@Override
					public void run() {
						if (list != null)
							list.setSelectionFromTop(selectedPosition, 0);
					}
				});
			}
		
		} else {
			logger.e("onLoadFinished() - cursor is null or error occured!");
			setConnectionError(true);
			setLoaderWithDarkenerOn(false);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		logger.d("onLoaderReset");
		
		searchAdapter.swapCursor(null);
	}
	
/** 
 * ListView
 */	

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The event lock taken here is freed on every path: when there is no tab controller, when
		// the fragment is inactive, and after normal handling.
		if (controller.getEventLock(2))
		{
			// only process if fragment is active
			if (active) {
				logger.d("onItemClick");
				
				TabController tc = getParentTabController();
				if (tc == null) {
					controller.freeEventLock();
					return;
				}

				controller.hideKeyboard();
				
				// get gguid from view tag which is linked to the id of the item
				BaseListViewHolder holder = (BaseListViewHolder) view.getTag();
				
				selectedGGUID = holder.gguid.idAsText();
				selectedPosition = position;
				
				// Phone mode, or the wide list, opens a new layer. The left list in tab mode
				// replaces the top layer instead.
				if ( isPhone || !leftFragment) {
					openSearchLayer(tc, holder.name);
				} else {
					replaceSearchLayer(tc, holder.name);
				}
				
				// The selection is cleared once the layer is handled, so the adapter highlights no
				// row.
				selectedGGUID = null;
				searchAdapter.setSelectedGGUID(selectedGGUID);
			} else {
				logger.e("onItemClick - event not handled because the fragment is not active");
			}
			controller.freeEventLock();
		}
	}
	
	protected void openSearchLayer(TabController tc, String name)
	{
		// selectedGGUID must be set before this call, as onItemClick does; the layer receives the
		// current search expression.
		SearchLayer layer = getSearchLayer(tc, new SearchLayerParameter(new Gguid(selectedGGUID), null,searchExp, -1));
		layer.create().open();
	}
	
	protected void replaceSearchLayer(TabController tc, String name)
	{
		SearchLayer layer = getSearchLayer(tc, new SearchLayerParameter(new Gguid(selectedGGUID),null,searchExp, -1));
		layer.replaceTopLayer();
	}

	
	/** 
	 * LazyLoaderListener
	 */		
	@Override
	public boolean requestPageLoad(LazyLoaderCursorAdapter src, int pageNumber) {
		logger.d("Loading page "+pageNumber+" ...");
		
		newPageRequested = true;
		selectedPosition = pageNumber > 1 ? list.getFirstVisiblePosition() : -1;
		visiblePage =  pageNumber;
		// reload the list with the requested page
		getLoaderManager().restartLoader(20, null, this);
		// Paging shows the plain loader, not the darkened overlay used for a fresh search.
		setLoaderOn(true);
		return true;
	}
	
	@Override
	public Command createNavigationBarRightCommand() {
		return super.createNavigationBarRightCommand();
	}
	
	@Override
	public Drawable getRightButtonDrawable() {
		return null;
	}
	
	@Override
	protected String getLoaderText() {
		return getString(R.string.loading_with_param_plural,getFragmentTitle());
	}
	@Override
	protected boolean canCreateNewEntity() {		
		return false;
	}

	@Override
	protected NewEntityLayer getNewEntityLayer(TabController tabController,
			LinkItem linkTo) {
		return null;
	}

	protected String getDossierObjectType() {
		return null;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		logger.d("onDestroyView() - "+getFragmentTag());

		
		// Setting list to null makes a pending scroll runnable do nothing.
		list = null;
	}

}
