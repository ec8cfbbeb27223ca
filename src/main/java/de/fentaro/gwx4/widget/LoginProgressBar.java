package de.fentaro.gwx4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indeterminate progress bar of the login screen: a segment that sweeps along a faint track
 * while a login runs. It is hidden (but keeps its space) when idle.
 */
public class LoginProgressBar extends View {

	/** Time for one sweep across the track. */
	private static final long SWEEP_MILLIS = 1200;

	/** Height used for wrap_content, in dp. */
	private static final int DEFAULT_HEIGHT_DP = 4;

	private static final int TRACK_COLOR = 0x4DFFFFFF;

	private static final int SEGMENT_COLOR = 0xFF33B5E5;

	private final Paint mTrackPaint = new Paint();

	private final Paint mSegmentPaint = new Paint();

	private boolean mRunning;

	private long mStartTime;

	public LoginProgressBar(Context context) {
		this(context, null);
	}

	public LoginProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoginProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTrackPaint.setColor(TRACK_COLOR);
		mSegmentPaint.setColor(SEGMENT_COLOR);
		mSegmentPaint.setAntiAlias(true);
		setVisibility(INVISIBLE);
	}

	/**
	 * Back to the idle state: stopped and hidden.
	 */
	public void resetState() {
		mRunning = false;
		setVisibility(INVISIBLE);
	}

	/**
	 * Shows the bar and starts the sweep. Calling it while running keeps the sweep going.
	 */
	public void startAnimation() {
		if (!mRunning) {
			mRunning = true;
			mStartTime = SystemClock.uptimeMillis();
		}
		setVisibility(VISIBLE);
		invalidate();
	}

	/**
	 * Stops the sweep and hides the bar. Safe to call when already dismissed.
	 */
	public void dismiss() {
		mRunning = false;
		setVisibility(INVISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = (int) (DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		canvas.drawRect(0, 0, w, h, mTrackPaint);
		if (!mRunning) {
			return;
		}
		// The segment is a third of the width and enters from the left edge. For example, at half
		// of a sweep on a 300px bar it spans 100px to 200px.
		float fraction = ((SystemClock.uptimeMillis() - mStartTime) % SWEEP_MILLIS) / (float) SWEEP_MILLIS;
		float segment = w / 3f;
		float left = fraction * (w + segment) - segment;
		canvas.drawRect(Math.max(0, left), 0, Math.min(w, left + segment), h, mSegmentPaint);
		postInvalidate();
	}
}
