/*
 * Shows a horizontally paged calendar where each page covers one day or seven days, with pages
 * built by CalendarViewPagerAdapter and a toolbar of refresh, day/week, date-picker, team and
 * participant buttons. init writes the start date, participants and page width into the arguments
 * Bundle, and onCreate reads them back. onCreateView builds the adapter and the buttons. setPager
 * replaces both the adapter and the ViewPager whenever displayed_days changes, which happens on a
 * phone orientation change or through the day/week button. getPositionOfDate maps a date to a page
 * by counting page widths from currentDate, which sits at the adapter's middle page. The title,
 * with its calendar week, follows the visible page through onPageSelected, onFragmentAddedWithTime
 * and setDate.
 */
package de.fentaro.gwx4.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.CalendarViewPagerAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandClickListener;
import de.fentaro.gwx4.command.CommandWithEventLock;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx4.fragment.dialog.ParticipantDialogFragment;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.provider.entity.HackEntity;
import de.fentaro.gwx4.provider.exceptions.ServerException;
import de.fentaro.gwx4.util.Compatibility;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;
import de.fentaro.gwx4.util.XRMDateFormatter;
import de.fentaro.gwx4.widget.calendar.BlockView;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import roboguice.RoboGuice;

/**
 * Pager fragment holding {@link CalendarFragment} elements.
 */
public class CalendarPagerFragment extends PagerFragmentBase implements CalendarViewPagerAdapter.OnFragmentTimeListener,
		DateTimeSelectorDialogFragment.OnDateSetListener, AlertDialogFragmentListener {

	/**
	 * Sentinel passed by the four-argument init. onCreate replaces it with 1 on a phone in
	 * portrait and with 7 otherwise.
	 */
	private final static int DISPLAYED_DAYS_NOT_INITIALIZED = -1;

	/**
	 * Used by getPositionOfDate to turn millisecond differences into page counts and into whole
	 * hours.
	 */
	private final static long ONE_DAY_IN_MILLIS = 1000L * 60L * 60L * 24L;
	private final static long ONE_HOUR_IN_MILLIS = 1000L * 60L * 60L;

	private final boolean swipeDownToRemoveParticipantFeature = false;

	/**
	 * Main-thread handler for the delayed title update in onPageSelected. It is also handed to the
	 * contact image download.
	 */
	private final Handler handler = new Handler();

	/**
	 * Returned by getPagingOffscreenLimit for the base pager setup.
	 */
	private static final int PAGING_OFFSCREEN_LIMIT = 1;

	/**
	 * Keys used by onSaveForRebuild; onRestoreAtRebuild copies these values into the arguments
	 * Bundle.
	 */
	private static final String ONSAVE_CURRENT_TIME = "currentTime";
	private static final String ONSAVE_DISPLAYED_DAYS = "displayedDays";

	/**
	 * currentOri is the latest phone orientation and lastOri is the one the pager was last built
	 * for. refreshOrientation rebuilds the pager only when the two differ.
	 */
	private int currentOri;
	private int lastOri;
	/**
	 * Day that was shown before switching to week view, so switching back within the same week
	 * returns to it. Zero means no day is remembered.
	 */
	private long lastOneDayTimeMillis;

	/**
	 * Logger of the class
	 */
	private static FileLogger.Logger logger = FileLogger.getLogger(CalendarPagerFragment.class.getSimpleName());

	private int[] colors;
	/**
	 * Reference date for page positions, Monday-first. The adapter's middle page shows this date,
	 * so it must equal the adapter's start time whenever getPositionOfDate runs.
	 */
	private Calendar currentDate;


	/**
	 * A null list means the user's own calendar (see isMyCalendar).
	 */
	private ArrayList<ParticipantData> selectedParticipants;
	private ArrayList<ParticipantData> allParticipants;
	private String selectedName;
	/**
	 * 1 means day view and 7 means week view. setPager and getFragment's tags depend on it.
	 */
	private int displayed_days;
	private boolean allDayVisible;

	/*
	 * Gui elements
	 */

	private ImageButton btnMyCalendar;
	private TextView fragmentTitle;
	/**
	 * Title saved by updateTitle and restored when a participant button is released after it
	 * temporarily showed that participant's name.
	 */
	private String origFragmentTitle;
	private ImageButton btnRefresh;

	private ImageButton btnNewAppointment;

	private Button btnDayOrWeek;
	private ImageButton btnDatePicker;
	private ImageButton btnTeamCalendar;

	private ImageView btnParticipantCalendar1;
	private ImageView btnParticipantCalendar2;
	private ImageView btnParticipantCalendar3;
	private ImageView btnParticipantCalendar4;
	private ImageView btnParticipantCalendar5;

	/**
	 * Five participant buttons, filled only on tablets; participant i uses button i.
	 */
	private ArrayList<ImageView> btnParticipantCalendars;

	/*
	 * Logic parameters
	 */
	private HashMap<Integer, ParticipantData> hash;

	/**
	 * Start of the shown day or week. updateTitle later overwrites it with the midnight of the
	 * visible page's date, and setPager and onCreate normalise it again.
	 */
	private long currentTimeMillis;

	/**
	 * Start date taken from the arguments or the saved state; onSaveInstanceState writes this
	 * value, not the current page.
	 */
	private long initTimeMillis;

	/**
	 * Requested-orientation value applied on phones while the fragment is active.
	 */
	private final int screenOrientationSensor;

	public static CalendarPagerFragment newInstance(Context context) {
		// Getting the instance from the RoboGuice injector lets injected members be set; the
		// no-argument factory below skips injection.
		return RoboGuice.getInjector(context).getInstance(CalendarPagerFragment.class);
	}

	public static CalendarPagerFragment newInstance() {
		return new CalendarPagerFragment();
	}

	public CalendarPagerFragment() {
		screenOrientationSensor = Compatibility.getOrientationSensor();
	}

	public void init(String timeMillis, ArrayList<ParticipantData> allParticipants, ArrayList<ParticipantData> selectedParticipants, String selectedName) {
		// Leaves the page width undecided so that onCreate picks it from device type and
		// orientation.
		init(timeMillis, allParticipants, selectedParticipants, selectedName, DISPLAYED_DAYS_NOT_INITIALIZED);
	}

	/**
	 * timeMillis must be a decimal millisecond string; a non-numeric value makes Long.parseLong
	 * throw NumberFormatException.
	 */
	public void init(String timeMillis, ArrayList<ParticipantData> allParticipants, ArrayList<ParticipantData> selectedParticipants, String selectedName, int displayed_days) {
		logger.d("Initial parameters - initTimeMillis:" + timeMillis + " sGGUID:" + selectedParticipants);

		Bundle args = new Bundle();
		if (timeMillis != null) {
			args.putLong("selected_date", Long.parseLong(timeMillis));
		} else {
			// A null time defaults to midnight today.
			args.putLong("selected_date", DateConverter.startOfDay(new Date()).getTime());
		}
		// Null lists and names are left out of the Bundle, so onCreate reads them back as null.
		if (selectedParticipants != null) {
			args.putSerializable("selected_participants", selectedParticipants);
		}
		if (allParticipants != null) {
			args.putSerializable("all_participants", allParticipants);
		}
		if (selectedName != null) {
			args.putString("selected_name", selectedName);
		}

		args.putInt("displayed_days", displayed_days);

		setArguments(args);
		// Marks the fragment active at once, which on a phone also sets the requested orientation
		// if an activity is attached.
		setActive(true);
	}

	/*
     * Fragment LifeCycle
     */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.d("onCreate");

		// Saved state is applied first, and the arguments then overwrite every field they contain.
		if (savedInstanceState != null) {
			logger.d("Recovering saved instance state");
			initTimeMillis = savedInstanceState.getLong("selected_date");
			selectedParticipants = (ArrayList<ParticipantData>) savedInstanceState.getSerializable("selected_participants");
			allParticipants = (ArrayList<ParticipantData>) savedInstanceState.getSerializable("all_participants");
			selectedName = savedInstanceState.getString("selected_name");
			allDayVisible = savedInstanceState.getBoolean("allday_visible", true);
			displayed_days = savedInstanceState.getInt("displayed_days");
		}

		if (getArguments() != null) {
			logger.d("Processing arguments");
			initTimeMillis = getArguments().getLong("selected_date", 0L);
			selectedParticipants = (ArrayList<ParticipantData>) getArguments().getSerializable("selected_participants");
			allParticipants = (ArrayList<ParticipantData>) getArguments().getSerializable("all_participants");
			selectedName = getArguments().getString("selected_name");
			allDayVisible = getArguments().getBoolean("allday_visible", true);
			displayed_days = getArguments().getInt("displayed_days");
		}

		currentDate = new GregorianCalendar();
		currentDate.setFirstDayOfWeek(Calendar.MONDAY);

		currentOri = resources.getConfiguration().orientation;
		lastOri = currentOri;

		// Example: on a phone in portrait the width becomes 1; on a tablet, or on a phone in
		// landscape, it becomes 7.
		if (displayed_days == DISPLAYED_DAYS_NOT_INITIALIZED) {
			displayed_days = isPhone && currentOri == Configuration.ORIENTATION_PORTRAIT ? 1 : 7;
		}

		lastOneDayTimeMillis = 0;
		// Week pages start at the week's start and day pages at midnight, so the first page lines
		// up with the adapter's date grid.
		if (isWeekView()) {
			currentTimeMillis = DateConverter.convertToWeekStartMillis(initTimeMillis);
		} else {
			currentTimeMillis = DateConverter.startOfDay(new Date(initTimeMillis)).getTime();
		}

		currentDate.setTimeInMillis(currentTimeMillis);

		logger.d("Initial parameters - timeMillis:" + initTimeMillis + " sGGUID:" + selectedParticipants + " colors:" + colors);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("selected_date", initTimeMillis);
		outState.putSerializable("selected_participants", selectedParticipants);
		outState.putSerializable("all_participants", allParticipants);
		outState.putString("selected_name", selectedName);
		outState.putBoolean("allday_visible", allDayVisible);

		logger.d("Saving instance state - timeMillis:" + initTimeMillis + " sGGUID:" + selectedParticipants + " colors:" + colors);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.d("onActivityCreated");
	}

	/*
	 * PagerFragmentBase methods
	 */

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		// The title is read 500 ms later from the fragment at the field position, which holds the
		// page selected by then. If that page fragment is not yet attached, nothing happens.
		if (pagerAdapter != null) {
			((CalendarViewPagerAdapter) pagerAdapter).setCurrentPage(position);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Fragment f = getFragment(CalendarPagerFragment.this.position);
					if (f != null) {
						updateTitle(((CalendarFragment) f).getActualDate().getTime());
						((CalendarFragment) f).setActive(true);
					}
				}
			}, 500);
		}
	}

	/**
	 * Refresh the calendar view when the phone's orientation changes
	 */
	private void refreshOrientation() {
		// Phones only, and only when the orientation differs from the one the pager was built for.
		// Portrait gives one day per page; any other orientation gives seven.
		if (isPhone) {
			if (lastOri != currentOri) {
				lastOri = currentOri;

				displayed_days = currentOri != Configuration.ORIENTATION_PORTRAIT ? 7 : 1;

				setPager();
				// Change the Day/Week button visibility based on the view.
				view.findViewById(R.id.calendar_buttons).setVisibility(isWeekView() ? View.GONE : View.VISIBLE);
			}
		}
	}

	/**
	 * Calculate currentTime and place to view, recreate the adapter with correct parameters and set the adapter data for the pager
	 */
	private void setPager() {
		// Does nothing before an adapter exists. Example: in day view on a Wednesday, switching to
		// week stores Wednesday and jumps to the week's start; switching back while still in that
		// week restores Wednesday, otherwise it goes to midnight of the current time.
		if (pagerAdapter != null) {
			if (isWeekView()) {
				lastOneDayTimeMillis = currentTimeMillis;
				currentTimeMillis = DateConverter.convertToWeekStartMillis(currentTimeMillis);
			} else {
				if (lastOneDayTimeMillis > 0 && DateConverter.convertToWeekStartMillis(currentTimeMillis) == DateConverter.convertToWeekStartMillis(lastOneDayTimeMillis)) {
					currentTimeMillis = lastOneDayTimeMillis;
				} else {
					currentTimeMillis = DateConverter.startOfDay(new Date(currentTimeMillis)).getTime();
				}
			}

			// currentDate has to change before getPositionOfDate runs, so the new position is
			// measured from the new adapter's middle page.
			currentDate.setTimeInMillis(currentTimeMillis);

			// The old adapter is cleaned up only after the new pager has replaced the old one.
			PagerAdapter oldPagerAdapter = pagerAdapter;

			pagerAdapter = new CalendarViewPagerAdapter(getActivity(), currentTimeMillis, selectedParticipants, selectedName, layer, displayed_days, allDayVisible);
			((CalendarViewPagerAdapter) pagerAdapter).setOnFragmentTimeListener(this);
			((CalendarViewPagerAdapter) pagerAdapter).disableReuse();

			// Since currentDate now equals currentTimeMillis, this resolves to the middle page,
			// getCount() / 2.
			position = getPositionOfDate(currentTimeMillis);

			ViewPager oldPager = pager;
			ViewPager pager = new ViewPager(getActivity());
			pager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// Reuses the old pager's id because getFragment builds its lookup tag from the pager
			// id.
			pager.setId(oldPager.getId());
			pager.setOnPageChangeListener(this);
			pager.setAdapter(pagerAdapter);
			pager.setCurrentItem(position);

			ViewGroup wg = (ViewGroup) view.findViewById(R.id.fragment_pager);
			wg.removeView(oldPager);
			// Inserted as the first child, so views added later to the container draw on top of
			// it.
			wg.addView(pager, 0);

			this.pager = pager;

			((CalendarViewPagerAdapter) oldPagerAdapter).cleanUp();
		}
	}

	/*
	 * UI methods
	 */

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only phone orientation changes are handled. An inactive fragment just records the new
		// orientation, and setActive(true) applies it later.
		if (newConfig.orientation != lastOri && isPhone) {
			currentOri = newConfig.orientation;

			ParticipantDialogFragment participantDialog = null;
			if (getFragment(position) != null) {
				participantDialog = ((CalendarFragment) getFragment(position)).getParticipantDialog();
			}
			// The participant dialog of the visible page is closed when the phone turns to
			// landscape.
			if (currentOri == Configuration.ORIENTATION_LANDSCAPE && participantDialog != null) {
				participantDialog.dismiss();
			}

			if (active) {
				refreshOrientation();
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void setActive(boolean active) {
		// On phones an active fragment follows the sensor and refreshes for any orientation change
		// it missed; an inactive one forces portrait.
		super.setActive(active);
		if (isPhone) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.setRequestedOrientation(active ? screenOrientationSensor : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				if (active) {
					refreshOrientation();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The base class supplies the outer view, and the calendar layout is inflated into its
		// fragmentContent container.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (isPhone) {
			getActivity().setRequestedOrientation(screenOrientationSensor);
			// On phones the current orientation decides the page width, overriding what onCreate
			// read.
			displayed_days = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 7;
		}
		logger.d("onCreateView");

		// An existing calendar adapter is kept, so a recreated view reuses it.
		if (pagerAdapter == null || !(pagerAdapter instanceof CalendarViewPagerAdapter)) {
			pagerAdapter = new CalendarViewPagerAdapter(getActivity(), currentTimeMillis, selectedParticipants, selectedName, layer, displayed_days, allDayVisible);
			((CalendarViewPagerAdapter) pagerAdapter).setOnFragmentTimeListener(this);
		}

		View v = inflater.inflate(R.layout.fragment_calendar_pager, null, false);

		btnMyCalendar = (ImageButton) v.findViewById(R.id.calendar_my_calendar_btn);
		fragmentTitle = (TextView) v.findViewById(R.id.textFragmentName);
		btnRefresh = (ImageButton) v.findViewById(R.id.calendar_refresh_btn);
		btnDayOrWeek = (Button) v.findViewById(R.id.calendar_day_or_week_btn);
		btnDatePicker = (ImageButton) v.findViewById(R.id.calendar_date_picker_btn);
		btnTeamCalendar = (ImageButton) v.findViewById(R.id.calendar_team_btn);
		btnParticipantCalendar1 = (ImageView) v.findViewById(R.id.calendar_participant_image1);
		btnParticipantCalendar2 = (ImageView) v.findViewById(R.id.calendar_participant_image2);
		btnParticipantCalendar3 = (ImageView) v.findViewById(R.id.calendar_participant_image3);
		btnParticipantCalendar4 = (ImageView) v.findViewById(R.id.calendar_participant_image4);
		btnParticipantCalendar5 = (ImageView) v.findViewById(R.id.calendar_participant_image5);

		// Tablets only. Buttons are taken by index, so more than five selected participants would
		// run past the five-button list. The map links each button's view id to its participant
		// for the touch listener.
		if (selectedParticipants != null && !isPhone) {
			btnParticipantCalendars = new ArrayList<ImageView>();
			btnParticipantCalendars.add(btnParticipantCalendar1);
			btnParticipantCalendars.add(btnParticipantCalendar2);
			btnParticipantCalendars.add(btnParticipantCalendar3);
			btnParticipantCalendars.add(btnParticipantCalendar4);
			btnParticipantCalendars.add(btnParticipantCalendar5);

			hash = new HashMap<>();
			for (int i = 0; i < selectedParticipants.size(); i++) {
				ParticipantData participant = selectedParticipants.get(i);
				ImageView participantButton = btnParticipantCalendars.get(i);
				hash.put(participantButton.getId(), participant);
				initializeParticipant(participant, participantButton);
			}
		}
		// Phones use the navigation bar instead of the My Calendar and day/week buttons.
		if (isPhone) {
			setupPhoneNavigationBar();

			btnMyCalendar.setVisibility(View.GONE);
			btnDayOrWeek.setVisibility(View.GONE);
		} else {
			// Same condition as isMyCalendar: the own calendar needs no button that leads back to
			// itself.
			if (selectedParticipants == null || (selectedParticipants.size() == 1 && selectedParticipants.contains(controller.getUserProfile().getUserAsParticipantData()))) {
				btnMyCalendar.setVisibility(View.GONE);
			} else {
				btnMyCalendar.setOnClickListener(new CommandClickListener(createMyCalendarCommand()));
			}
			// The add button stays hidden unless the profile allows modifying appointments.
			if (hasRightToModifyAppointments()) {
				btnNewAppointment = (ImageButton) v.findViewById(R.id.calendar_add_btn);
				btnNewAppointment.setVisibility(View.VISIBLE);
				btnNewAppointment.setOnClickListener(new CommandClickListener(createNewButtonCommand()));
			}
		}

		// Change the Day/Week button visibility based on the view.
		// Always hide the buttons if a week view is displayed on the phone.
		v.findViewById(R.id.calendar_buttons).setVisibility(isWeekView() && isPhone ? View.GONE : View.VISIBLE);

		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRefreshClick();
			}
		});
		btnDayOrWeek.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDayOrWeekClick();
			}
		});
		btnDatePicker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openDatePicker();
			}
		});
		btnTeamCalendar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTeamClick();
			}
		});

		setDayWeekButtonText();

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

		setupPager();

		return view;
	}

	/**
	 * The button names the mode it switches to; in day view it reads "week".
	 */
	protected void setDayWeekButtonText() {
		if (isDayView()) {
			btnDayOrWeek.setText(resources.getString(R.string.week));
		} else {
			btnDayOrWeek.setText(resources.getString(R.string.day));
		}
	}

	/**
	 * Any width other than 1 and 7 is neither day nor week view.
	 */
	protected boolean isDayView() {
		return displayed_days == 1;
	}

	protected boolean isWeekView() {
		return displayed_days == 7;
	}

	/**
	 * Initialize clicked participant button and set listener
	 *
	 * @param participant      Selected participant
	 * @param participantButton Selected participant button (ImageButton)
	 */
	@SuppressWarnings("deprecation")
	protected void initializeParticipant(ParticipantData participant, ImageView participantButton) {
		// Type 0 gets the user placeholder and type 2 the resource placeholder; any other type
		// gets the group placeholder. The download task replaces it only when an image arrives.
		participantButton.setVisibility(View.VISIBLE);

		if (participant.getType() == 0) {
			participantButton.setImageDrawable(getResources().getDrawable(R.drawable.colleague_select_user_placeholder));
		} else if (participant.getType() == 2) {
			participantButton.setImageDrawable(getResources().getDrawable(R.drawable.colleague_select_resource_placeholder));
		} else {
			// e.g. group or other
			participantButton.setImageDrawable(getResources().getDrawable(R.drawable.colleague_select_group_placeholder));
		}

		Gguid participantGguid = new Gguid(participant.getGguid());
		new ParticipantImageDownloadAsyncTask(participantButton).execute(participantGguid);

		int color = TypeToColor(participant.getColorType());

		GradientDrawable gd = new GradientDrawable();
		gd.setColor(resources.getColor(R.color.grey221));

		gd.setCornerRadius(3.0F);

		// Border width is 4 dp converted to pixels. Example: density 2.0 gives an 8-pixel stroke
		// in the participant's colour.
		gd.setStroke((int) (4.0F * getResources().getDisplayMetrics().density), color);

		participantButton.setBackgroundDrawable(gd);

		// Pressing a participant button fades that participant's appointments on the current page
		// and shows their name in the title. Release or cancel undoes both and restores
		// origFragmentTitle.
		participantButton.setOnTouchListener(new View.OnTouchListener() {
			private final float isSwipeDown = 60;
			private float downYValue;
			private float currentYValue;

			public boolean onTouch(View touchedView, MotionEvent event) {
				// The participant is found by the touched view's id, which onCreateView stored in
				// hash.
				ParticipantData pd = hash.get(touchedView.getId());
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downYValue = event.getY();
						((CalendarViewPagerAdapter) pagerAdapter).fadeOutAppointments(pd.getGguid(), true, position);
						if (pd.getGguid().equals(controller.getUserProfile().getGGUID())) {
							fragmentTitle.setText(getString(R.string.my_calendar));
						} else {
							fragmentTitle.setText(getString(R.string.someones_calendar, pd.getHeading()));
						}
						return true;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						currentYValue = event.getY();
						fragmentTitle.setText(origFragmentTitle);
						((CalendarViewPagerAdapter) pagerAdapter).fadeOutAppointments(pd.getGguid(), false, position);
						return true;
				}

				return false;
			}
		});
	}

	/*
	 * Adapter and Fragment managing
	 */

	@Override
	public Fragment getFragment(int position) {
		// Fragments are looked up by a tag made of the class name, pager id, page position and
		// displayed_days. Without a pager the result is null.
		if (pager != null) {
			return fragmentManager.findFragmentByTag(CalendarFragment.class.getSimpleName() + "_pagerID" + (pager.getId()) + "_" + position + "_" + displayed_days);
		}

		return null;
	}

	/*
	 * Listener
	 */

	// DateTimeSelectorDialogFragment
	@Override
	public void onDateSet(long timeMillis) {
		// The picked date goes through setDate, which aligns it to the current page width.
		setDate(timeMillis);
	}

	@Override
	public void onClearDate() {
	}

	@Override
	public void onCancelDate() {
	}

	/**
	 * The time is aligned to the start of the day or the week before jumping. Example: Thursday
	 * 15:00 in week view becomes that week's start, and the pager moves to the matching page.
	 */
	public void setDate(long timeMillis) {
		if (isDayView()) {
			timeMillis = DateConverter.startOfDay(new Date(timeMillis)).getTime();
		} else {
			timeMillis = DateConverter.convertToWeekStartMillis(timeMillis);
		}
		logger.d("Start Calendar pager setDate: " + XRMDateFormatter.getDate("yyyy. MMMM d. HH:mm", new Date(timeMillis)));

		pager.setCurrentItem(getPositionOfDate(timeMillis));
		updateTitle(timeMillis);
	}

	/**
	 * Get the Position of week for a provided timestamp relative to the initial week that the {@link CalendarPagerFragment currentDate} contains.
	 */
	private int getPositionOfDate(long timeMillis) {
		// Measures whole page widths from currentDate to the target and adds the offset to the
		// middle page. Precondition: pagerAdapter is not null.
		Calendar cal = new GregorianCalendar();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTimeInMillis(timeMillis);

		// Daylight saving time - we have to calculate offset of timezone which we use for calendar (currentDate) and the target (timeMillis)
		int initOffSet = TimeZone.getDefault().getOffset(currentDate.getTimeInMillis());
		int targetOffSet = TimeZone.getDefault().getOffset(timeMillis);
		// If initial week is,for example,in summertime, and the desired week in wintertime, we have to add more hours if we iterate to that day.
		// So if difference between offsets are negative numbers, then we add hours to the desired week based on the summertime offset.
		int diffHour = (int) ((targetOffSet - initOffSet) / ONE_HOUR_IN_MILLIS);
		// Example: currentDate in winter (offset +1 h) and a target four weeks later in summer (+2
		// h). The raw gap is four weeks minus one hour, which integer division turns into 3.
		// diffHour = +1 restores exactly four weeks, giving 4.
		cal.add(GregorianCalendar.HOUR_OF_DAY, diffHour);

		// Get the new week's start timestamp.
		int diffFromInit = (int) ((cal.getTimeInMillis() - currentDate.getTimeInMillis()) / (ONE_DAY_IN_MILLIS * displayed_days));

		logger.d("Start diffWeekFromInit: " + diffFromInit);

		// The initial calendar item to display (based on the displayed_days property) is always in the middle of the pager.
		return pagerAdapter.getCount() / 2 + diffFromInit;
	}

	/**
	 * The stored flag also reaches adapters that setPager creates later.
	 */
	public void setAllDayVisible(boolean allDayVisible) {
		this.allDayVisible = allDayVisible;
		((CalendarViewPagerAdapter) pagerAdapter).setAllDayVisible(allDayVisible);
	}

	@Override
	public Command createNewButtonCommand() {
		// Offline use shows the no-connection alert. Online use opens the new-appointment layer
		// with the selected participants, but only when navigation is enabled and a parent tab
		// controller exists.
		return new CommandWithEventLock(controller) {
			@Override
			public void executePreventBrowserEvent() {
				if (isOnline()) {
					if (!navigationController.navigationDisabled) {
						TabController tabController = getParentTabController();
						if (tabController != null) {
							openNewAppointmentLayer(tabController, context, selectedParticipants);
						}
					}
				} else {
					showNoConnectionAlertDialog();
				}
			}
		};
	}

	public Command createMyCalendarCommand() {
		// Replaces this pager through the tab controller with the user's own calendar, passing
		// null participants, at the visible page's time and width. A page fragment must exist at
		// the current position.
		return new CommandWithEventLock(controller) {
			@Override
			public void executePreventBrowserEvent() {
				if (!navigationController.navigationDisabled) {
					TabController tc = getParentTabController();

					if (tc != null) {
						CalendarFragment calendarFragment = ((CalendarFragment) getFragment(CalendarPagerFragment.this.position));
						long currentTime = calendarFragment.getActualTime();
						tc.requestCalendarFragmentChange(currentTime, null, null, null, calendarFragment.getDisplayedDays());
						if (isPhone) {
							getLayer().setLayerName(resources.getString(R.string.my_calendar));
						}
					}
				}
			}
		};
	}

	/*
	 * UI events
	 */

	public void onDayOrWeekClick() {
		// Toggles between 1 and 7. Any other width also becomes 7, since it is not day view.
		displayed_days = isDayView() ? 7 : 1;

		setDayWeekButtonText();

		setPager();
	}

	public void openDatePicker() {
		// Each click handler takes the controller's event lock and frees it at the end, whether or
		// not it obtained it.
		if (controller.getEventLock(2)) {
			if (active) {
				logger.d("onClick view: DatePicker");

				if (!navigationController.navigationDisabled) {
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					// Set the backstack to provide possibility to clear fragment with back button.
					fragmentTransaction.addToBackStack(null);

					// Navigation and adding tabs are disabled while the picker is open.
					navigationController.disableNavigation();
					navigationController.enableAddTab(false);

					// Range limits handed to the picker; the dialog opens at currentTimeMillis and
					// returns its choice through onDateSet.
					long startCalendarMillis = new GregorianCalendar(1983, Calendar.FEBRUARY, 31).getTimeInMillis();
					long endCalendarMillis = new GregorianCalendar(2040, Calendar.AUGUST, 29).getTimeInMillis();
					DateTimeSelectorDialogFragment newFragment = DateTimeSelectorDialogFragment.newInstance(currentTimeMillis, startCalendarMillis, endCalendarMillis, false, true, false, DateTimeSelectorDialogFragment.Show.DATE_WITH_TODAY);
					newFragment.setOnDateSetListener(this);

					// Shown through a back-stack transaction so the back button can close the
					// picker.
					newFragment.show(fragmentTransaction, "weekPicker");
				}
			}
		} else {
			logger.e("onItemClick - event not handled because the fragment is not active");
		}
		controller.freeEventLock();
	}

	public void onRefreshClick() {
		if (controller.getEventLock(2)) {
			if (active) {
				logger.d("onClick view: Refresh");

				// Refreshing needs a connection and a page fragment at the current position.
				if (isOnline()) {
					if (!navigationController.navigationDisabled) {
						((CalendarFragment) getFragment(position)).refresh();
					}
				} else {
					showNoConnectionAlertDialog();
				}
			}
		} else {
			logger.e("onItemClick - event not handled because the fragment is not active");
		}
		controller.freeEventLock();
	}

	public void onTeamClick() {
		if (controller.getEventLock(2)) {
			if (active) {
				logger.d("onClick view: Team");

				if (isOnline()) {
					// The team calendar starts only when the user group list is not empty. It
					// receives allParticipants, or the profile's list if none was passed in.
					if (!navigationController.navigationDisabled && controller.getUserProfile().isUgrListNotEmpty()) {
						((CalendarFragment) getFragment(position)).startTeamCalendar(getUgrList());
					}
				} else {
					showNoConnectionAlertDialog();
				}
			}
		} else {
			logger.e("onItemClick - event not handled because the fragment is not active");
		}
		controller.freeEventLock();
	}

	/*
	 * Misc
	 */

	@Override
	public void onFragmentAddedWithTime(long timeMillis) {
		logger.d("onFragmentAddedWithTime " + timeMillis);
		// Keeps the title in step with the page the adapter just added.
		updateTitle(timeMillis);
	}

	/**
	 * Trims the time to midnight so the week number comes from the date alone. Only tablets show
	 * the title; there it reads "my calendar" or the selected name, followed by the calendar week.
	 */
	private void updateTitle(long timeMillis) {
		// We set the time (by trimming it to 00:00) to be able to retrieve the week number based on the Date.
		currentTimeMillis = DateConverter.startOfDay(new Date(timeMillis)).getTime();
		logger.d("updateTitle for date: " + XRMDateFormatter.getDate("yyyy. MMMM d. HH:mm", new Date(currentTimeMillis)));

		if (!isPhone) {
			// The pattern "ww" gives the week of the year, with a leading space as separator.
			String date = XRMDateFormatter.getDate(" ww", new Date(currentTimeMillis));

			if (isMyCalendar()) {
				fragmentTitle.setText(resources.getString(R.string.my_calendar) + " - " + resources.getString(R.string.cw) + date);
			} else {
				fragmentTitle.setText(selectedName + " - " + resources.getString(R.string.cw) + date);
			}
			// Saved so the participant touch listener can restore the title.
			origFragmentTitle = (String) fragmentTitle.getText();
		}
	}

	/*
	 * Lifecycle
	 */

	@Override
	public void cleanUp() {
		((CalendarViewPagerAdapter) pagerAdapter).cleanUp();

		logger.d("cleanUp");
		// The adapter's page fragments are released before the base class cleans up.
		super.cleanUp();
	}

	public ArrayList<ParticipantData> getSelectedParticipants() {
		return selectedParticipants;
	}

	@Override
	public View.OnLongClickListener getNavigationBarLeftOnLongClickListener() {
		// A long-click listener is offered only when there is no left button drawable.
		return getLeftButtonDrawable() != null ? null : super.getNavigationBarLeftOnLongClickListener();
	}

	public boolean isMyCalendar() {
		// The own calendar means no participant list, or exactly one participant equal to the
		// user.
		return selectedParticipants == null || (selectedParticipants.size() == 1 && selectedParticipants.contains(controller.getUserProfile().getUserAsParticipantData()));
	}

	@Override
	public Command createNavigationBarRightCommand() {
		// On the own calendar the right button creates an appointment; on any other calendar it
		// returns to the own calendar.
		return isMyCalendar() ? createNewButtonCommand() : createMyCalendarCommand();
	}

	@Override
	public Drawable getRightButtonDrawable() {
		// Team calendars get the calendar icon. The own calendar gets the add icon when the
		// profile allows modifying appointments, and no button otherwise.
		return isTeamCalendar() ? resources.getDrawable(R.drawable.toolbar_calendar) : hasRightToModifyAppointments() ? resources.getDrawable(R.drawable.toolbar_add) : null;
	}

	@SuppressWarnings("hiding")
	private boolean isTeamCalendar() {
		return !isMyCalendar();
	}

	private boolean hasRightToModifyAppointments() {
		return !controller.getUserProfile().isExchangeConnectAppointmentLicensed();
	}

	private int TypeToColor(BlockView.AppointmentType type) {
		// ONLY_ME and COLLEAGUE_1 to COLLEAGUE_4 map to their header colours; every other type
		// falls back to white.
		Resources res = context.getResources();
		int color;

		switch (type) {
			case ONLY_ME:
				color = res.getColor(R.color.calendar_appointment_only_me_header_bg);
				break;

			case COLLEAGUE_1:
				color = res.getColor(R.color.calendar_appointment_colleague_1_header_bg);
				break;

			case COLLEAGUE_2:
				color = res.getColor(R.color.calendar_appointment_colleague_2_header_bg);
				break;

			case COLLEAGUE_3:
				color = res.getColor(R.color.calendar_appointment_colleague_3_header_bg);
				break;

			case COLLEAGUE_4:
				color = res.getColor(R.color.calendar_appointment_colleague_4_header_bg);
				break;


			default:
				color = Color.WHITE;
		}

		return color;
	}

	/*
	 * Abstract methods
	 */

	@Override
	protected NewEntityLayer getNewEntityLayer(TabController tabController, LinkItem linkTo) {
		// This pager creates appointments through openNewAppointmentLayer, and throws Defect if
		// the base class ever asks it for an entity layer.
		throw new Defect();
	}

	@Override
	public void onDestroyView() {
		// The view references are dropped so they do not outlive the view. On phones portrait is
		// requested again.
		super.onDestroyView();
		logger.d("onDestroyView() - " + getFragmentTag());

		fragmentTitle = null;
		btnRefresh = null;
		btnNewAppointment = null;
		btnDatePicker = null;
		btnTeamCalendar = null;
		btnMyCalendar = null;

		if (isPhone) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	@Override
	public void onSaveForRebuild(Bundle saveDataForRebuild) {
		// Stores the visible time and page width. onRestoreAtRebuild writes them into the
		// arguments, which the next onCreate reads.
		saveDataForRebuild.putLong(ONSAVE_CURRENT_TIME, currentTimeMillis);
		saveDataForRebuild.putInt(ONSAVE_DISPLAYED_DAYS, displayed_days);
	}

	@Override
	public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
		// Needs an existing arguments Bundle, which init provides.
		if (saveDataForRebuild.containsKey(ONSAVE_CURRENT_TIME)) {
			Bundle args = getArguments();
			args.putLong("selected_date", saveDataForRebuild.getLong(ONSAVE_CURRENT_TIME));
			setArguments(args);
		}
		if (saveDataForRebuild.containsKey(ONSAVE_DISPLAYED_DAYS)) {
			Bundle args = getArguments();
			args.putInt("displayed_days", saveDataForRebuild.getInt(ONSAVE_DISPLAYED_DAYS));
			setArguments(args);
		}
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_calendar;
	}

	@Override
	protected int getPagingOffscreenLimit() {
		return PAGING_OFFSCREEN_LIMIT;
	}

	private ArrayList<ParticipantData> getUgrList() {
		// Lazily falls back to the profile's user group list and caches it in allParticipants.
		if (allParticipants == null) {
			allParticipants = controller.getUserProfile().getUgrList();
		}

		return allParticipants;
	}

	/**
	 * Loads a participant's contact image off the main thread and sets it on the button on the
	 * main thread. On any failure the placeholder stays.
	 */
	private final class ParticipantImageDownloadAsyncTask extends AsyncTask<Gguid, Void, Drawable> {

		private final ImageView participantButton;

		private ParticipantImageDownloadAsyncTask(ImageView participantButton) {
			this.participantButton = participantButton;
		}

		@Override
		protected Drawable doInBackground(Gguid... params) {
			// Every exception is swallowed and yields null, which onPostExecute ignores.
			Drawable drawable = null;
			try {
				Gguid participantGguid = params[0];
				drawable = downloadImageFor(participantGguid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return drawable;
		}

		@Override
		public void onPostExecute(Drawable participantImage) {
			if (participantImage != null) {
				participantButton.setImageDrawable(participantImage);
			}
		}

		protected Drawable downloadImageFor(Gguid participantGguid) throws Exception, IOException, URISyntaxException, ServerException {
			HackEntity ha = HackEntity.getInstance();
			// The participant id is first mapped to an address id; when none exists, no image is
			// fetched.
			String addressGgguid = ha.getAddressIdFromParticipantId(context, participantGguid.idAsText);
			return addressGgguid == null ? null : ha.getContactImage(context, addressGgguid, handler);
		}
	}
}
