package de.fentaro.gwx4.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout whose measured width and height never exceed a bound. A bound of 0 means
 * unbounded. Initial bounds can be given in XML with android:maxWidth and android:maxHeight.
 */
public class BoundedLinearLayout extends LinearLayout {

	/**
	 * Framework attributes read from XML. obtainStyledAttributes needs them in ascending id order,
	 * which maxWidth (0x0101011f) before maxHeight (0x01010120) is.
	 */
	private static final int[] BOUNDS_ATTRS = { android.R.attr.maxWidth, android.R.attr.maxHeight };

	private int mBoundedWidth;

	private int mBoundedHeight;

	public BoundedLinearLayout(Context context) {
		super(context);
	}

	public BoundedLinearLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BoundedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, BOUNDS_ATTRS, defStyle, 0);
		mBoundedWidth = a.getDimensionPixelSize(0, 0);
		mBoundedHeight = a.getDimensionPixelSize(1, 0);
		a.recycle();
	}

	/**
	 * @param boundedWidth maximum width in pixels, 0 for none
	 */
	public void setBoundedWidth(int boundedWidth) {
		mBoundedWidth = boundedWidth;
		requestLayout();
	}

	/**
	 * @param boundedHeight maximum height in pixels, 0 for none
	 */
	public void setBoundedHeight(int boundedHeight) {
		mBoundedHeight = boundedHeight;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(bound(widthMeasureSpec, mBoundedWidth), bound(heightMeasureSpec, mBoundedHeight));
	}

	/**
	 * An unspecified spec becomes AT_MOST the bound; any other spec keeps its mode with the size
	 * cut to the bound. For example, EXACTLY 1200 with a bound of 600 gives EXACTLY 600.
	 */
	private static int bound(int measureSpec, int bound) {
		if (bound <= 0) {
			return measureSpec;
		}
		int mode = MeasureSpec.getMode(measureSpec);
		if (mode == MeasureSpec.UNSPECIFIED) {
			return MeasureSpec.makeMeasureSpec(bound, MeasureSpec.AT_MOST);
		}
		if (MeasureSpec.getSize(measureSpec) > bound) {
			return MeasureSpec.makeMeasureSpec(bound, mode);
		}
		return measureSpec;
	}
}
