package de.fentaro.gwx4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The remove icon of an editable row. Rotated by 90 degrees while the row's remove button is
 * shown, upright otherwise.
 */
public class RemoveIcon extends ImageView {

	private static final float ROTATED_DEGREES = 90f;

	private static final long ROTATION_MILLIS = 200;

	private boolean mRotated;

	public RemoveIcon(Context context) {
		super(context);
	}

	public RemoveIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RemoveIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Turns the icon when the state changes. Binding a row again with the same state leaves the
	 * icon as it is.
	 */
	public void setRotated(boolean rotated) {
		if (rotated == mRotated) {
			return;
		}
		mRotated = rotated;
		animate().rotation(rotated ? ROTATED_DEGREES : 0f).setDuration(ROTATION_MILLIS);
	}
}
