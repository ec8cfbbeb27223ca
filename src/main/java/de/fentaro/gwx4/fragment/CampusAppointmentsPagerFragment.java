/*
 * Shows campus appointments as a week-by-week pager whose pages come from
 * CampusAppointmentsViewPagerAdapter. newInstance packs the start time, the optional selected
 * entry and the left-panel flag into arguments, and onCreate reads them back into fields.
 * onSaveInstanceState writes the same keys, and onCreateView builds the adapter and pager from
 * those fields. The overflow items, the right toolbar button and page changes all end in refresh
 * or in calls on the adapter, so pagerAdapter must be a CampusAppointmentsViewPagerAdapter
 * whenever they run.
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
import de.fentaro.gwx4.adapter.CampusAppointmentsViewPagerAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandWithEventLock;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.fragment.dialog.SelectWhatToDoDialogFragment;
import de.fentaro.gwx4.fragment.dialog.SelectWhatToDoItem;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.util.Date;

public class CampusAppointmentsPagerFragment extends PagerFragmentBase {

	private static FileLogger.Logger logger = FileLogger.getLogger(CampusAppointmentsPagerFragment.class
			.getSimpleName());

	private static String ENTRY_POSITION = "position";

	private boolean leftFragment;

	private long initTimeMillis;

	private String selectedGGUID;

	public CampusAppointmentsPagerFragment() {
		super();
	}

	/**
	 * A null timeMillis falls back to the start of the current week; a non-numeric string makes
	 * Long.parseLong throw. The arguments are always set, so onCreate always finds them.
	 */
	public static CampusAppointmentsPagerFragment newInstance(boolean left, String timeMillis,
			String selectedGGUID) {
		logger.d("Initial parameters - left:" + left + " initTimeMillis:" + timeMillis + " sGGUID:"
				+ selectedGGUID);

		CampusAppointmentsPagerFragment newFragment = new CampusAppointmentsPagerFragment();
		Bundle args = new Bundle();
		if (timeMillis != null) {
			args.putLong("selected_date", Long.parseLong(timeMillis));
		} else {
			args.putLong("selected_date", Long.valueOf(DateConverter.startOfTheWeekTimestamp(new Date()
					.getTime())));
		}
		if (selectedGGUID != null) {
			args.putString("selected_gguid", selectedGGUID);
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

		// Both branches read the same keys, and arguments are always set by newInstance, so
		// argument values overwrite restored ones when both are present.
		if (savedInstanceState != null) {
			logger.d("Recovering saved instance state");
			initTimeMillis = savedInstanceState.getLong("selected_date");
			leftFragment = savedInstanceState.getBoolean("left_fragment", false);
			selectedGGUID = savedInstanceState.getString("selected_gguid");
		}
		if (getArguments() != null) {
			logger.d("Processing arguments");
			// A missing date becomes 0, which is the epoch in the log line and in the adapter.
			initTimeMillis = getArguments().getLong("selected_date", 0);
			leftFragment = getArguments().getBoolean("left_fragment", false);
			selectedGGUID = getArguments().getString("selected_gguid");
		}

		logger.d("Initial parameters - left:" + leftFragment + " timeMillis:" + initTimeMillis + " sGGUID:"
				+ selectedGGUID);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong("selected_date", initTimeMillis);
		outState.putBoolean("left_fragment", leftFragment);
		outState.putString("selected_gguid", selectedGGUID);

		logger.d("Saving instance state - left:" + leftFragment + " timeMillis:" + initTimeMillis + " sGGUID:"
				+ selectedGGUID);
	}

	/**
	 * Finds a page by the tag its list fragment was added under; e.g. pager id 5, position 3 and a
	 * left fragment give "CampusCalendarListFragment_pagerID5_3_true". Without a pager no tag can
	 * be built, so null is returned.
	 */
	@Override
	public Fragment getFragment(int position) {
		return pager != null ? fragmentManager.findFragmentByTag(CampusCalendarListFragment.class
				.getSimpleName() + "_pagerID" + pager.getId() + "_" + position + "_" + leftFragment) : null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.d("onActivityCreated");
	}

	@Override
	public void populateMoreOverflow() {
		super.populateMoreOverflow();
		// Opens a new appointment entity layer on the owning tab; it does nothing when the
		// fragment has no parent tab controller.
		Command newAppointmentCommand = new Command() {
			@Override
			public void execute() {
				TabController tabController = getParentTabController();
				if (tabController != null) {
					LayerBuilder.aNewLayer(tabController, context).with(ObjectType.objectTypeAppointment)
							.with(FragmentFactory.newEntityDetails()).name(FragmentFactory.newEntity())
							.build().create().open();
				}
			}
		};
		Command jumpToThisWeekCommand = new Command() {
			@Override
			public void execute() {
				refresh(true);
			}
		};
		// The new-appointment item is added only on phones; the jump-to-current-week item is
		// always added.
		if (isPhone)
			moreOverflowItems.add(new SelectWhatToDoItem(R.string.appointment,
					R.drawable.toolbar_new_appointment, newAppointmentCommand, 10));

		moreOverflowItems.add(new SelectWhatToDoItem(R.string.jump_to_current_week,
				R.drawable.toolbar_refresh, jumpToThisWeekCommand, 80));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		logger.d("onCreateView");

		logger.d("Cockpit pager for init date: "
				+ XRMDateFormatter.getDate("yyyy. MMMM d. HH:mm", new Date(initTimeMillis)));

		// A new adapter is built when none exists or when the existing one is a campus
		// appointments adapter, so it always starts from the current fields.
		if (pagerAdapter == null || pagerAdapter instanceof CampusAppointmentsViewPagerAdapter)
			pagerAdapter = new CampusAppointmentsViewPagerAdapter(getActivity(), leftFragment,
					initTimeMillis, selectedGGUID, layer);

		// The pager layout is inflated without a parent and then added into the base view's
		// fragmentContent container.
		View v = inflater.inflate(R.layout.fragment_pager, null, false);

		// On a phone the navigation bar is set up before the pager content is attached.
		if (isPhone)
			setupPhoneNavigationBar();

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

		setupPager();

		return view;
	}

	/**
	 * Assumes pagerAdapter is the campus adapter; the adapter is cleaned before the base class
	 * cleans up.
	 */
	@Override
	public void cleanUp() {
		((CampusAppointmentsViewPagerAdapter) pagerAdapter).cleanUp();
		super.cleanUp();
	}

	/**
	 * The middle page is treated as the current week; e.g. a count of 101 selects page 50 without
	 * animation. The adapter is reloaded in both cases.
	 */
	public void refresh(boolean jump_currentWeek) {
		if (jump_currentWeek)
			pager.setCurrentItem(pagerAdapter.getCount() / 2, false); // jump to current week
		((CampusAppointmentsViewPagerAdapter) pagerAdapter).refresh();
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);

		// Requests a new layout pass for the pager after the page change, then tells the adapter
		// which page is now current.
		if (pager != null)
			pager.requestLayout();

		if (pagerAdapter != null)
			((CampusAppointmentsViewPagerAdapter) pagerAdapter).setCurrentPage(position);
	}

	/**
	 * Always throws, so new entities are never created through this path here; the overflow item
	 * builds its own layer instead.
	 */
	@Override
	protected NewEntityLayer getNewEntityLayer(TabController tabController, LinkItem linkTo) {
		throw new Defect();
	}

	@Override
	public View.OnLongClickListener getNavigationBarLeftOnLongClickListener() {
		return null;
	}

	@Override
	public Command createNavigationBarRightCommand() {
		// With more than one overflow item the button opens the choice dialog; otherwise it jumps
		// straight to the current week, matching the icon chosen in getRightButtonDrawable.
		return new CommandWithEventLock(controller) {
			@Override
			public void executePreventBrowserEvent() {
				if (moreOverflowItems.size() > 1) {
					SelectWhatToDoDialogFragment dialog = SelectWhatToDoDialogFragment
							.newInstance(R.string.base_select_dialog_title, moreOverflowItems);
					dialog.show(getFragmentManager(), "dialog");
				} else
					refresh(true);
			}
		};
	}

	@Override
	public Drawable getRightButtonDrawable() {
		return moreOverflowItems.size() > 1 ? resources.getDrawable(R.drawable.toolbar_moreoverflow)
				: resources.getDrawable(R.drawable.toolbar_refresh);
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_appointments;
	}

}
