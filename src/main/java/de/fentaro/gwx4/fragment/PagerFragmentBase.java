package de.fentaro.gwx4.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.util.FileLogger;

/**
 * Base class for fragments that show their content in a ViewPager.
 */
public abstract class PagerFragmentBase extends FragmentBase implements ViewPager.OnPageChangeListener {

	private static FileLogger.Logger logger = FileLogger.getLogger(PagerFragmentBase.class.getSimpleName());

	/**
	 * Means no page has been chosen yet; setupPager replaces it with the middle page.
	 */
	private static final int INVALID_ACTIVEPAGE = -1;
	private static final String ONSAVE_ACTIVEPAGE = "activePage";
	private int activePage;

	protected PagerAdapter pagerAdapter;
	protected ViewPager pager; 		// Main UI element
	protected int position; 		// Current position in the pager
	protected int currentState = ViewPager.SCROLL_STATE_IDLE;

	/**
	 * True if there has been some movement in the pager
	 */
	protected boolean moved;
	private long lastMoveTimestamp;

	private static final long ANIMATING_THRESHOLD = 500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Arguments are read afterwards and override this value. If neither bundle exists,
            // activePage stays 0, not INVALID_ACTIVEPAGE, so the pager opens on the first page.
            activePage = savedInstanceState.getInt("page", INVALID_ACTIVEPAGE);
        }
        if (getArguments() != null) {
            activePage = getArguments().getInt("page", INVALID_ACTIVEPAGE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pager != null) {
            activePage = pager.getCurrentItem();
        }
        outState.putInt("page", activePage);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}

	protected void setupPager() {
		if (pager == null) {
			// Needs the fragment view and pagerAdapter to be set first; subclasses create the
			// adapter before calling this. On later calls the existing pager is reused.
			pager = (ViewPager) view.findViewById(R.id.pager);
			// A generated id keeps each pager distinct, which matters because page tags include
			// the pager id.
			pager.setId(generateId());
			pager.setAdapter(pagerAdapter);
			pager.setOnPageChangeListener(this);
			// For example, a count of 10 gives page 5.
			pager.setCurrentItem(pagerAdapter.getCount() / 2);
		}
		if (activePage == INVALID_ACTIVEPAGE) {
			activePage = pagerAdapter.getCount() / 2;
		}
		pager.setCurrentItem(activePage);
		pager.setOffscreenPageLimit(getPagingOffscreenLimit());
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		// Only the page at the last selected position receives the active state.
		Fragment f = getFragment(position);
		if (f != null && f instanceof FragmentBase ) {
			((FragmentBase)f).setActive(active);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int positon, float positionOffset, int positionOffsetPixels) {
		// An offset of 0 means the pager is resting exactly on a page.
		if(positionOffset != 0){
			// remember the time of the last movement
			moved = true;
			lastMoveTimestamp = System.currentTimeMillis();
		}
	}

	@Override
	public void onPageSelected(int position) {
		this.position = position;
	}

	public boolean isAnimating() {
		// The pager counts as animating for 500 ms after the last movement. For example, a move
		// 300 ms ago gives true, and one 600 ms ago gives false.
		return moved && (System.currentTimeMillis() - lastMoveTimestamp) < ANIMATING_THRESHOLD;
	}


	/**
	 * Returns the fragment at a given position.
	 *
	 * @param position
	 *            Position of a fragment in the pager
	 * @return Fragment at the given position
	 */
	public abstract Fragment getFragment(final int position);

	@Override
	protected int getDarkenerResId() {
		return R.id.include_darkener;
	}

	public ViewPager getPager() {
	    return pager;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.d("onDestroyView() - "+ getFragmentTag());
        // Cleared so that setupPager looks the pager up again in the next view and getFragment
        // returns null meanwhile.
        pager = null;
    }

	@Override
	public void onSaveForRebuild(Bundle saveDataForRebuild) {
		super.onSaveForRebuild(saveDataForRebuild);
		// save the currently active page
		if (pager != null) {
			saveDataForRebuild.putInt(ONSAVE_ACTIVEPAGE, pager.getCurrentItem());
		}
	}

	@Override
	public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
		super.onRestoreAtRebuild(saveDataForRebuild);
		// restore the active page so that the fragment is shown on the same page as before
		if (saveDataForRebuild.containsKey(ONSAVE_ACTIVEPAGE )) {
			// Requires non-null arguments. onCreate reads the "page" key from them, so the rebuilt
			// fragment opens on the same page.
			Bundle args = getArguments();
			args.putInt("page", saveDataForRebuild.getInt(ONSAVE_ACTIVEPAGE));
			setArguments(args);
		}
	}
	/**
	 * Returns twice the offscreen page limit plus two.
	 * @see de.fentaro.gwx4.fragment.FragmentBase#getFragmentCount()
	 */
	@Override
	public int getFragmentCount() {
		// For example, the default limit of 1 gives 1 * 2 + 2 = 4.
		return getPagingOffscreenLimit() * 2 + 2;
	}

	/**
	 * Descendants could override this. (Default is 1)
	 */
	protected int getPagingOffscreenLimit() {
		return 1;
	}
}
