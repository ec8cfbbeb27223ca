package de.fentaro.gwx4.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Underlines the current page of a ViewPager: a bar of 1/count of the width that follows the
 * pager while it scrolls. With fading on, the bar fades out a while after the pager comes to
 * rest and shows again when it moves.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private static final int SELECTED_COLOR = 0xFF33B5E5;

	/** Time the bar stays fully visible after the pager comes to rest. */
	private static final int FADE_DELAY = 300;

	/** Duration of the fade out. */
	private static final int FADE_LENGTH = 400;

	/** Interval between two fade steps. */
	private static final int FADE_FRAME = 30;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ViewPager mViewPager;

	private int mCurrentPage;

	private float mPositionOffset;

	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

	private boolean mFades = true;

	private final Runnable mFadeRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mFades) {
				return;
			}
			int alpha = Math.max(0, mPaint.getAlpha() - 255 * FADE_FRAME / FADE_LENGTH);
			mPaint.setAlpha(alpha);
			invalidate();
			if (alpha > 0) {
				postDelayed(this, FADE_FRAME);
			}
		}
	};

	public UnderlinePageIndicator(Context context) {
		this(context, null);
	}

	public UnderlinePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UnderlinePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setColor(SELECTED_COLOR);
	}

	/**
	 * @param fades true to let the bar fade out while the pager rests
	 */
	public void setFades(boolean fades) {
		if (fades == mFades) {
			return;
		}
		mFades = fades;
		removeCallbacks(mFadeRunnable);
		if (fades) {
			postDelayed(mFadeRunnable, FADE_DELAY);
		} else {
			mPaint.setAlpha(255);
			invalidate();
		}
	}

	/**
	 * Follows the given pager, which must already have its adapter. The indicator becomes the
	 * pager's OnPageChangeListener.
	 */
	public void setViewPager(ViewPager viewPager) {
		if (mViewPager == viewPager) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.setOnPageChangeListener(null);
		}
		mViewPager = viewPager;
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = viewPager.getCurrentItem();
		mPositionOffset = 0;
		invalidate();
		if (mFades) {
			removeCallbacks(mFadeRunnable);
			postDelayed(mFadeRunnable, FADE_DELAY);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null) {
			return;
		}
		int count = mViewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		int left = getPaddingLeft();
		float pageWidth = (getWidth() - left - getPaddingRight()) / (float) count;
		// For example, page 1 of 3 half scrolled to page 2 on a 300px bar spans 150px to 250px.
		float barLeft = left + pageWidth * (mCurrentPage + mPositionOffset);
		canvas.drawRect(barLeft, getPaddingTop(), barLeft + pageWidth, getHeight() - getPaddingBottom(), mPaint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		mPositionOffset = positionOffset;
		if (mFades) {
			removeCallbacks(mFadeRunnable);
			mPaint.setAlpha(255);
		}
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		// A page chosen without scrolling (setCurrentItem without smooth scroll) moves the bar
		// here; while scrolling, onPageScrolled has already placed it.
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			invalidate();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		if (state == ViewPager.SCROLL_STATE_IDLE && mFades) {
			removeCallbacks(mFadeRunnable);
			postDelayed(mFadeRunnable, FADE_DELAY);
		}
	}
}
