package de.fentaro.gwx4.util.compatibility;

import android.content.pm.ActivityInfo;

/**
 * The screen orientation constant for landscape.
 */
public class OrientationForLandscape {

	/**
	 * From API 9 both landscape directions follow the sensor.
	 */
	public static int api9() {
		return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	}

	public static int old() {
		return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}
}
