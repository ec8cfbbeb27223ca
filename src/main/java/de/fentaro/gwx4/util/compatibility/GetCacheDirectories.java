package de.fentaro.gwx4.util.compatibility;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import de.fentaro.gwx4.Product;

import java.io.File;

/**
 * The application's directories on the external storage. From API 8 the system
 * gives them; older devices use a folder of the product on the external storage.
 */
public class GetCacheDirectories {

	private static final String FILES_FOLDER_NAME = "files";
	private static final String CACHE_FOLDER_NAME = "cache";

	@TargetApi(Build.VERSION_CODES.FROYO)
	public static File getExternalFilesDir_api8(Context context) {
		return context.getExternalFilesDir(null);
	}

	public static File getExternalFilesDir_old() {
		return getProductDir(FILES_FOLDER_NAME);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public static File getExternalCacheDir_api8(Context context) {
		return context.getExternalCacheDir();
	}

	public static File getExternalCacheDir_old() {
		return getProductDir(CACHE_FOLDER_NAME);
	}

	private static File getProductDir(String folderName) {
		File productDir = new File(Environment.getExternalStorageDirectory(), Product.FOLDER_NAME);
		File dir = new File(productDir, folderName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
