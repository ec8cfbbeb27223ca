package de.fentaro.gwx4.widget.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx4.R;

import java.util.Locale;

/**
 * Base of the layouts that place BlockViews over day columns. Child 0 is a TimeRulerView found
 * by id in ensureChildren; every other child is a BlockView whose bounds the subclass computes in
 * onMeasure (setBounds) and applies in onLayout.
 * 
 * For timed grids it also provides the vertical scale and the drawing of the hour grid. The scale
 * shows the hours before TimeRulerView.START_HOUR and from TimeRulerView.END_HOUR on at half the
 * hour height, the hours between at the full hour height; CalendarFragment.getTouchedHour reads
 * touches on the same scale.
 */
public abstract class BlocksLayout extends ViewGroup {

	/**
	 * Number of day columns; must be positive before layout.
	 */
	protected int mColumns = 1;

	/**
	 * The ruler of a timed grid, set by ensureChildren. Subclasses with their own ruler leave it
	 * null.
	 */
	protected TimeRulerView mRuler;

	private int mTodayColumn = -1;

	public BlocksLayout(Context context) {
		this(context, null);
	}

	public BlocksLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BlocksLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setColumns(int columns) {
		mColumns = columns;
		requestLayout();
	}

	/**
	 * Finds the ruler child. It must be present, since measuring, layout and drawing use it.
	 */
	public void ensureChildren() {
		mRuler = (TimeRulerView) findViewById(R.id.ruler);
		if (mRuler == null)
			throw new IllegalStateException("Must include a R.id.ruler view.");
	}

	/**
	 * Removes every block and keeps the ruler as child 0.
	 */
	public void removeAllBlocks() {
		ensureChildren();
		removeAllViews();
		addView(mRuler);
	}

	/**
	 * Index 1 keeps the ruler at index 0, so blocks are drawn over it.
	 */
	public void addBlock(BlockView blockView) {
		addView(blockView, 1);
	}

	/**
	 * Measures every visible BlockView to the size of its bounds.
	 */
	protected void measureChildren() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE && child instanceof BlockView) {
				BlockView block = (BlockView) child;
				int w = Math.max(0, block.getWidthOnStrip());
				int h = Math.max(0, block.getBottomOnStrip() - block.getTopOnStrip());
				block.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			}
		}
	}

	/**
	 * @param todayColumn 1-based column of today, -1 if today is not shown
	 */
	public void setTodayColumn(int todayColumn) {
		mTodayColumn = todayColumn;
		if (mRuler != null) {
			mRuler.setTodayColumn(todayColumn);
		}
		invalidate();
	}

	public int getTodayColumn() {
		return mTodayColumn;
	}

	/**
	 * Vertical position on the timed grid. For example, with an hour height of 90: 04:00 (-240)
	 * gives 180, 08:00 (0) gives 360, 12:30 (270) gives 765 and 20:00 (720) gives 1305.
	 * 
	 * @param minutes minutes since TimeRulerView.START_HOUR, as given by
	 *            TimeRulerView.getVerticalMinutes; negative before it
	 */
	protected int getTopForMinutes(int minutes) {
		int hourHeight = mRuler.getHourHeight();
		int fullMinutes = (TimeRulerView.END_HOUR - TimeRulerView.START_HOUR) * 60;
		int startTop = TimeRulerView.START_HOUR * hourHeight / 2;
		if (minutes < 0) {
			return (TimeRulerView.START_HOUR * 60 + minutes) * hourHeight / 120;
		} else if (minutes <= fullMinutes) {
			return startTop + minutes * hourHeight / 60;
		}
		return startTop + (TimeRulerView.END_HOUR - TimeRulerView.START_HOUR) * hourHeight
				+ (minutes - fullMinutes) * hourHeight / 120;
	}

	/**
	 * Height of the whole day on the timed grid: 16.5 hour heights.
	 */
	protected int getDayHeight() {
		return getTopForMinutes((24 - TimeRulerView.START_HOUR) * 60);
	}

	/**
	 * Draws the timed grid with the ruler's attributes: today's column background, the hour
	 * labels in the ruler area, hour dividers (when the ruler has horizontal dividers) and the
	 * column dividers.
	 */
	protected void drawHourGrid(Canvas canvas) {
		TimeRulerView ruler = mRuler;
		int width = getWidth();
		int height = getHeight();
		int rulerWidth = ruler.getRulerWidth();
		int columnWidth = (width - rulerWidth) / mColumns;

		// The today column is 1-based.
		int today = mTodayColumn - 1;
		if (today >= 0 && today < mColumns) {
			int left = rulerWidth + today * columnWidth;
			canvas.drawRect(left, 0, left + columnWidth, height, ruler.mTodayBackgroundPaint);
		}

		for (int hour = 0; hour < 24; hour++) {
			int top = getTopForMinutes((hour - TimeRulerView.START_HOUR) * 60);
			if (hour > 0 && ruler.mHorizontalDivider) {
				canvas.drawRect(0, top, width, top + TimeRulerView.DIVIDER_WIDTH, ruler.mDividerPaint);
			}
			String label = String.format(Locale.US, "%02d:00", hour);
			canvas.drawText(label, ruler.mLabelPaddingLeft, top - ruler.mLabelPaint.ascent() + 2, ruler.mLabelPaint);
		}

		for (int i = 0; i < mColumns; i++) {
			int left = rulerWidth + i * columnWidth;
			canvas.drawRect(left, 0, left + TimeRulerView.DIVIDER_WIDTH, height, ruler.mDividerPaint);
		}
	}
}
