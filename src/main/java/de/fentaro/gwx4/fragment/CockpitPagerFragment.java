/*
 * Hosts a ViewPager of cockpit pages for one side of a split layout, set by a left/right flag, a
 * start time and an optional selected GGUID. newInstance packs these into arguments and onCreate
 * copies them into fields. onCreateView then builds a CockpitViewPagerAdapter from them before
 * PagerFragmentBase.setupPager attaches it and moves to the starting page. Page selection and the
 * refresh button both act on the current pages through that adapter.
 */
package de.fentaro.gwx4.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.CalendarViewPagerAdapter;
import de.fentaro.gwx4.adapter.CockpitViewPagerAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandWithEventLock;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.util.Date;

public class CockpitPagerFragment extends PagerFragmentBase {

	private static FileLogger.Logger logger = FileLogger.getLogger(CockpitPagerFragment.class.getSimpleName());

	private static final int PAGING_OFFSCREEN_LIMIT = 1;

	/**
	 * Time of the calendar that should come from parameters
	 */
	private long initTimeMillis;
	private boolean leftFragment; // needed to create a unique fragment tag (e.g. for findFragmentByTag)
	private String selectedGGUID;

	/**
	 * timeMillis is parsed with Long.parseLong, so a non-numeric string throws
	 * NumberFormatException; null falls back to the current date passed through
	 * DateConverter.startOfDay. The GGUID key is written only when non-null, so onCreate then
	 * reads null for it.
	 */
	public static CockpitPagerFragment newInstance(boolean left, String timeMillis, String sGGUID) {
		logger.d("Initial parameters - left:" + left + " initTimeMillis:" + timeMillis + " sGGUID:" + sGGUID);
		CockpitPagerFragment newFragment = new CockpitPagerFragment();
		Bundle args = new Bundle();
		if (timeMillis != null) {
			args.putLong("selected_date", Long.parseLong(timeMillis));
		} else {
			Date today = new Date();
			args.putLong("selected_date", DateConverter.startOfDay(today).getTime());
		}
		if (sGGUID != null) {
			args.putString("selected_gguid", sGGUID);
		}
		args.putBoolean("left_fragment", left);
		newFragment.setArguments(args);
		newFragment.setActive(true);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.d("onCreate");
		if (savedInstanceState != null) {
			logger.d("Recovering saved instance state");
			initTimeMillis = savedInstanceState.getLong("selected_date");
			leftFragment = savedInstanceState.getBoolean("left_fragment", false);
			selectedGGUID = savedInstanceState.getString("selected_gguid");
		}
		// Arguments are read after the saved state, so whenever arguments exist their values
		// replace the restored ones; a missing date becomes 0.
		if (getArguments() != null) {
			logger.d("Processing arguments");
			initTimeMillis = getArguments().getLong("selected_date", 0);
			leftFragment = getArguments().getBoolean("left_fragment", false);
			selectedGGUID = getArguments().getString("selected_gguid");
		}
		logger.d("Initial parameters - left:" + leftFragment + " timeMillis:" + initTimeMillis + " sGGUID:" + selectedGGUID);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("selected_date", initTimeMillis);
		outState.putBoolean("left_fragment", leftFragment);
		outState.putString("selected_gguid", selectedGGUID);
		logger.d("Saving instance state - left:" + leftFragment + " timeMillis:" + initTimeMillis + " sGGUID:" + selectedGGUID);
	}

	@Override
	public Fragment getFragment(final int position) {
		return (pager != null ? fragmentManager
				.findFragmentByTag(CockpitFragment.class.getSimpleName() + "_pagerID" + pager.getId() + "_" + position
						+ "_" + leftFragment) : null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.d("onActivityCreated");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		logger.d("onCreateView");
		final View v = inflater.inflate(R.layout.fragment_pager, null, false);
		logger.d("Cockpit pager for init date: " + XRMDateFormatter.getDate("yyyy. MMMM d. HH:mm", new Date(initTimeMillis) ));

		// An existing cockpit adapter is reused when the view is recreated, while a calendar
		// adapter left in the field is replaced. The adapter must be set before setupPager, which
		// installs it and reads its page count.
		if (pagerAdapter == null || pagerAdapter instanceof CalendarViewPagerAdapter) {
			pagerAdapter = new CockpitViewPagerAdapter(getActivity(), leftFragment, initTimeMillis, selectedGGUID, layer);
		}
		if (isPhone) {
			setupPhoneNavigationBar();
		}
		ViewGroup content = (ViewGroup) view.findViewById(R.id.fragmentContent);
		content.addView(v);

		setupPager();
		return view;
	}


	@Override
	public void cleanUp() {
		logger.d("cleanUp()");
		((CockpitViewPagerAdapter) pagerAdapter).cleanUp();
		super.cleanUp();
	}

	/**
	 * With jump_today the pager moves without animation to the middle page, getCount()/2, the same
	 * default page setupPager uses; e.g. 1001 pages gives page 500. The adapter is refreshed
	 * either way.
	 */
	public void refresh(boolean jump_today) {
		if (jump_today) {
			pager.setCurrentItem(pagerAdapter.getCount() / 2, false);
		}
		((CockpitViewPagerAdapter) pagerAdapter).refresh();
	}

	@Override
	public void onPageSelected(final int position) {
		// The base call stores the position that setActive later uses; the adapter is then told
		// which page is current.
		super.onPageSelected(position);
		if (pager != null) {
			pager.requestLayout();
		}
		if (pagerAdapter != null) {
			((CockpitViewPagerAdapter) pagerAdapter).setCurrentPage(position);
		}
	}

	@Override
	public View.OnLongClickListener getNavigationBarLeftOnLongClickListener() {
		return null;
	}

	@Override
	public Command createNavigationBarRightCommand() {
		// The refresh button runs through CommandWithEventLock, so refresh(true) executes under
		// the controller's event lock.
		return new CommandWithEventLock(controller) {
			@Override
			public void executePreventBrowserEvent() {
				refresh(true);
			}
		};
	}

	@Override
	public Drawable getRightButtonDrawable() {
		return resources.getDrawable(R.drawable.toolbar_refresh);

	}

	@Override
	protected NewEntityLayer getNewEntityLayer(TabController tabController, final LinkItem linkTo) {
		// The cockpit offers no new-entity layer; any call throws Defect.
		throw new Defect();
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_cockpit;
	}

	@Override
	protected int getPagingOffscreenLimit() {
		// With a limit of 1 the base getFragmentCount reports 1*2+2 = 4 fragments.
		return PAGING_OFFSCREEN_LIMIT;
	}

}
