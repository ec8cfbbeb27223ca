/*
 * Picks between a newer and an older helper implementation by comparing the device API level with
 * a fixed threshold, so callers make one call per feature on any Android version. Apart from
 * getOrientationSensor, which returns a literal, every method delegates, and the only state kept
 * is the cached level.
 */
package de.fentaro.gwx4.util;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx4.util.compatibility.Alpha;
import de.fentaro.gwx4.util.compatibility.CopyToStringArrayFromObjectArray;
import de.fentaro.gwx4.util.compatibility.DecimalSeparator;
import de.fentaro.gwx4.util.compatibility.GetCacheDirectories;
import de.fentaro.gwx4.util.compatibility.OrientationForLandscape;
import de.fentaro.gwx4.util.compatibility.SlipAnimation;

import java.io.File;

public class Compatibility
{

	/**
	 * Read once when the class loads, because the device version cannot change while the app runs.
	 */
	private static final int API_LEVEL = Build.VERSION.SDK_INT;

	public static void slipAnimation(boolean isPhone, ViewGroup introductionLayer, ViewGroup settingsLayer)
	{
		// Honeycomb or later selects the api11 variant, and older releases use the old one.
		if (API_LEVEL >= Build.VERSION_CODES.HONEYCOMB)
		{
			SlipAnimation.api11(isPhone, introductionLayer, settingsLayer);
		}
		else
		{
			SlipAnimation.old(isPhone, introductionLayer, settingsLayer);
		}
	}

	public static String[] copyToStringArrayFromObjectArray(Object[] original)
	{
		if (API_LEVEL >= Build.VERSION_CODES.GINGERBREAD)
		{
			return CopyToStringArrayFromObjectArray.api9(original);
		}
		else
		{
			return CopyToStringArrayFromObjectArray.old(original);
		}
	}

	public static int getOrientationSensor()
	{
		if (API_LEVEL >= Build.VERSION_CODES.HONEYCOMB)
			return 10;
		else return 4;
	}

	public static boolean isVisible(View v)
	{
		return API_LEVEL >= Build.VERSION_CODES.HONEYCOMB ? Alpha.isVisible_api11(v) : Alpha.isVisible_old(v);
	}

	public static void setAlpha(View v, float alpha)
	{
		if (API_LEVEL >= Build.VERSION_CODES.HONEYCOMB)
		{
			Alpha.setAlpha_api11(v, alpha);
		}
		else
		{
			Alpha.setAlpha_old(v, alpha);
		}
	}

	public static File getExternalFilesDir(Context context)
	{
		// On Froyo or later the directory comes from the context-aware helper. Below that level
		// the old helper is called without the context.
		return API_LEVEL >= Build.VERSION_CODES.FROYO ? GetCacheDirectories.getExternalFilesDir_api8(context) : GetCacheDirectories.getExternalFilesDir_old();
	}

	public static File getExternalCacheDir(Context context)
	{
		return API_LEVEL >= Build.VERSION_CODES.FROYO ? GetCacheDirectories.getExternalCacheDir_api8(context) : GetCacheDirectories.getExternalCacheDir_old();
	}

	/**
	 * Gets the currently used decimal separator for numbers in the region set by android
	 */
	public static char getDecimalSeparator()
	{
		// Reads SDK_INT directly and compares it with the literal 9 instead of using API_LEVEL.
		// Both hold the same value.
		return Build.VERSION.SDK_INT >= 9 ? DecimalSeparator.api9() : DecimalSeparator.old();
	}

	/**
	 * Will choose the appropriate landscape orientation constant based on the Android API version used.
	 */
	public static int getOrientationForLandscape()
	{
		return API_LEVEL >= Build.VERSION_CODES.GINGERBREAD ? OrientationForLandscape.api9() : OrientationForLandscape.old();
	}

}
