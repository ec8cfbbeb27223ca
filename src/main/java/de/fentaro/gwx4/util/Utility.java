package de.fentaro.gwx4.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import de.fentaro.gwx4.Languages;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.adapter.dialog.ListDialogItem;
import de.fentaro.gwx4.provider.ServerProvider;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * Static helpers used all over the application: strings, the server version,
 * views and bitmaps, lists for dialogs and formatting.
 */
public class Utility {

	private static FileLogger.Logger logger = FileLogger.getLogger(Utility.class.getSimpleName());

	/** CASTWPERMISSIONSTATUS of an approved holiday */
	private static final String CASTW_PERMISSION_STATUS_APPROVED = "2";

	/** MIME type used when the extension gives none */
	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	/** Characters that must not be part of a file name. */
	private static final String FILENAME_RESERVED_CHARS = "/\\:*?\"<>|";

	private Utility() {
	}

	// ==================================================================================================
	// SECTION: STRINGS

	/**
	 * @return true if the string is null or has no characters (blanks count as characters)
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	// ==================================================================================================
	// SECTION: SERVER AND DEVICE

	/**
	 * Checks whether the connected server has at least the given version.
	 * The version is read from the server provider (column "serverVersion", e.g. "14.0.2.1234");
	 * only the first three parts are compared, missing parts count as 0.
	 *
	 * @return true if the server version is greater than or equal to major.minor.build,
	 *         false if it is lower or cannot be read
	 */
	public static boolean checkServerVersion(Context context, int major, int minor, int build) {
		String version = null;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(ServerProvider.GET_SERVER_VERSION_URI, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				version = CursorUtility.getString(c, "serverVersion");
			}
		} catch (Exception e) {
			logger.e("Could not read the server version", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		if (isEmpty(version)) {
			logger.w("No server version available");
			return false;
		}

		int[] required = new int[] { major, minor, build };
		String[] parts = version.split("\\.");
		try {
			for (int i = 0; i < required.length; i++) {
				int part = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
				if (part != required[i]) {
					return part > required[i];
				}
			}
		} catch (NumberFormatException e) {
			logger.w("Unreadable server version: " + version);
			return false;
		}
		return true;
	}

	public static boolean deviceHasCamera(Context context) {
		PackageManager packageManager = context.getPackageManager();
		return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	/**
	 * @return the two letter code of the device language if the application supports it,
	 *         otherwise "en"
	 */
	public static String getDeviceLanguageCode() {
		return new Languages().languageCodeFor(Locale.getDefault().getLanguage());
	}

	// ==================================================================================================
	// SECTION: VIEWS AND BITMAPS

	/**
	 * Enables or disables the view group and all views inside it. A fragment whose view is not created yet
	 * (null) is left as it is.
	 */
	public static void enableView(ViewGroup viewGroup, boolean enabled) {
		if (viewGroup == null) {
			return;
		}
		viewGroup.setEnabled(enabled);
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				enableView((ViewGroup) child, enabled);
			} else {
				child.setEnabled(enabled);
			}
		}
	}

	/**
	 * Colours the text by the completion percentage: not started (0), in progress, completed (100).
	 */
	public static void setProgressColor(TextView textView, int percent) {
		int colorResId;
		if (percent <= 0) {
			colorResId = R.color.progress_not_started;
		} else if (percent >= 100) {
			colorResId = R.color.progress_completed;
		} else {
			colorResId = R.color.progress_in_progress;
		}
		textView.setTextColor(textView.getResources().getColor(colorResId));
	}

	/**
	 * Recycles the original bitmap unless the derived bitmap is the same object (scaling may
	 * return the original itself).
	 */
	public static void recycleWithCheck(Bitmap original, Bitmap derived) {
		if (original != null && original != derived && !original.isRecycled()) {
			original.recycle();
		}
	}

	// ==================================================================================================
	// SECTION: LISTS AND DIALOGS

	/**
	 * @return one list item per value, with the value as code and as label
	 */
	public static ArrayList<ListDialogItem> toIdenticalMap(ArrayList<String> values) {
		ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();
		for (String value : values) {
			items.add(new ListDialogItem(value, value));
		}
		return items;
	}

	/**
	 * @return the first item whose code equals the given code (case-sensitive), or null if there
	 *         is none or the list is null
	 */
	public static ListDialogItem getItemFromList(ArrayList<ListDialogItem> list, String code) {
		if (list == null) {
			return null;
		}
		for (ListDialogItem item : list) {
			if (item.getCode().equals(code)) {
				return item;
			}
		}
		return null;
	}

	// ==================================================================================================
	// SECTION: FORMATTING

	/**
	 * Text of a holiday's permission status (CASTWPERMISSIONSTATUS, "2" means approved).
	 *
	 * @param status the status, may be null or empty
	 * @param standalone true for the text alone (a field value); false for a suffix to append to
	 *            a name, e.g. " (approved)"
	 * @return the text; for a missing status the status itself (standalone) or an empty suffix
	 */
	public static String formatCastWPermissionStatus(String status, boolean standalone) {
		if (isEmpty(status)) {
			return standalone ? status : "";
		}
		Context context = XRMApplication.getAppContext();
		String text = context.getString(CASTW_PERMISSION_STATUS_APPROVED.equals(status.trim())
				? R.string.castw_permission_status_approved
				: R.string.castw_permission_status_not_approved);
		return standalone ? text : " (" + text + ")";
	}

	/**
	 * @param extension file extension without the dot, e.g. "pdf"
	 * @return the MIME type for the extension, or "application/octet-stream" if it is unknown
	 */
	public static String getMimeTypeFromExtension(String extension) {
		String mimeType = null;
		if (extension != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
		}
		return mimeType != null ? mimeType : DEFAULT_MIME_TYPE;
	}

	/**
	 * @param currencyCode ISO 4217 code, e.g. "EUR"
	 * @return the currency, or null if the code is empty or unknown
	 */
	public static Currency getCurrency(String currencyCode) {
		if (isEmpty(currencyCode)) {
			return null;
		}
		try {
			return Currency.getInstance(currencyCode.trim().toUpperCase(Locale.US));
		} catch (IllegalArgumentException e) {
			logger.w("Unknown currency: " + currencyCode);
			return null;
		}
	}

	/**
	 * Formats an amount as sent by the server (e.g. "1234.5") as a price in the device's number
	 * format, with the currency if one is given.
	 *
	 * @param amount the amount, may be null
	 * @param currency the currency, may be null
	 * @return the price, e.g. "1.234,50 €"; an empty string for no amount, the amount itself if it
	 *         is not a number
	 */
	public static String formatPrice(String amount, Currency currency) {
		if (isEmpty(amount)) {
			return "";
		}
		double value;
		try {
			value = Double.parseDouble(amount.trim());
		} catch (NumberFormatException e) {
			return amount;
		}
		NumberFormat format;
		if (currency != null) {
			format = NumberFormat.getCurrencyInstance(Locale.getDefault());
			format.setCurrency(currency);
			format.setMinimumFractionDigits(currency.getDefaultFractionDigits());
			format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
		} else {
			format = NumberFormat.getNumberInstance(Locale.getDefault());
			format.setMinimumFractionDigits(2);
			format.setMaximumFractionDigits(2);
		}
		return format.format(value);
	}

	/**
	 * Makes a name usable as a file name: characters that are not allowed in file names
	 * (path separators, reserved and control characters) become '_'.
	 *
	 * @param fileName the name, e.g. of a mail attachment
	 * @param replaceSpaces true to replace blanks by '_' as well
	 * @return the encoded name
	 */
	public static String encodeFilename(String fileName, boolean replaceSpaces) {
		StringBuilder encoded = new StringBuilder(fileName.length());
		for (int i = 0; i < fileName.length(); i++) {
			char c = fileName.charAt(i);
			if (c < 0x20 || FILENAME_RESERVED_CHARS.indexOf(c) >= 0 || (replaceSpaces && Character.isWhitespace(c))) {
				encoded.append('_');
			} else {
				encoded.append(c);
			}
		}
		return encoded.toString();
	}
}
