/*
 * Picks a time of day on NumberPicker spinners: hours, minutes and seconds, plus an AM/PM spinner
 * shown only in 12 hour mode. The hour is kept in mHour as 0-23. The hour and AM/PM listeners
 * refresh it from the spinners through readHour, and updateHourSpinner writes it back whenever the
 * mode or the hour is set. Minutes and seconds are read and written directly on their spinners.
 */
package de.fentaro.gwx4.widget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Time picker with hours, minutes and seconds, each on its own spinner. The framework picker has
 * no seconds. In 12 hour mode the hour spinner runs from 1 to 12 and an AM/PM spinner follows.
 */
public class TimePicker extends LinearLayout {

	/**
	 * Pads to two digits, so 5 shows as 05; Locale.US keeps the digits ASCII whatever the device
	 * locale.
	 */
	private static final NumberPicker.Formatter TWO_DIGITS = new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
			return String.format(Locale.US, "%02d", value);
		}
	};

	private final NumberPicker mHourSpinner;

	private final NumberPicker mMinuteSpinner;

	private final TextView mSecondDivider;

	private final NumberPicker mSecondSpinner;

	private final NumberPicker mAmPmSpinner;

	private boolean mIs24HourView = true;

	/** Hour of day 0-23, kept apart from the spinners so that switching modes keeps it. */
	private int mHour;

	public TimePicker(Context context) {
		this(context, null);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		mHourSpinner = addSpinner(context);
		mHourSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Keeps mHour in step with scrolling, so getCurrentHour reflects what the user
				// picked.
				mHour = readHour();
			}
		});
		addDivider(context);
		mMinuteSpinner = addSpinner(context);
		mMinuteSpinner.setMaxValue(59);
		mMinuteSpinner.setFormatter(TWO_DIGITS);
		mSecondDivider = addDivider(context);
		mSecondSpinner = addSpinner(context);
		mSecondSpinner.setMaxValue(59);
		mSecondSpinner.setFormatter(TWO_DIGITS);

		mAmPmSpinner = addSpinner(context);
		mAmPmSpinner.setMaxValue(1);
		// Value 0 shows the locale's first string (AM) and 1 the second (PM); readHour and
		// updateHourSpinner rely on this order.
		mAmPmSpinner.setDisplayedValues(new DateFormatSymbols().getAmPmStrings());
		mAmPmSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mHour = readHour();
			}
		});

		// Runs only after every spinner exists, since it touches the AM/PM spinner; it sets up the
		// default 24 hour mode.
		updateHourSpinner();
	}

	private NumberPicker addSpinner(Context context) {
		NumberPicker spinner = new NumberPicker(context);
		spinner.setMinValue(0);
		// Keeps the spinner's inner text field from taking focus.
		spinner.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return spinner;
	}

	private TextView addDivider(Context context) {
		TextView divider = new TextView(context);
		divider.setText(":");
		divider.setGravity(Gravity.CENTER);
		int padding = (int) (4 * getResources().getDisplayMetrics().density);
		divider.setPadding(padding, 0, padding, 0);
		addView(divider, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return divider;
	}

	/**
	 * Sets the hour spinner's range and value for the current mode from mHour.
	 */
	private void updateHourSpinner() {
		if (mIs24HourView) {
			mAmPmSpinner.setVisibility(GONE);
			mHourSpinner.setDisplayedValues(null);
			mHourSpinner.setMinValue(0);
			mHourSpinner.setMaxValue(23);
			mHourSpinner.setFormatter(TWO_DIGITS);
			mHourSpinner.setValue(mHour);
		} else {
			mAmPmSpinner.setVisibility(VISIBLE);
			mHourSpinner.setMinValue(1);
			mHourSpinner.setMaxValue(12);
			mHourSpinner.setFormatter(null);
			// 0 and 12 show as 12; 13 shows as 1 PM.
			int hour12 = mHour % 12;
			mHourSpinner.setValue(hour12 == 0 ? 12 : hour12);
			mAmPmSpinner.setValue(mHour < 12 ? 0 : 1);
		}
	}

	/**
	 * Hour of day 0-23 from the spinners.
	 */
	private int readHour() {
		if (mIs24HourView) {
			return mHourSpinner.getValue();
		}
		// For example, 12 AM gives 12 % 12 + 0 = 0, 12 PM gives 0 + 12 = 12 and 1 PM gives 1 + 12
		// = 13.
		return mHourSpinner.getValue() % 12 + (mAmPmSpinner.getValue() == 1 ? 12 : 0);
	}

	public void setIs24HourView(Boolean is24HourView) {
		// Returns early when the mode is unchanged. A real switch keeps mHour, so 13 becomes 1 PM
		// in 12 hour mode.
		if (is24HourView == mIs24HourView) {
			return;
		}
		mIs24HourView = is24HourView;
		updateHourSpinner();
	}

	public Integer getCurrentHour() {
		return mHour;
	}

	public void setCurrentHour(Integer currentHour) {
		// Expects 0-23. It is stored first, because updateHourSpinner derives the shown values
		// from mHour.
		mHour = currentHour;
		updateHourSpinner();
	}

	public Integer getCurrentMinute() {
		return mMinuteSpinner.getValue();
	}

	public void setCurrentMinute(Integer currentMinute) {
		mMinuteSpinner.setValue(currentMinute);
	}

	public Integer getCurrentSecond() {
		return mSecondSpinner.getValue();
	}

	public void setCurrentSecond(Integer currentSecond) {
		mSecondSpinner.setValue(currentSecond);
	}

	/**
	 * Hides the seconds spinner. The seconds keep the value they had.
	 */
	public void hideSeconds() {
		// Hides the divider too, so no stray colon is left after the minutes.
		mSecondDivider.setVisibility(GONE);
		mSecondSpinner.setVisibility(GONE);
	}
}
