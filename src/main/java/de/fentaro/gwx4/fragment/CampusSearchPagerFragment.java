/*
 * Hosts three CampusSearchFragment pages (events, contacts, appointments) in a ViewPager under one
 * shared search box. The search button, Enter or Search key, and the clear button each take the
 * event lock. They then save the expression to every layer of the parent tab controller and pass
 * it to all three pages. The current page and the expression survive a rebuild through
 * onSaveForRebuild and onRestoreAtRebuild.
 */
package de.fentaro.gwx4.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.LinkItem;
import de.fentaro.gwx4.viewpagerindicator.UnderlinePageIndicator;

import roboguice.inject.InjectView;

public class CampusSearchPagerFragment extends FragmentBase {
	
	/**
	 * This count must match the three-element pages array and the cases in getItem.
	 */
	private static final int NUM_ITEMS = 3;
	
	private static final String ONSAVE_CURRENT_PAGE = "currentPage";
	private static final String ONSAVE_SEARCHEXP = "searchExp_CampusSearchPager";

	
	private ViewPager mPager;
	
	private SearchPagerAdapter mAdapter;
	
	private boolean leftFragment;
	private int initialPageIndex;
	
	/**
	 * Settings go into fields rather than arguments, so after a rebuild they come back only
	 * through onRestoreAtRebuild.
	 */
	public static CampusSearchPagerFragment newInstance(boolean leftFragment, String searchExp, int initialPage)
	{
		CampusSearchPagerFragment newFragment = new CampusSearchPagerFragment();
		newFragment.initFragment();
		newFragment.searchExp = searchExp;
		newFragment.leftFragment = leftFragment;
		newFragment.initialPageIndex = initialPage;
		
		return newFragment;
	}
	
	protected void initFragment()
	{				
		// we are always active
		setActive(true);
	}

	@Override
	protected NewEntityLayer getNewEntityLayer(TabController tabController, LinkItem linkTo) {
		return null;
	}
	
	
	/**
	 * Removes the three page fragments in one transaction. Committing while allowing state loss
	 * lets this also run after the state has been saved.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		trans.remove(mAdapter.pages[0]);
		trans.remove(mAdapter.pages[1]);
		trans.remove(mAdapter.pages[2]);
		trans.commitAllowingStateLoss();
		
		searchBtn = null;
		clearBtn = null;
		search = null;
		mPager = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		// The base view provides the fragmentContent container that receives the search layout at
		// the end.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		View searchView = inflater.inflate(R.layout.layout_pager_campus_search, container, false);
				
		// Phone mode uses the header's search widgets and hides the search row in the layout. Tab
		// mode uses that row and sets a title instead.
		if (isPhone) {
			// get edit text
			View header = searchView.findViewById(R.id.header);
			search = (EditText) header.findViewById(R.id.header_search);
	
			// get button bar
			searchBtn = (ImageButton) header.findViewById(R.id.header_search_btn);
			clearBtn = (ImageButton) header.findViewById(R.id.header_clear_btn);
			search.setVisibility(View.VISIBLE);
			searchBtn.setVisibility(View.VISIBLE);
			clearBtn.setVisibility(View.VISIBLE);
			
	        searchView.findViewById(R.id.search_rl).setVisibility(View.GONE);
	        searchView.findViewById(R.id.search_placeholder).setVisibility(View.GONE);
		}
		else {
			// get edit text
			search = (EditText) searchView.findViewById(R.id.search);
			searchBtn = (ImageButton) searchView.findViewById(R.id.search_btn);
			clearBtn = (ImageButton) searchView.findViewById(R.id.clear_btn);
			
			// get title bar
			TextView textFragmentName = (TextView) searchView.findViewById(R.id.textFragmentName);
			textFragmentName.setText(R.string.search);
		}
		search.setText(this.searchExp);
		search.setOnKeyListener( new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter or Search on key-down starts a search. Returning false lets the key event
				// go on to other handlers.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch (keyCode)
					{
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_SEARCH:
						if (controller.getEventLock(2))
						{
							doSearch();
							controller.freeEventLock();
						}
						break;
					default:
						break;
					}
				}
				return false;
			}
			
		});
		
		searchBtn.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				if (controller.getEventLock(2))
				{
					doSearch();
					controller.freeEventLock();
				}
			}
        });
		
		clearBtn.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				if (controller.getEventLock(2))
				{
					clearSearch();
					controller.freeEventLock();
				}
			}
        });
		
		// init ViewPager
		mPager = (ViewPager)searchView.findViewById(R.id.pager);
		// A generated id gives each pager its own id, because FragmentPagerAdapter builds its
		// fragment tags from the container id.
		mPager.setId(generateId());
		// With three pages and a limit of 2, every page stays alive, which doSearch and
		// clearSearch rely on when they call all three.
		mPager.setOffscreenPageLimit(2);
        // The pages start with the current expression, which comes from newInstance or from a
        // rebuild.
        mAdapter = new SearchPagerAdapter(getActivity().getSupportFragmentManager(), getLayer(), this.searchExp, getFragmentTag());
        mPager.setAdapter(mAdapter);
        
        if (isPhone)
        	setupPhoneNavigationBar();
        
        // Find the indicator from the layout
        UnderlinePageIndicator indicator = (UnderlinePageIndicator)searchView.findViewById(R.id.underlineIndicator);
        indicator.setFades(false);
        // Set the indicator as a ViewPagerListener and use the indicator to set up the mPager
        indicator.setViewPager(mPager);
        
        searchView.findViewById(R.id.search_cat1).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(0);
			}
        });
        searchView.findViewById(R.id.search_cat2).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(1);
			}
        });
        searchView.findViewById(R.id.search_cat3).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(2);
			}
        });
        
		ViewGroup fragmentContent = (ViewGroup) view.findViewById(R.id.fragmentContent);
		fragmentContent.addView(searchView);
				
		// Opens on the page given to newInstance or restored at rebuild.
		mPager.setCurrentItem(initialPageIndex);
		return view;
	}
	
    public class SearchPagerAdapter extends FragmentPagerAdapter {
    	
    	/**
    	 * Pages are created once in the constructor, and getItem hands out these same instances.
    	 */
    	CampusSearchFragment[] pages = new CampusSearchFragment[3];
    	Layer layer;
    	
        
        public SearchPagerAdapter(FragmentManager fm, Layer layer, String searchExp, String fragmentTag) {
            super(fm);
            
            this.layer = layer;
            
            // Arguments: the outer leftFragment, no container class, the shared expression, page
            // 1, no selection, and the page's own index. Tags get suffixes _0 to _2.
            pages[0] = CampusEventSearchFragment.newInstance(leftFragment, null, searchExp, 1, -1, 0);
            pages[0].setLayer(this.layer);
            pages[0].setFragmentTagFromId(fragmentTag+"_0");
            
            pages[1] = CampusContactSearchFragment.newInstance(leftFragment, null, searchExp, 1, -1, 1);
            pages[1].setLayer(this.layer);
            pages[1].setFragmentTagFromId(fragmentTag+"_1");
            
            pages[2] = CampusAppointmentSearchFragment.newInstance(leftFragment, null, searchExp, 1, -1, 2);
            pages[2].setLayer(this.layer);
            pages[2].setFragmentTagFromId(fragmentTag+"_2");
        }
        
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }
        
        @Override
        public Fragment getItem(int position) {
        	
        	Fragment fragment = null;
        	
        	// Positions outside 0 to 2 return null.
        	switch(position)
        	{
        	case 0:
        		fragment = pages[0];
        		break;
        	case 1:
        		fragment = pages[1];
        		break;
        	case 2:
        		fragment = pages[2];
        		break;
        	
        	}
        	return fragment;
        }
    }

	/**
	 * Takes the expression from the text box. Without a tab controller it stops after updating the
	 * field and searches no pages.
	 */
	public void doSearch()
	{
		controller.hideKeyboard();
		
		searchExp = search.getText().toString();
		
		TabController tc = getParentTabController();
		if (tc == null) {
			return;
		}

		// for all layer
		tc.saveToAllLayers(new SaveSearchexpToLayerCommand(ONSAVE_SEARCHEXP, searchExp));
		
		// execute search of pages
		mAdapter.pages[0].doSearch(searchExp);
		mAdapter.pages[1].doSearch(searchExp);
		mAdapter.pages[2].doSearch(searchExp);
	}

	/**
	 * Empties the field and the text box, then, like doSearch, saves to all layers before clearing
	 * each page.
	 */
	public void clearSearch()
	{
		controller.hideKeyboard();
		
		searchExp = "";
		search.setText(searchExp);

		TabController tc = getParentTabController();
		if (tc == null) {
			return;
		}

		// for all layer
		tc.saveToAllLayers(new SaveSearchexpToLayerCommand(ONSAVE_SEARCHEXP, searchExp));
		
		// execute empty search on all pages
		mAdapter.pages[0].clearSearch();
		mAdapter.pages[1].clearSearch();
		mAdapter.pages[2].clearSearch();
	}	
	
	@Override
	public String getFragmentTitle() {
		// getString needs an attached context, so null is returned once the fragment is detached.
		if (!isDetached())
			return getString(R.string.search);
		else
			return null;
	}
	
	@Override
	public void onSaveForRebuild(Bundle saveDataForRebuild) {
		
		super.onSaveForRebuild(saveDataForRebuild);
		
		// The page is saved only while a view exists; the expression is always saved.
		if (mPager != null)
			saveDataForRebuild.putInt(ONSAVE_CURRENT_PAGE, mPager.getCurrentItem());
		saveDataForRebuild.putString(ONSAVE_SEARCHEXP, searchExp);

	}
	
	@Override
	public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
		
		super.onRestoreAtRebuild(saveDataForRebuild);
		
		// Keys are checked first so that missing entries keep the values set by newInstance.
		if (saveDataForRebuild.containsKey(ONSAVE_CURRENT_PAGE))
		{
			initialPageIndex = saveDataForRebuild.getInt(ONSAVE_CURRENT_PAGE);
		}
		if (saveDataForRebuild.containsKey(ONSAVE_SEARCHEXP))
		{
			searchExp = saveDataForRebuild.getString(ONSAVE_SEARCHEXP);
		}
	}
	
	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_search;
	}
	
	protected EditText search;
	
	/**
	 * onCreateView reassigns this field from the inflated layout.
	 */
	@InjectView(R.id.header_search_btn)
	protected ImageButton searchBtn;
	
	protected ImageButton clearBtn;
}
