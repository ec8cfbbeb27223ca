package de.fentaro.gwx4.util.compatibility;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;

/**
 * Alpha of views. From API 11 views have their own alpha; older devices go
 * through the animation proxy of nineoldandroids.
 */
public class Alpha {

	/**
	 * A view is visible when it is shown and not fully transparent.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean isVisible_api11(View v) {
		return v.getVisibility() == View.VISIBLE && v.getAlpha() > 0;
	}

	public static boolean isVisible_old(View v) {
		return v.getVisibility() == View.VISIBLE && ViewHelper.getAlpha(v) > 0;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setAlpha_api11(View v, float alpha) {
		v.setAlpha(alpha);
	}

	public static void setAlpha_old(View v, float alpha) {
		ViewHelper.setAlpha(v, alpha);
	}
}
