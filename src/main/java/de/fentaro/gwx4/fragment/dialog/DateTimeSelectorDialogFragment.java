/*
 * Lets the user pick a date, a time or both, and reports the result in milliseconds through
 * OnDateSetListener. newInstance packs every setting into the arguments; onCreate unpacks them and
 * splits the initial time into the year-to-second fields; onCreateView seeds the pickers from
 * those fields, hides parts according to the Show mode and wires the buttons. On a phone in
 * DATE_AND_TIME mode without a whole-day flag, the dialog has two pages: the first OK stores the
 * date and swaps to the time picker, and the second OK builds the result. setOnDateSetListener has
 * to be called before a button is pressed, because the click handlers use the listener directly.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Graphics;
import de.fentaro.gwx4.widget.BoundedLinearLayout;
import de.fentaro.gwx4.widget.picker.DatePicker;
import de.fentaro.gwx4.widget.picker.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import roboguice.inject.InjectExtra;

public class DateTimeSelectorDialogFragment extends DialogFragmentBase {

	static private String FRAGMENT_TAG = DateTimeSelectorDialogFragment.class.getSimpleName();
	static private FileLogger.Logger logger = FileLogger.getLogger(DateTimeSelectorDialogFragment.class.getSimpleName());

	private static final String MIN_TIME = "min_time";
	private static final String ENTRY_TIME = "time";
	private static final String MAX_TIME = "max_time";
	private static final String CAN_CLEAR_DATE = "can_clear_date";
	private static final String IS_WHOLEDAY = "wholeday";
	private static final String IS_WHOLEDAY_END_DATE = "wholeday_end";
	private static final String SHOW_SECONDS = "show_seconds";
	private static final String SHOW = "show";

	/**
	 * Marked for RoboGuice extra injection under "IS_PHONE"; false is its starting value.
	 */
	@InjectExtra("IS_PHONE")
	private boolean isPhone = false;

	/**
	 * min and max become the date picker's bounds; getLong gives 0 when the argument is missing.
	 */
	private long time_init = 0;
	private long time_min = 0;
	private long time_max = 0;
	private boolean canClearDate;
	private boolean isWholeday;
	private boolean isWholedayEnd;
	private boolean showSeconds;

	public static enum Show {
		DATE_ONLY,
		TIME_ONLY,
		DATE_AND_TIME,
		DATE_WITH_TODAY,
	};

	private Show show = Show.DATE_AND_TIME;

	public static DateTimeSelectorDialogFragment newInstance(long initTimeMillis, long minTimeMillis, long maxTimeMillis,
			boolean canClearDate, boolean isWholedayStartdate, boolean isWholedayEnddate, Show show) {
		// Same as the full overload, with seconds hidden.
		return newInstance(initTimeMillis, minTimeMillis, maxTimeMillis, canClearDate, isWholedayStartdate, isWholedayEnddate, false, show);
	}

	public static DateTimeSelectorDialogFragment newInstance(long initTimeMillis, long minTimeMillis, long maxTimeMillis,
			boolean canClearDate, boolean isWholedayStartdate, boolean isWholedayEnddate, boolean showSeconds, Show show) {
		DateTimeSelectorDialogFragment f = new DateTimeSelectorDialogFragment();

		Bundle args = new Bundle();
		args.putLong(ENTRY_TIME, initTimeMillis);
		args.putLong(MIN_TIME, minTimeMillis);
		args.putLong(MAX_TIME, maxTimeMillis);
		args.putBoolean(CAN_CLEAR_DATE, canClearDate);
		args.putBoolean(IS_WHOLEDAY, isWholedayStartdate);
		args.putBoolean(IS_WHOLEDAY_END_DATE, isWholedayEnddate);
		args.putBoolean(SHOW_SECONDS, showSeconds);
		args.putSerializable(SHOW, show);
		
		f.setArguments(args);
		f.setFragmentTag(FRAGMENT_TAG);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The current time is only a fallback for a missing key, and newInstance always puts
			// one.
			time_init = getArguments().getLong(ENTRY_TIME, new GregorianCalendar().getTimeInMillis());
			time_min = getArguments().getLong(MIN_TIME);
			time_max = getArguments().getLong(MAX_TIME);
			canClearDate = getArguments().getBoolean(CAN_CLEAR_DATE, false);
			isWholeday = getArguments().getBoolean(IS_WHOLEDAY, false);
			isWholedayEnd = getArguments().getBoolean(IS_WHOLEDAY_END_DATE, false);
			showSeconds = getArguments().getBoolean(SHOW_SECONDS, false);
			show = (Show) getArguments().getSerializable(SHOW);

			// The fields are filled in the default time zone; a picker that is never shown keeps
			// these initial values in the result, so TIME_ONLY keeps the initial date.
			Calendar initCalendar = Calendar.getInstance();
			initCalendar.setTimeInMillis(time_init);
			year = initCalendar.get(Calendar.YEAR);
			month = initCalendar.get(Calendar.MONTH);
			day = initCalendar.get(Calendar.DAY_OF_MONTH);
			hour = initCalendar.get(Calendar.HOUR_OF_DAY);
			minute = initCalendar.get(Calendar.MINUTE);
			second = initCalendar.get(Calendar.SECOND);
		}
	}

	protected int mLayoutID;
	boolean twoPage;
	protected OnDateSetListener onDateSetListener;
	protected TextView mTitleText;
	protected ViewGroup mContainer;
	DatePicker mDatePicker;
	TimePicker mTimePicker;
	View separator;
	Button todayBtn;
	private BoundedLinearLayout dialogLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		dialogLayout = (BoundedLinearLayout) super.onCreateView(inflater, container, savedInstanceState);

		// Example: a phone, DATE_AND_TIME and not whole-day gives two pages; the same mode on a
		// tablet shows both pickers at once.
		twoPage = !isWholeday && this.show == Show.DATE_AND_TIME && isPhone;

		mContainer = (ViewGroup) inflater.inflate(R.layout.dialog_content_datepicker, container, false);

		mDatePicker = (DatePicker) mContainer.findViewById(R.id.datePicker);
		separator = (View) mContainer.findViewById(R.id.separator);
		mTimePicker = (TimePicker) mContainer.findViewById(R.id.timePicker);
		todayBtn = (Button) mContainer.findViewById(R.id.btnToday);
		todayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Calendar calendar = Calendar.getInstance();
				// Setting HOUR_OF_DAY past 23 rolls over, because Calendar is lenient by default:
				// 23:30 becomes 00:30 on the next day; minutes and seconds keep their current
				// values.
				calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) + 1); // current time + 1h
				long timeInMs = calendar.getTimeInMillis();
				onDateSetListener.onDateSet(timeInMs);
				dismiss();
			}
		});
		setDialogTitle(R.string.jump_to_date);

		initDatePicker();
		initTimePicker();

		setVisibilities();
		

		initOnClickListeners();

                ((ViewGroup)dialogLayout.findViewById(R.id.dialogContent_fl)).addView(mContainer);
                return dialogLayout;  
	}

	private void initDatePicker() {
		mDatePicker.setCalendarViewShown(false);
		mDatePicker.updateDate(year, month, day);
		mDatePicker.setMinDate(time_min);
		mDatePicker.setMaxDate(time_max);
		mDatePicker.setFirstDayOfWeek(Calendar.MONDAY);
	}

	private void initTimePicker() {
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(hour);
		mTimePicker.setCurrentMinute(minute);
		mTimePicker.setCurrentSecond(second);
	}

	private void setVisibilities() {
		// Whole-day, the first page of a two-page dialog, DATE_ONLY and DATE_WITH_TODAY hide the
		// time picker; TIME_ONLY hides the date picker instead.
		if (isWholeday || twoPage || this.show == Show.DATE_ONLY || this.show == Show.DATE_WITH_TODAY) {
			hideSeparator();
			hideTime();
		} else if (this.show == Show.TIME_ONLY) {
			hideDate();
			hideSeparator();
		}
		
		if (this.show == Show.DATE_WITH_TODAY) {
			todayBtn.setVisibility(View.VISIBLE);
		}

		if (!showSeconds) {
			mTimePicker.hideSeconds();
		}
	}

	private void initOnClickListeners() {
		super.setAcceptOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOkClick();
			}
		});
		// The clear action is wired only when the caller allowed the date to be cleared.
		if (canClearDate) {
			super.setClearOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClearClick();
				}
			});
		}
		super.setCancelOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelClick();
			}
		});
		super.setCalendarOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swapDate();
			}
		});
	}

	/** TIME **/
	int hour;
	int minute;
	int second;

	/** DATE **/
	int year;
	int month;
	int day;

	/**
	 * On page one, the date is read from the picker; in a two-page dialog the next page is then
	 * shown and nothing is reported yet. Otherwise the time is read and the stored date and time
	 * are combined into one result.
	 */
	public void onOkClick() {
		logger.d("onClick() Set");
		if (firstPage) {
			setDate();
		}
		if (twoPage && firstPage) {
			showNextPage();
		} else {
			setTime();
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month, day, hour, minute, second);
			// calendar.set does not touch milliseconds, so they are zeroed to give whole-second
			// results.
			calendar.set(Calendar.MILLISECOND, 0);

			long timeInMs = calendar.getTimeInMillis();
			onDateSetListener.onDateSet(timeInMs);
			dismiss();
		}
	}

	public void onCancelClick() {
		logger.d("onClick() Cancel");
		onDateSetListener.onCancelDate();
		dismiss();
	}

	public void onClearClick() {
		logger.d("onClick() Clear Date");
		onDateSetListener.onClearDate();
		dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (onDateSetListener != null) {
			onDateSetListener.onCancelDate();
		}
	}

	public interface OnDateSetListener {
		public void onDateSet(long timeInMs);

		public void onCancelDate();

		public void onClearDate();
	}

	public void setOnDateSetListener(OnDateSetListener l) {
		this.onDateSetListener = l;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Before the base dismiss, re-enables adding tabs and navigation on the active tab and
		// selects that tab again.
		if (navigationController != null) {
			TabController tc = navigationController.getActiveTabController();
			if (tc != null) {
				navigationController.enableAddTab(true);
				navigationController.tabSelected(tc);
				navigationController.enableNavigation(tc.getCurrentLayerPosition());
			}
		}
		super.onDismiss(dialog);
	}

	private void swapDate() {
		// Toggles between spinners and the calendar view; on a tablet that is not whole-day, the
		// dialog widens to 450 dp for the calendar and shrinks back to 400 dp for the spinners.
		if (mDatePicker.getSpinnersShown()) {
			if (!isPhone && !isWholeday) {
				dialogLayout.setBoundedWidth((int) Graphics.convertDpToPixel(450));
			}
			mDatePicker.setSpinnersShown(false);
			mDatePicker.setCalendarViewShown(true);
		} else {
		    if(!isPhone && !isWholeday){
		        dialogLayout.setBoundedWidth((int)Graphics.convertDpToPixel(400));
		    }
			mDatePicker.setSpinnersShown(true);
			mDatePicker.setCalendarViewShown(false);
		}
	}

	/**
	 * Becomes false once a two-page dialog moves to its time page, so the next OK skips setDate
	 * and keeps the date stored on page one.
	 */
	boolean firstPage = true;

	private void hideSeparator() {
		separator.setVisibility(View.GONE);
	}

	private void hideTime() {
		mTimePicker.setVisibility(View.GONE);
	}

	private void showTime() {
		mTimePicker.setVisibility(View.VISIBLE);
	}

	private void hideDate() {
		mDatePicker.setVisibility(View.GONE);
	}

	private void showNextPage() {
		/* PAGE 2 */
		hideDate();
		showTime();
		firstPage = false;
		// Removing the calendar listener stops the date toggle while the date picker is hidden on
		// page two.
		super.setCalendarOnClickListener(null);
	}

	private void setTime() {
		hour = mTimePicker.getCurrentHour();
		minute = mTimePicker.getCurrentMinute();
		second = mTimePicker.getCurrentSecond();
	}

	private void setDate() {
		year = mDatePicker.getYear();
		month = mDatePicker.getMonth();
		day = mDatePicker.getDayOfMonth();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		logger.d("onDestroyView() - " + getFragmentTag());
		// Only the title and the two pickers are released; the other view fields keep their
		// references.
		mTitleText = null;
		mDatePicker = null;
		mTimePicker = null;
	}
}
