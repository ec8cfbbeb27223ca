/*
 * Maps integer cache types to folders under the app's external files directory or its cache
 * directory. It creates those folders and empty files on demand, and offers full clearing,
 * age-based purging and size reporting over the folder trees. Documents, reports and email
 * attachments go under getFilesDir(). Thumbnails, temp files and any unmatched type go under
 * getCacheDir(), which chooses external or internal storage on each call from the current external
 * storage state. Every type lookup passes through getDirectory, so even asking for a size or
 * checking existence creates the type's folder.
 */
package de.fentaro.gwx4.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.util.Compatibility;
import de.fentaro.gwx4.util.FileLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCache {

    public static final int TYPE_TEMP = 0;
    public static final int TYPE_DOCUMENT = 1;
    public static final int TYPE_REPORT = 2;
    /**
     * This value has no case in getDirectory, so it resolves to the temp folder.
     */
    public static final int TYPE_GENERATED_REPORT = 3;
    public static final int TYPE_THUMBNAIL = 4;
    public static final int TYPE_EMAIL_ATTACHMENT = 5;

    /**
     * File name in the temp folder that cacheCompressedThumbnail overwrites on each call.
     */
    public static final String THUMBNAIL_FOR_UPLOAD_NAME = "CompressedContactThumbnail";

    private static final String TEMP_FOLDER_NAME = "tmp";
    private static final String DOCUMENTS_FOLDER_NAME = "documents";
    private static final String REPORTS_FOLDER_NAME = "reports";
    private static final String THUMBNAILS_FOLDER_NAME = "thumbnails";
    private static final String EMAIL_ATTACHMENT_FOLDER_NAME = "emailAttachment";

    private static FileLogger.Logger logger = FileLogger.getLogger("FileCache");

    /**
     * These are rewritten by checkExternalStorage on every getCacheDir call and only reflect the
     * most recent check.
     */
    private static boolean externalStorageAvailable = false;
    private static boolean externalStorageWriteable = false;

    private FileCache() {
    }

    private static File getDirectory(int type) {
        File dir;
        switch (type) {
            case TYPE_DOCUMENT:
                dir = new File(getFilesDir(), DOCUMENTS_FOLDER_NAME);
                break;
            case TYPE_REPORT:
                dir = new File(getFilesDir(), REPORTS_FOLDER_NAME);
                break;
            case TYPE_THUMBNAIL:
                dir = new File(getCacheDir(), THUMBNAILS_FOLDER_NAME);
                break;
            case TYPE_EMAIL_ATTACHMENT:
                dir = new File(getFilesDir(), EMAIL_ATTACHMENT_FOLDER_NAME);
                break;
            case TYPE_TEMP:
            default:
                dir = new File(getCacheDir(), TEMP_FOLDER_NAME);
                break;
        }
        // The mkdirs result is ignored, so the returned folder may not exist if creation failed.
        makeDirIfNotExist(dir);
        return dir;
    }

    private static File getSubDirectory(int type, String subFolderName) {
        File dir = getDirectory(type);
        File subDir = new File(dir, subFolderName);
        makeDirIfNotExist(subDir);
        return subDir;
    }

    /**
     * The file is created empty if it is missing, so callers get a path that exists; an existing
     * file keeps its contents.
     */
    public static File getFile(int type, String subfolderName, String fileName) {
        File subDir = getSubDirectory(type, subfolderName);
        File file = new File(subDir, fileName);
        makeFileIfNotExist(file);
        return file;
    }

    public static File getFile(int type, String fileName) {
        File dir = getDirectory(type);
        File file = new File(dir, fileName);
        makeFileIfNotExist(file);
        return file;
    }

    /**
     * Only the file is left uncreated; getDirectory still creates the type folder as a side
     * effect.
     */
    public static boolean isFileExist(int type, String fileName) {
        File dir = getDirectory(type);
        File file = new File(dir, fileName);
        return file.exists();
    }

    public static void cacheCompressedThumbnail(Bitmap resized) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole JPEG, at quality 90, is built in memory first. FileOutputStream then truncates
        // the previous thumbnail and writes the new bytes.
        resized.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        File outputFile = FileCache.getFile(TYPE_TEMP, FileCache.THUMBNAIL_FOR_UPLOAD_NAME);
        try {
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            try {
                outputStream.write(bytes.toByteArray());
            } finally {
                outputStream.close();
            }
            bytes.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The type folder itself is removed too; the next getDirectory call for this type recreates
     * it.
     */
    public static void clear(int type) {
        deleteRecursive(getDirectory(type));
    }

    /**
     * Removes files last modified more than the given number of days ago, then removes any folders
     * left empty, the type folder included.
     */
    public static void clearOld(int type, int days) {
        deleteRecursiveOlderThanNdays(getDirectory(type), days);
    }

    /**
     * Sums the entire files and cache directory trees, so files outside the typed folders are
     * counted as well.
     */
    public static long getAllCacheSize() {
        return getSize(getFilesDir()) + getSize(getCacheDir());
    }

    public static long getCacheSize(int type) {
        return getSize(getDirectory(type));
    }

    public static void logCaches() {
        // Sizes are integer-divided by 1024, so a 2047-byte folder is reported as 1 kilobyte.
        logger.i("Document cache size is " + getCacheSize(TYPE_DOCUMENT) / 1024 + " kilobytes.");
        logger.i("Report cache size is " + getCacheSize(TYPE_REPORT) / 1024 + " kilobytes.");
        logger.i("Participant cache size is " + getCacheSize(TYPE_THUMBNAIL) / 1024 + " kilobytes.");
        logger.i("Temp file cache size is " + getCacheSize(TYPE_TEMP) / 1024 + " kilobytes.");
        logger.i("Email attachment cache size is " + getCacheSize(TYPE_EMAIL_ATTACHMENT) / 1024 + " kilobytes.");
        logger.i("====================================");
        logger.i("TOTAL: " + getAllCacheSize() / 1024 + " kilobytes.");
    }

    private static File getFilesDir() {
        Context context = XRMApplication.getAppContext();
        return Compatibility.getExternalFilesDir(context);
    }

    private static File getCacheDir() {
        Context context = XRMApplication.getAppContext();

        checkExternalStorage();
        // Read-only external media counts as unusable, so the internal cache directory is used
        // then.
        boolean useExternalStorage = externalStorageAvailable && externalStorageWriteable;

        return useExternalStorage ?
                getExternalCacheDir(context) :
                getInternalCacheDir(context);
    }

    private static File getExternalCacheDir(Context context) {
        return Compatibility.getExternalCacheDir(context);
    }

    private static File getInternalCacheDir(Context context) {
        return context.getCacheDir();
    }

    private static void checkExternalStorage() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = externalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageAvailable = externalStorageWriteable = false;
        }
    }

    private static boolean makeDirIfNotExist(File dir) {
        // mkdirs runs only when the folder is missing, so an existing folder reports true without
        // touching the disk.
        return dir.exists() || dir.mkdirs();
    }

    private static boolean makeFileIfNotExist(File file) {
        // Only an IOException yields false; an existing file, or a false result from
        // createNewFile, still returns true.
        boolean created = true;
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                created = false;
                Log.w("makeFileIfNotExist", "Unable to create file: " + file);
            }
        }
        return created;
    }

    private static void deleteRecursive(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                // Children are removed first because File.delete fails on a directory that is not
                // empty.
                for (File child : file.listFiles()) {
                    deleteRecursive(child);
                }
            }
            // If a plain delete fails on a writable file, the file is renamed to its path plus the
            // current milliseconds and the renamed file is deleted. If the rename fails, the
            // delete is retried on the original path. Files that are not writable are left in
            // place with no log.
            if (!file.delete()) {
                if (file.canWrite()) {
                    File renamed = new File(file.getAbsolutePath() + System.currentTimeMillis());
                    File target = file.renameTo(renamed) ? renamed : file;
                    if (!target.delete()) {
                        Log.w("deleteRecursive", "Unable to delete file: " + target);
                    }
                }
            }
        }
    }

    private static void deleteRecursiveOlderThanNdays(File file, int days) {
        // 24L forces long arithmetic so large day counts don't overflow int; 7 days subtracts
        // 604,800,000 ms. With 0 days, every file modified before now is purged.
        long purgeTime = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;

        deleteRecursiveOlderThan(file, purgeTime);
    }

    private static void deleteRecursiveOlderThan(File file, long purgeTime) {
        if (file.exists()) {
            if (file.isFile()) {
                // A file is removed only if its last modification is strictly earlier than
                // purgeTime.
                if ((file.lastModified() < purgeTime) && !file.delete()) {
                    Log.w("deleteFilesOlderThanNdays", "Unable to delete file: " + file);
                }
            } else if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    deleteRecursiveOlderThan(child, purgeTime);
                }
                // Delete folder if it is empty
                if (((file.list() == null) || (file.list().length == 0)) && !file.delete()) {
                    Log.w("deleteFilesOlderThanNdays", "Unable to delete directory: " + file);
                }
            }
        }
    }

    /**
     * Returns the summed byte length of all files in the tree; directories add nothing themselves,
     * and a missing path gives 0.
     */
    private static long getSize(File file) {
        long size = 0;
        if (file.exists()) {
            if (file.isFile()) {
                size = file.length();
            } else if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    size += getSize(child);
                }
            }
        }
        return size;
    }
}
