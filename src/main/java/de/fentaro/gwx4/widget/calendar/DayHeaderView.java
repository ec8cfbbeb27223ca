package de.fentaro.gwx4.widget.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

/**
 * Header of one day column of the calendar: the weekday name above the date. The column of
 * today is highlighted.
 */
public class DayHeaderView extends LinearLayout {

	/**
	 * Date formats of the header's second line. They are shared, so they may only be used on the
	 * UI thread.
	 */
	public static final SimpleDateFormat PHONE_DATE_FORMAT = new SimpleDateFormat("d.M.");

	public static final SimpleDateFormat TABLET_DATE_FORMAT = new SimpleDateFormat("d. MMMM");

	private static final int TEXT_COLOR = 0xFF333333;

	private static final int BACKGROUND_COLOR = 0xFFF2F2F2;

	private static final int TODAY_BACKGROUND_COLOR = 0xFFFFE9A0;

	private static final int TEXT_SIZE_SP = 14;

	private static final int SMALLER_TEXT_SIZE_SP = 11;

	private final TextView mDayName;

	private final TextView mDayOfMonth;

	/**
	 * 1-based position of the day among the shown days.
	 */
	private final int mColumn;

	/**
	 * @param dayName the weekday name shown in the first line
	 * @param column 1-based position of the day among the shown days
	 */
	public DayHeaderView(Context context, String dayName, int column) {
		super(context);
		mColumn = column;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		int padding = (int) (2 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		setBackgroundColor(BACKGROUND_COLOR);

		mDayName = createLine(context);
		mDayName.setTypeface(Typeface.DEFAULT_BOLD);
		mDayName.setText(dayName);
		mDayOfMonth = createLine(context);
	}

	private TextView createLine(Context context) {
		TextView line = new TextView(context);
		line.setTextColor(TEXT_COLOR);
		line.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
		line.setMaxLines(1);
		line.setEllipsize(TextUtils.TruncateAt.END);
		line.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return line;
	}

	/**
	 * Smaller text for narrow columns on phones.
	 */
	public void setSmallerFonts() {
		mDayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, SMALLER_TEXT_SIZE_SP);
		mDayOfMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, SMALLER_TEXT_SIZE_SP);
	}

	/**
	 * @param dayOfMonth the formatted date, see PHONE_DATE_FORMAT and TABLET_DATE_FORMAT
	 */
	public void setDayOfMonth(String dayOfMonth) {
		mDayOfMonth.setText(dayOfMonth);
	}

	public void setTodayHeader(boolean today) {
		setBackgroundColor(today ? TODAY_BACKGROUND_COLOR : BACKGROUND_COLOR);
	}

	@Override
	public String toString() {
		return "DayHeaderView column " + mColumn + ": " + mDayName.getText() + " " + mDayOfMonth.getText();
	}
}
