package de.fentaro.gwx4.widget.calendar.weekly;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.widget.calendar.BlockView;
import de.fentaro.gwx4.widget.calendar.BlocksLayout;
import de.fentaro.gwx4.widget.calendar.TimeRulerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lays out the timed appointments of the shown days. The ruler takes the left mRulerWidth
 * pixels, the rest is split into mColumns equal day columns. Vertically a block spans its start
 * to end time on the compressed day scale of BlocksLayout. Blocks of one column that overlap
 * share the column side by side.
 */
public class WeeklyBlocksLayout extends BlocksLayout {
	private static FileLogger.Logger logger = FileLogger.getLogger(WeeklyBlocksLayout.class.getSimpleName());

	/** Minimum height of a block in dp, so that short entries stay readable and clickable. */
	private static final int MINIMUM_APPOINTMENT_HEIGHT = 20;

	/** Width of the column divider that BlocksLayout draws (TimeRulerView.DIVIDER_WIDTH). */
	private static final int DIVIDER_WIDTH = 1;

	private static final Comparator<BlockView> BY_START = new Comparator<BlockView>() {
		@Override
		public int compare(BlockView a, BlockView b) {
			// Earlier start first; of two with the same start the longer one first.
			if (a.getStartTime() != b.getStartTime()) {
				return a.getStartTime() < b.getStartTime() ? -1 : 1;
			}
			if (a.getEndTime() != b.getEndTime()) {
				return a.getEndTime() > b.getEndTime() ? -1 : 1;
			}
			return 0;
		}
	};

	public WeeklyBlocksLayout(Context context) {
		this(context, null);
	}

	public WeeklyBlocksLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WeeklyBlocksLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The hour grid is drawn by this layout, below the blocks.
		setWillNotDraw(false);
	}

	public int getRulerWidth() {
		return mRuler.getRulerWidth();
	}

	public int getHourHeight() {
		return mRuler.getHourHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ensureChildren();

		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = resolveSize(getDayHeight(), heightMeasureSpec);
		setMeasuredDimension(w, h);

		mRuler.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

		computeBounds(w);
		measureChildren();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mRuler.layout(0, 0, getWidth(), getHeight());

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE && child instanceof BlockView) {
				BlockView block = (BlockView) child;
				block.layout(block.getLeftOnStrip(), block.getTopOnStrip(), block.getRightOnStrip(),
						block.getBottomOnStrip());
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mRuler != null) {
			drawHourGrid(canvas);
		}
	}

	/**
	 * Sets the bounds of every visible block for the given layout width. Blocks outside the
	 * shown columns get empty bounds.
	 */
	private void computeBounds(int width) {
		int rulerWidth = mRuler.getRulerWidth();
		int columnWidth = (width - rulerWidth) / mColumns;

		List<List<BlockView>> columns = new ArrayList<List<BlockView>>();
		for (int i = 0; i < mColumns; i++) {
			columns.add(new ArrayList<BlockView>());
		}

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE && child instanceof BlockView) {
				BlockView block = (BlockView) child;
				if (block.getColumn() >= 0 && block.getColumn() < mColumns) {
					columns.get(block.getColumn()).add(block);
				} else {
					logger.w("block outside the shown columns: " + block.getColumn());
					block.setBounds(0, 0, 0, 0);
				}
			}
		}

		for (int column = 0; column < mColumns; column++) {
			layoutColumn(columns.get(column), rulerWidth + column * columnWidth, columnWidth);
		}
	}

	/**
	 * Places the blocks of one column. Blocks that overlap, directly or through others, form a
	 * group; each block of a group takes the first lane that is free at its top, and the group's
	 * lanes share the column width. For example, 09:00-11:00, 10:00-10:30 and 10:30-12:00 need two
	 * lanes, so each is half the column wide.
	 */
	private void layoutColumn(List<BlockView> blocks, int columnLeft, int columnWidth) {
		Collections.sort(blocks, BY_START);

		int minimumHeight = (int) (MINIMUM_APPOINTMENT_HEIGHT * getResources().getDisplayMetrics().density);
		int dayMinutes = (24 - TimeRulerView.START_HOUR) * 60;

		List<BlockView> group = new ArrayList<BlockView>();
		List<Integer> lanes = new ArrayList<Integer>();
		List<Integer> laneBottoms = new ArrayList<Integer>();
		int groupBottom = 0;

		for (BlockView block : blocks) {
			// The end is taken from the duration, so an end at midnight of the next day stays at
			// the bottom of this day instead of wrapping to the top.
			int startMinutes = mRuler.getVerticalMinutes(block.getStartTime());
			long durationMinutes = Math.max(0, (block.getEndTime() - block.getStartTime()) / 60000);
			int endMinutes = (int) Math.min(dayMinutes, startMinutes + durationMinutes);
			int top = getTopForMinutes(startMinutes);
			int bottom = Math.max(getTopForMinutes(endMinutes), top + minimumHeight);

			if (!group.isEmpty() && top >= groupBottom) {
				placeGroup(group, lanes, laneBottoms.size(), columnLeft, columnWidth);
				group.clear();
				lanes.clear();
				laneBottoms.clear();
			}

			int lane = 0;
			while (lane < laneBottoms.size() && laneBottoms.get(lane) > top) {
				lane++;
			}
			if (lane == laneBottoms.size()) {
				laneBottoms.add(bottom);
			} else {
				laneBottoms.set(lane, bottom);
			}
			groupBottom = group.isEmpty() ? bottom : Math.max(groupBottom, bottom);
			group.add(block);
			lanes.add(lane);
			// Left and right are set by placeGroup once the group's lane count is known.
			block.setBounds(0, top, 0, bottom);
		}
		if (!group.isEmpty()) {
			placeGroup(group, lanes, laneBottoms.size(), columnLeft, columnWidth);
		}
	}

	private void placeGroup(List<BlockView> group, List<Integer> lanes, int laneCount, int columnLeft, int columnWidth) {
		// The first pixel of the column is its divider.
		int laneWidth = (columnWidth - DIVIDER_WIDTH) / laneCount;
		for (int i = 0; i < group.size(); i++) {
			BlockView block = group.get(i);
			int left = columnLeft + DIVIDER_WIDTH + lanes.get(i) * laneWidth;
			block.setBounds(left, block.getTopOnStrip(), left + laneWidth, block.getBottomOnStrip());
		}
	}
}
