package de.fentaro.gwx4.widget.picker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The framework date picker, always built in spinner mode unless the layout asks otherwise, so
 * that spinners and calendar view can be switched with setSpinnersShown and
 * setCalendarViewShown.
 */
public class DatePicker extends android.widget.DatePicker {

	public DatePicker(Context context) {
		this(context, null);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The default style Widget.DatePicker selects the spinner mode; attributes of the layout
	 * still take precedence over it.
	 */
	public DatePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, android.R.style.Widget_DatePicker);
	}
}
