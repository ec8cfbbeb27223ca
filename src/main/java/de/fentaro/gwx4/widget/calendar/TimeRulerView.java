/*
 * Holds the sizes, colors and paints shared by calendar time rulers, and converts timestamps to
 * minutes past START_HOUR. A constructor reads the styled XML attributes into the fields, falling
 * back to the field defaults, and only then builds the three paints from the resulting colors and
 * text size. Callers set the column count and today's column afterwards, and subclasses do the
 * measuring and drawing.
 */
package de.fentaro.gwx4.widget.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.util.FileLogger;

import java.util.TimeZone;

public class TimeRulerView extends View {
	static FileLogger.Logger logger = FileLogger.getLogger(TimeRulerView.class.getSimpleName());
	public static final int START_HOUR = 8;

	public static final int END_HOUR = 17;

	protected static final int DIVIDER_WIDTH = 1;

	protected Paint mDividerPaint;

	protected Paint mTodayBackgroundPaint;
	
	protected Paint mLabelPaint;

	protected int mHeaderHeight = 90;

	protected int mRulerWidth = 65;
	
	protected int mHourHeight = 90;

	protected int mColumns;

	protected boolean mHorizontalDivider = true;

	protected int mLabelTextSize = 20;

	protected int mLabelPaddingLeft = 8;
	
	protected int mLabelColor = Color.LTGRAY;

	protected int mDividerColor = Color.LTGRAY;
	
	protected int mTodayBackgroundColor = Color.YELLOW;
	
	/**
	 * Stays -1 until setTodayColumn is called with a column index.
	 */
	private int todayColumn = -1;

	protected Canvas mCanvas;

	/**
	 * Attributes must be read before initPaints, because each paint copies its color or text size
	 * from the fields when it is created, so later field changes do not reach the paints.
	 */
	public TimeRulerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttributesFromXml(context, attrs, defStyle);
		initPaints();
	}

	public TimeRulerView(Context context) {
		this(context, null);
	}

	public TimeRulerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void setAttributesFromXml(Context context, AttributeSet attrs, int defStyle) {
		// Attributes are read by position in the styleable array, each with the current field
		// value as default, so an attribute left out of XML keeps the initializer value and
		// mColumns stays 0 unless set here or later.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeRulerView, defStyle, 0);

		mHeaderHeight = a.getDimensionPixelSize(0, mHeaderHeight);
		mRulerWidth = a.getDimensionPixelSize(1, mRulerWidth);
		mHourHeight = a.getDimensionPixelSize(2, mHourHeight);
		mHorizontalDivider = a.getBoolean(3, mHorizontalDivider);
		mLabelTextSize = a.getDimensionPixelSize(4, mLabelTextSize);
		mLabelPaddingLeft = a.getDimensionPixelSize(5, mLabelPaddingLeft);
		mLabelColor = a.getColor(6, mLabelColor);
		mDividerColor = a.getColor(7, mDividerColor);
		mTodayBackgroundColor = a.getColor(8, mTodayBackgroundColor);
		mColumns = a.getInt(9, mColumns);

		a.recycle();
	}

	private void initPaints() {
		initDividerPaint();
		initTodayBackgroundPaint();
		initLabelPaint();
	}

	private void initDividerPaint() {
		mDividerPaint = new Paint();
		mDividerPaint.setColor(mDividerColor);
		mDividerPaint.setStyle(Paint.Style.FILL);
	}

	private void initTodayBackgroundPaint() {
		mTodayBackgroundPaint = new Paint();
		mTodayBackgroundPaint.setColor(mTodayBackgroundColor);
		mTodayBackgroundPaint.setStyle(Paint.Style.FILL);
	}

	private void initLabelPaint() {
		mLabelPaint = new Paint();
		mLabelPaint.setColor(mLabelColor);
		mLabelPaint.setTextSize(mLabelTextSize);
		mLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mLabelPaint.setAntiAlias(true);
	}

	public TimeRulerView(Context context, AttributeSet attrs, int defStyle, int columns) {
		this(context, attrs, defStyle);

		// Assigned after the delegated constructor, so this argument replaces any column count
		// read from XML.
		mColumns = columns;
	}

	public void setColumns(int columns) {
		mColumns = columns;
	}
	
	/**
	 * Uses the default time zone and ignores the date: 9:30 gives (9-8)*60+30 = 90, and times
	 * before START_HOUR come out negative, e.g. 7:15 gives -45.
	 */
	public int getVerticalMinutes(long timeMillis) {
		String tz = TimeZone.getDefault().getID();
		Time time = new Time(tz);
		time.set(timeMillis);
		return (time.hour-START_HOUR)*60 + time.minute;
	}

	/**
	 * Same formula and time zone as getVerticalMinutes.
	 */
	public int getHorizontalMinutes(long timeMillis) {
		String tz = TimeZone.getDefault().getID();
		Time time = new Time(tz);
		time.set(timeMillis);
		return (time.hour-START_HOUR)*60 + time.minute;
	}

	public int getHourHeight() {
		return mHourHeight;
	}

	public int getRulerWidth() {
		return mRulerWidth;
	}

	public int getHeaderHeight() {
		return mHeaderHeight;
	}

	public void setTodayColumn(int todayColumn) {
		this.todayColumn = todayColumn;
	}

	public int getTodayColumn() {
		return todayColumn;
	}
}
