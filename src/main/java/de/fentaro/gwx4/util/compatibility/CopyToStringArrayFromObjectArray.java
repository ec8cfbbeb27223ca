/*
 * Copies an Object array of Strings into a new String array of the same length, through
 * Arrays.copyOf from API 9 or a plain loop.
 */
package de.fentaro.gwx4.util.compatibility;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Arrays;

/**
 * Copies an Object array (holding Strings) into a new String array.
 */
public class CopyToStringArrayFromObjectArray {

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String[] api9(Object[] original) {
		return Arrays.copyOf(original, original.length, String[].class);
	}

	public static String[] old(Object[] original) {
		String[] copy = new String[original.length];
		for (int i = 0; i < original.length; i++) {
			// A non-String element throws ClassCastException here.
			copy[i] = (String) original[i];
		}
		return copy;
	}
}
