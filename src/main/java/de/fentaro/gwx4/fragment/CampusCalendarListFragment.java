/*
 * Campus variant of the calendar list used as a page inside the appointments pager. newInstance
 * stores the date, selection, holiday flag and user into arguments for the base class.
 * onCreateView hides the new button on phones and fills the overflow menu on tablets. The
 * overflow's jump command does not change this list; it finds each appointments pager among its
 * layer's panels and calls refresh(true) on it, which resets that pager to the current week.
 */
package de.fentaro.gwx4.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.fragment.dialog.SelectWhatToDoItem;

public class CampusCalendarListFragment extends CalendarListFragment {

	public static CampusCalendarListFragment newInstance(boolean left, String initDate,
			String selectedGGUID, boolean selectedIsHoliday, String selected_user_gguid) {

		CampusCalendarListFragment newFragment = new CampusCalendarListFragment();
		Bundle args = new Bundle();
		// The date is stored only when given; a non-numeric string makes Long.parseLong throw.
		if (initDate != null)
			args.putLong("selected_date", Long.parseLong(initDate));
		// The holiday flag is stored only together with a selected entry.
		if (selectedGGUID != null) {
			args.putString("selected_gguid", selectedGGUID);
			args.putBoolean("selected_is_holiday", selectedIsHoliday);
		}
		args.putBoolean("left_fragment", left);
		// The user key is written even when the value is null.
		args.putString("selected_user_gguid", selected_user_gguid);
		newFragment.setArguments(args);
		newFragment.setActive(true);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (isPhone)
			view.findViewById(R.id.btnNew).setVisibility(View.GONE);
		else {
			populateMoreOverflow();
			initButtons(view);
		}
		initButtons(view);

		return view;
	}

	@Override
	public void populateMoreOverflow() {
		super.populateMoreOverflow();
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
				// Null panels and panels of other types are skipped, so the command does nothing
				// if the layer holds no appointments pager.
				for (FragmentBase fragment : getLayer().getPanels()) {
					if (fragment != null && fragment instanceof CampusAppointmentsPagerFragment)
						((CampusAppointmentsPagerFragment) fragment).refresh(true);
				}
			}
		};
		if (isPhone)
			moreOverflowItems.add(new SelectWhatToDoItem(R.string.appointment,
					R.drawable.toolbar_new_appointment, newAppointmentCommand, 10));

		moreOverflowItems.add(new SelectWhatToDoItem(R.string.jump_to_current_week,
				R.drawable.toolbar_refresh, jumpToThisWeekCommand, 80));
	}
}
