package de.fentaro.gwx4.widget.calendar.weekly;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Graphics;
import de.fentaro.gwx4.widget.calendar.BlockView;
import de.fentaro.gwx4.widget.calendar.BlocksLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * Lays out a week's all-day appointments as horizontal bars across mColumns day columns.
 * Overlapping bars are stacked in rows that are half an hour high.
 */
public class WeeklyAllDayBlocksLayout extends BlocksLayout {
	private static FileLogger.Logger logger = FileLogger.getLogger(WeeklyAllDayBlocksLayout.class.getSimpleName());
	private WeeklyAllDayTimeRulerView mRulerView;
	private int columnWidth;
	private long startMillis;
	private int todayColumn = -1;
	private boolean isPhone = false;
	private Set<BlockView> blocksPacked = new HashSet<BlockView>();
	private static final int MINIMUM_APPOINTMENT_WIDTH = 15;

	public WeeklyAllDayBlocksLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WeeklyAllDayBlocksLayout(Context context) {
		this(context, null);
	}

	public WeeklyAllDayBlocksLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public void ensureChildren() {
		mRulerView = (WeeklyAllDayTimeRulerView) findViewById(R.id.fullDayRuler);
		// The ruler is required, since measuring and layout use it without a null check.
		if(mRulerView==null)
			throw new IllegalStateException("Must include a R.id.blocks_ruler view.");
	}

	@Override
	public void removeAllBlocks() {
		ensureChildren();
		removeAllViews();
		// removeAllViews also drops the ruler, so it is added back as child 0.
		addView(mRulerView);
	}

	@Override
	public void addBlock(BlockView blockView) {
		// Index 1 keeps the ruler at index 0, so blocks are drawn over it.
		addView(blockView, 1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		logger.d("onMeasure");

		ensureChildren();

		// Must run before the ruler is measured, because the ruler's height comes from the header
		// count set here.
		tryMeasure();

		// measure ruler again! Forced: measure() skips a view already measured with these specs, so
		// the ruler would keep the height of an earlier header count (0 while the strip was empty).
		mRulerView.forceLayout();
		mRulerView.measure(widthMeasureSpec, heightMeasureSpec);

		int w = mRulerView.getMeasuredWidth();

		int h = mRulerView.getMeasuredHeight();
		// The 6 extra pixels match the +6 that onLayout adds to each block's right and bottom.
		if(!isPhone && blocksPacked.size()>0) h += 6;

		w = resolveSize(w, widthMeasureSpec);
		h = resolveSize(h, heightMeasureSpec);

		setMeasuredDimension(w, h);

		measureChildren();
	}

	/**
	 * Tries to measure bounds with start and end times set
	 */
	private void tryMeasure() {
		// Width is 0 before the first layout, so bounds and header count keep their previous
		// values.
		if(getWidth()==0)return;

		WeeklyAllDayTimeRulerView ruler = mRulerView;
		int rulerWidth = ruler.getRulerWidth();
		// For example, a width of 765 with a 65px ruler and 7 columns gives 100px per column.
		columnWidth = (getWidth() - rulerWidth) / mColumns;

		int childCount = getChildCount();

		blocksPacked.clear();

		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if(child.getVisibility() != GONE && child instanceof BlockView) {
				BlockView boundsView = (BlockView) child;
				// End of the visible range: mColumns days after startMillis.
				long cutoff = 24*60*60*1000*mColumns;
				// Blocks that start before startMillis are clamped to the left edge, and their end
				// is clamped to the cutoff.
				long startOffsetMillis = Math.max(boundsView.getStartTime() - startMillis, 0);
				long endOffsetMillis = Math.min(cutoff, boundsView.getEndTime() - startMillis);
				// An end before startMillis is stretched to the cutoff, so the bar spans to the
				// last column.
				if(endOffsetMillis < 0) {
					endOffsetMillis = cutoff;
				}

				int startMinutes = (int) (startOffsetMillis/60/1000);
				int endMinutes = (int) (endOffsetMillis/60/1000);

				int left = getWidthForMinutes(startMinutes) + rulerWidth;
				int right = getWidthForMinutes(endMinutes) + rulerWidth;
				// The check is in pixels, but the widened bar gets MINIMUM_APPOINTMENT_WIDTH
				// converted from dp.
				if (right - left < MINIMUM_APPOINTMENT_WIDTH) {
					right = left + (int) Graphics.convertDpToPixel(MINIMUM_APPOINTMENT_WIDTH);
				}
				int h = (ruler).getHourHeight() / 2;
				logger.d("tryMeasure add to bounds left:"+left + " top:"+0+" right:"+right+" bottom:"+h);
				boundsView.setBounds(left, 0, right, h);
				blocksPacked.add(boundsView);
			}
		}

		// With two or more blocks, packBlocks refills blocksPacked and sets the header count to
		// the number of rows.
		if(blocksPacked.size() > 1) {
			Set<BlockView> boundsToPack = new HashSet<BlockView>();
			boundsToPack.addAll(blocksPacked);
			blocksPacked.clear();
			packBlocks(boundsToPack, getWidth()-rulerWidth, (ruler).getHourHeight()/2);
		}
		else {
			// With at most one block, the count doubles when the label is longer than 9
			// characters, because the ruler then draws it one word per line.
			if (getResources().getString(R.string.all_day).length()>9){
				mRulerView.setHeaderCount(blocksPacked.size()*2);
			} else
				mRulerView.setHeaderCount(blocksPacked.size());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		logger.d("onLayout");

		WeeklyAllDayTimeRulerView mRulerView = this.mRulerView;
		mRulerView.layout(0, 0, getWidth(), getHeight());

		if(blocksPacked!=null) {
			for(BlockView blockView : blocksPacked) {
				logger.d("onLayout left:"+blockView.getLeftOnStrip() + " top:"+blockView.getTopOnStrip()
						+" right:"+blockView.getRightOnStrip()+" bottom:"+blockView.getBottomOnStrip());
				// Each block extends 6px beyond its bounds to the right and bottom.
				blockView.layout(blockView.getLeftOnStrip(), blockView.getTopOnStrip(),
						blockView.getRightOnStrip()+6, blockView.getBottomOnStrip()+6);
			}
		}
	}

	/**
	 * Greedy packing fills each row with the widest block that overlaps nothing already in it,
	 * then opens a new row.
	 */
	private void packBlocks(Set<BlockView> boundsToPack, int position, int height) {
		logger.d("packBounds boundsPacked count:" + blocksPacked.size());

		Set<BlockView> boundsInRow = new HashSet<BlockView>();
		int row = 0;
		while (!boundsToPack.isEmpty()) {
			//get next available bounds that fits in row
			BlockView selectedBound = getNextToFit(boundsToPack, boundsInRow);
			while (!boundsToPack.isEmpty() && selectedBound != null) {
				// Row r spans height*r to height*(r+1).
				selectedBound.setBounds(selectedBound.getLeftOnStrip(), height * (row), selectedBound.getRightOnStrip(), height * (row + 1));
				boundsToPack.remove(selectedBound);
				boundsInRow.add(selectedBound);
				blocksPacked.add(selectedBound);
				selectedBound = getNextToFit(boundsToPack, boundsInRow);
			}
			row++;
			boundsInRow.clear();
		}
		mRulerView.setHeaderCount(row);
	}

	/**
	 * 
	 * Find bounds in the list that do not overlap any bounds in the row and are the widest
	 * 
	 * @param boundsToPack List of bounds to fit in
	 * @param boundsInRow Row to fit bounds in
	 * @return Widest bounds from list that fit in row, or null if none fits
	 */
	private BlockView getNextToFit(Set<BlockView> boundsToPack, Set<BlockView> boundsInRow) {
		BlockView returnValue = null;
		for (BlockView boundToPack : boundsToPack) {
			boolean wrong = false;
			for (BlockView boundInRow : boundsInRow) {
				if (intersect(boundToPack.getLeftOnStrip(), boundToPack.getRightOnStrip(), boundInRow.getLeftOnStrip(), boundInRow.getRightOnStrip())) {
					wrong = true;
					break;
				}
			}
			if (wrong)
				continue;
			// Only a strictly wider block replaces the current pick. Ties depend on HashSet
			// iteration order.
			if (returnValue == null || (returnValue.getWidthOnStrip()) < boundToPack.getWidthOnStrip()) {
				returnValue = boundToPack; 
			}
		}
		return returnValue;
	}

	/**
	 * Checks if two blocks overlaps
	 * 
	 * @param start1 Left position of the first block
	 * @param end1 Right position of the first block
	 * @param start2 Left position of the second block
	 * @param end2 Right position of the second block
	 * @return True if the two blocks overlap
	 */
	public boolean intersect(int start1, int end1, int start2, int end2) {
		// Edges that only touch (end1 == start2) do not count as overlapping.
		return start1 < end2 && start2 < end1;
	}

	private int getWidthForMinutes(int minutes) {
		// One column covers 1440 minutes. For example, 720 minutes in a 100px column gives 50px.
		// Float arithmetic avoids truncation until the final cast.
		return (int) ((float) columnWidth * minutes / 60 / 24);
	}

	@Override
	public void setTodayColumn(int today) {
		this.todayColumn = today;
		// Also forwarded so the ruler holds the same value.
		mRulerView.setTodayColumn(today);
	}

	@Override
	public int getTodayColumn() {
		return todayColumn;
	}

	public void setStartMillis(long startMillis) {
		logger.d("week start time: " + DateConverter.getTimestampInGenWorldFormat(true, startMillis));
		this.startMillis = startMillis;
	}

	public void setIsPhone(boolean isPhone) {
		this.isPhone = isPhone;
	}
}
