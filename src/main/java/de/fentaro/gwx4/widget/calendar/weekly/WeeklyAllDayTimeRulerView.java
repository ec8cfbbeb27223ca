/*
 * Ruler for the all-day strip of the weekly calendar, which sizes itself to the number of stacked
 * all-day rows and paints the column dividers and the all-day label. The owning layout calls
 * setHeaderCount before measuring it, so the height follows the packed rows.
 */
package de.fentaro.gwx4.widget.calendar.weekly;

import android.content.Context;
import android.graphics.Canvas;
import android.text.format.Time;
import android.util.AttributeSet;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.widget.calendar.TimeRulerView;

import java.util.TimeZone;

public class WeeklyAllDayTimeRulerView extends TimeRulerView {
	static FileLogger.Logger logger = FileLogger.getLogger(WeeklyAllDayTimeRulerView.class.getSimpleName());
	private int mHeaderCount;
	/**
	 * Kept apart from the base class field, and the overrides below read and write only this one.
	 */
	private int todayColumn = -1;
	
	public WeeklyAllDayTimeRulerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WeeklyAllDayTimeRulerView(Context context) {
		this(context, null);
	}

	public WeeklyAllDayTimeRulerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public int getVerticalMinutes(long timeMillis) {
		Time t = new Time(TimeZone.getDefault().getID());
		t.set(timeMillis);
		return (t.hour-START_HOUR)*60 + t.minute;
	}

	@Override
	public int getHorizontalMinutes(long timeMillis) {
		Time t = new Time(TimeZone.getDefault().getID());
		t.set(timeMillis);
		return (t.hour-START_HOUR)*60 + t.minute;
	}

	@Override
	public int getHourHeight() {
		return mHourHeight;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = mRulerWidth;
		// Each header row is half an hour height, so 2 rows with mHourHeight 90 ask for 90 px, and
		// a count of 0 asks for zero height.
		int h = mHeaderCount * (mHourHeight/2);

		w = resolveSize(w, widthMeasureSpec);
		h = resolveSize(h, heightMeasureSpec);

		setMeasuredDimension(w, h);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawColumns(canvas);
		drawLabel(canvas);
	}

	/**
	 * Needs mColumns above zero. Dividers start at the ruler edge, and the pixels left over from
	 * the integer division shift later dividers right: w 705 over 7 columns leaves 5, so from
	 * divider 3 on each adds one more pixel.
	 */
	private void drawColumns(Canvas canvas) {
		int w = getWidth() - mRulerWidth;
		int columnWidth = w / mColumns;
		int remaining = w%mColumns;

		int left = mRulerWidth;
		for(int i=0; i<mColumns; i++) {
			if(remaining > mColumns-i) {
				left += 1;
			}
			canvas.drawRect(left, 0, left + DIVIDER_WIDTH, getHeight(), mDividerPaint);
			left += columnWidth;
		}
	}

	private void drawLabel(Canvas canvas) {
		int y = mHourHeight/2;
		String allday = getResources().getString(R.string.all_day);
		float w = mLabelPaint.measureText(allday);
		// Labels over 9 characters (the same test the layout uses to double the header count) are
		// drawn one word per line, right-aligned 3 px inside the ruler and stepped down by the
		// text height plus 6.
		if (allday.length()>9){
			y -= 8;
			for (String word : allday.split(" ")) {
				canvas.drawText(word, mRulerWidth - mLabelPaint.measureText(word) - 3, y, mLabelPaint);
				y += -mLabelPaint.ascent() - mLabelPaint.descent() + 6;

			}
		} else
			canvas.drawText(allday, mRulerWidth - w - 1, y - 8, mLabelPaint);
	}

	@Override
	public int getRulerWidth() {
		return mRulerWidth;
	}

	@Override
	public int getHeaderHeight() {
		return mHeaderHeight;
	}

	@Override
	public void setTodayColumn(int todayColumn) {
		this.todayColumn = todayColumn;
	}

	@Override
	public int getTodayColumn() {
		return todayColumn;
	}
	
	public void setHeaderCount(int count) {
		mHeaderCount = count;
	}
}
