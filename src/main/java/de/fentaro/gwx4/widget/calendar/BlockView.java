package de.fentaro.gwx4.widget.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.cache.MemoryCache;
import de.fentaro.gwx4.core.entity.ObjectType;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One appointment, holiday or phone call in the calendar. The setters take the entry's data,
 * populate() prepares the text and colours, and the view draws a tinted box with a stripe in the
 * colour of its AppointmentType, the title, location and time, and markers for holidays, absences,
 * confidential and personal entries.
 * 
 * The box leaves SHADOW_OFFSET pixels free at the right and bottom, where the shadow of a
 * highlighted block is drawn; the layouts give each block that much extra room.
 */
public class BlockView extends View {

	/**
	 * Whose calendar an entry belongs to; decides the colour. ONLY_ME to COLLEAGUE_4 are the
	 * colours handed out to selected participants, in this order.
	 */
	public enum AppointmentType {
		ONLY_ME, COLLEAGUE_1, COLLEAGUE_2, COLLEAGUE_3, COLLEAGUE_4, WITH_OTHERS, PHONE_CALL
	}

	/** Free room at the right and bottom edge for the shadow, in pixels. */
	private static final int SHADOW_OFFSET = 6;

	private static final int COLOR_WITH_OTHERS = 0xFF78909C;

	private static final int COLOR_PHONE_CALL = 0xFF9E9E9E;

	private static final int COLOR_HOLIDAY_APPROVED = 0xFF43A047;

	private static final int COLOR_HOLIDAY_NOT_APPROVED = 0xFFFB8C00;

	private static final int COLOR_TEXT = 0xFF212121;

	private static final int COLOR_SHADOW = 0x66000000;

	/** Share of the entry colour in the body's fill; the rest is white. */
	private static final float BODY_TINT = 0.3f;

	/** Share of the entry colour in the body's fill while pressed. */
	private static final float PRESSED_TINT = 0.5f;

	private static final int TEXT_SIZE_SP = 12;

	private static final int STRIPE_WIDTH_DP = 4;

	private static final int PADDING_DP = 3;

	private static final int MARKER_SIZE_DP = 16;

	private String mBlockId;

	private final Set<String> mTeamFilter = new LinkedHashSet<String>();

	private AppointmentType mAppointmentType;

	private boolean mWholeDay;

	private boolean mMultiDay;

	private boolean mCasAway;

	private boolean mHoliday;

	private boolean mApproved;

	private boolean mConfidential;

	private boolean mPersonally;

	private ObjectType mObjectType;

	private String mTitle;

	private String mLocation;

	private long mStartTime;

	private long mEndTime;

	private int mColumn;

	private boolean mDrawShadow;

	/** Bounds on the all-day strip, set and read by the all-day layout while packing. */
	private int mLeftOnStrip;

	private int mTopOnStrip;

	private int mRightOnStrip;

	private int mBottomOnStrip;

	/** Text lines built by populate(), drawn top to bottom. */
	private final ArrayList<String> mLines = new ArrayList<String>();

	/** Marker icons (MemoryCache drawable ids) built by populate(). */
	private final ArrayList<Integer> mMarkers = new ArrayList<Integer>();

	private int mColor;

	private int mBodyColor;

	private int mPressedBodyColor;

	private final Paint mFillPaint = new Paint();

	private final TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	private final float mDensity;

	public BlockView(Context context) {
		super(context);
		mDensity = getResources().getDisplayMetrics().density;
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		mTitlePaint.setColor(COLOR_TEXT);
		mTitlePaint.setTextSize(textSize);
		mTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTextPaint.setColor(COLOR_TEXT);
		mTextPaint.setTextSize(textSize);
		applyColorScheme();
	}

	/**
	 * @return the GGUID given to setAppointmentId
	 */
	public String getBlockId() {
		return mBlockId;
	}

	public void setAppointmentId(String appointmentId) {
		mBlockId = appointmentId;
	}

	/**
	 * Adds the GGUID of a participant whose calendar holds this entry. Merging the same entry from
	 * several participants' calendars adds each of them.
	 */
	public void setTeamFilter(String teamFilter) {
		if (teamFilter != null) {
			mTeamFilter.add(teamFilter);
		}
	}

	/**
	 * @return the GGUIDs of all participants whose calendars hold this entry
	 */
	public Set<String> getTeamFilter() {
		return mTeamFilter;
	}

	public AppointmentType getAppointmentType() {
		return mAppointmentType;
	}

	/**
	 * @param appointmentType the colour type; null counts as ONLY_ME
	 */
	public void setAppointmentType(AppointmentType appointmentType) {
		mAppointmentType = appointmentType;
	}

	/**
	 * Takes the colours from the appointment type and, for holidays, the approval, and redraws.
	 */
	public void applyColorScheme() {
		mColor = getTypeColor();
		int bodyBase = mColor;
		if (mHoliday) {
			bodyBase = mApproved ? COLOR_HOLIDAY_APPROVED : COLOR_HOLIDAY_NOT_APPROVED;
		}
		mBodyColor = tint(bodyBase, BODY_TINT);
		mPressedBodyColor = tint(bodyBase, PRESSED_TINT);
		invalidate();
	}

	private int getTypeColor() {
		AppointmentType type = mAppointmentType == null ? AppointmentType.ONLY_ME : mAppointmentType;
		switch (type) {
			case COLLEAGUE_1:
				return getResources().getColor(R.color.calendar_appointment_colleague_1_header_bg);
			case COLLEAGUE_2:
				return getResources().getColor(R.color.calendar_appointment_colleague_2_header_bg);
			case COLLEAGUE_3:
				return getResources().getColor(R.color.calendar_appointment_colleague_3_header_bg);
			case COLLEAGUE_4:
				return getResources().getColor(R.color.calendar_appointment_colleague_4_header_bg);
			case WITH_OTHERS:
				return COLOR_WITH_OTHERS;
			case PHONE_CALL:
				return COLOR_PHONE_CALL;
			default:
				return getResources().getColor(R.color.calendar_appointment_only_me_header_bg);
		}
	}

	/**
	 * Mixes the colour with white. For example, 0xFF0000 with a share of 0.3 gives 0xFFB2B2.
	 */
	private static int tint(int color, float share) {
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		r = (int) (255 - (255 - r) * share);
		g = (int) (255 - (255 - g) * share);
		b = (int) (255 - (255 - b) * share);
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	public void setWholeDay(boolean wholeDay) {
		mWholeDay = wholeDay;
	}

	public void setMultiDay(boolean multiDay) {
		mMultiDay = multiDay;
	}

	public void setCasAway(boolean casAway) {
		mCasAway = casAway;
	}

	public boolean isHoliday() {
		return mHoliday;
	}

	public void setHoliday(boolean holiday) {
		mHoliday = holiday;
	}

	public void setApproved(boolean approved) {
		mApproved = approved;
	}

	public boolean isConfidential() {
		return mConfidential;
	}

	public void setConfidential(boolean confidential) {
		mConfidential = confidential;
	}

	public boolean isPersonally() {
		return mPersonally;
	}

	public void setPersonally(boolean personally) {
		mPersonally = personally;
	}

	public ObjectType getObjectType() {
		return mObjectType;
	}

	public void setObjectType(ObjectType objectType) {
		mObjectType = objectType;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * @param location may be null
	 */
	public void setLocation(String location) {
		mLocation = location;
	}

	public long getStartTime() {
		return mStartTime;
	}

	/**
	 * @param startTime epoch milliseconds
	 */
	public void setStartTime(long startTime) {
		mStartTime = startTime;
	}

	public long getEndTime() {
		return mEndTime;
	}

	/**
	 * @param endTime epoch milliseconds
	 */
	public void setEndTime(long endTime) {
		mEndTime = endTime;
	}

	public int getColumn() {
		return mColumn;
	}

	/**
	 * @param column 0-based day column, counted from the first shown day
	 */
	public void setColumn(int column) {
		mColumn = column;
	}

	public boolean isDrawShadow() {
		return mDrawShadow;
	}

	/**
	 * Highlights the block with a shadow; the caller invalidates.
	 */
	public void setDrawShadow(boolean drawShadow) {
		mDrawShadow = drawShadow;
	}

	/**
	 * Sets the bounds on the all-day strip.
	 */
	public void setBounds(int left, int top, int right, int bottom) {
		mLeftOnStrip = left;
		mTopOnStrip = top;
		mRightOnStrip = right;
		mBottomOnStrip = bottom;
	}

	public int getLeftOnStrip() {
		return mLeftOnStrip;
	}

	public int getTopOnStrip() {
		return mTopOnStrip;
	}

	public int getRightOnStrip() {
		return mRightOnStrip;
	}

	public int getBottomOnStrip() {
		return mBottomOnStrip;
	}

	public int getWidthOnStrip() {
		return mRightOnStrip - mLeftOnStrip;
	}

	/**
	 * Builds the text lines and markers from the data set so far and applies the colours. Entries
	 * of a single day with times show their time range; whole-day entries and holidays don't.
	 */
	public void populate() {
		mLines.clear();
		mLines.add(mTitle != null ? mTitle : "");
		if (mLocation != null && mLocation.length() > 0) {
			mLines.add(mLocation);
		}
		if (!mWholeDay && !mHoliday && !mMultiDay) {
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
			mLines.add(timeFormat.format(new Date(mStartTime)) + " - " + timeFormat.format(new Date(mEndTime)));
		}

		mMarkers.clear();
		if (mHoliday) {
			mMarkers.add(MemoryCache.DRAWABLE_HOLIDAY);
		}
		if (mCasAway) {
			mMarkers.add(MemoryCache.DRAWABLE_CASAWAY);
		}
		if (mConfidential) {
			mMarkers.add(MemoryCache.DRAWABLE_CONFIDENTAL);
		}
		if (mPersonally) {
			mMarkers.add(MemoryCache.DRAWABLE_PERSONALLY);
		}

		setContentDescription(TextUtils.join(", ", mLines));
		applyColorScheme();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int right = getWidth() - SHADOW_OFFSET;
		int bottom = getHeight() - SHADOW_OFFSET;
		if (right <= 0 || bottom <= 0) {
			return;
		}

		if (mDrawShadow) {
			mFillPaint.setColor(COLOR_SHADOW);
			canvas.drawRect(SHADOW_OFFSET, SHADOW_OFFSET, getWidth(), getHeight(), mFillPaint);
		}

		// Body, one pixel border and stripe in the entry colour.
		mFillPaint.setColor(mColor);
		canvas.drawRect(0, 0, right, bottom, mFillPaint);
		mFillPaint.setColor(isPressed() ? mPressedBodyColor : mBodyColor);
		canvas.drawRect(1, 1, right - 1, bottom - 1, mFillPaint);
		int stripe = (int) (STRIPE_WIDTH_DP * mDensity);
		mFillPaint.setColor(mColor);
		canvas.drawRect(0, 0, Math.min(stripe, right), bottom, mFillPaint);

		canvas.save();
		canvas.clipRect(0, 0, right, bottom);

		// Markers from the top right corner to the left.
		int padding = (int) (PADDING_DP * mDensity);
		int markerSize = Math.min((int) (MARKER_SIZE_DP * mDensity), bottom - 2 * padding);
		int markerLeft = right - padding;
		if (markerSize > 0) {
			for (Integer marker : mMarkers) {
				Drawable d = MemoryCache.getDrawable(marker);
				markerLeft -= markerSize;
				d.setBounds(markerLeft, padding, markerLeft + markerSize, padding + markerSize);
				d.draw(canvas);
				markerLeft -= padding;
			}
		}

		// Text lines, each cut to the width left of the markers; lines that would start below the
		// box are left out.
		float textLeft = stripe + padding;
		float available = markerLeft - textLeft;
		if (available > 0) {
			float y = padding;
			for (int i = 0; i < mLines.size(); i++) {
				TextPaint paint = i == 0 ? mTitlePaint : mTextPaint;
				float baseline = y - paint.ascent();
				if (i > 0 && baseline > bottom) {
					break;
				}
				CharSequence line = TextUtils.ellipsize(mLines.get(i), paint, available, TextUtils.TruncateAt.END);
				canvas.drawText(line, 0, line.length(), textLeft, baseline, paint);
				y = baseline + paint.descent();
			}
		}
		canvas.restore();
	}
}
