package de.fentaro.gwx4.util.compatibility;

import android.annotation.TargetApi;
import android.os.Build;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The decimal separator of the region set on the device.
 */
public class DecimalSeparator {

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static char api9() {
		return DecimalFormatSymbols.getInstance().getDecimalSeparator();
	}

	public static char old() {
		return new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
	}
}
