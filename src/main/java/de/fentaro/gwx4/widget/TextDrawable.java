package de.fentaro.gwx4.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx4.util.Graphics;

/**
 * Draws one line of text into its bounds, used as a layer of an icon. The position is the text
 * baseline in dp from the top left corner of the bounds; the text size is in dp as well. The
 * drawable has no intrinsic size and takes the size of its layer.
 */
public class TextDrawable extends Drawable {

	/** Text size in dp when none is set. */
	private static final float DEFAULT_TEXT_SIZE = 12;

	private final String mText;

	private final float mX;

	private final float mY;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * @param text the text to draw
	 * @param x horizontal position in dp; the left end, centre or right end depending on the align
	 * @param y baseline in dp
	 */
	public TextDrawable(String text, int x, int y) {
		mText = text;
		mX = Graphics.convertDpToPixel(x);
		mY = Graphics.convertDpToPixel(y);
		mPaint.setColor(Color.BLACK);
		mPaint.setFakeBoldText(true);
		mPaint.setTextSize(Graphics.convertDpToPixel(DEFAULT_TEXT_SIZE));
	}

	public void setAlign(Paint.Align align) {
		mPaint.setTextAlign(align);
		invalidateSelf();
	}

	/**
	 * @param size text size in dp
	 */
	public void setTextSize(float size) {
		mPaint.setTextSize(Graphics.convertDpToPixel(size));
		invalidateSelf();
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		invalidateSelf();
	}

	public void setFakeBoldText(boolean fakeBold) {
		mPaint.setFakeBoldText(fakeBold);
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		if (mText == null) {
			return;
		}
		Rect bounds = getBounds();
		canvas.drawText(mText, bounds.left + mX, bounds.top + mY, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
