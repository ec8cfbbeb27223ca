/*
 * Logs every row to the Android log and, while fileLogEnabled is true, also appends it to a daily
 * text file in the external storage root. Each Logger obtained from getLogger only holds a tag and
 * forwards to the single static instance, whose synchronized log method builds the row in one
 * shared StringBuilder. The file is opened lazily by the first row logged with file logging on,
 * and a failure to open it turns file logging off. listFilenames and deleteAll find the log files
 * by their name prefix and extension.
 */
package de.fentaro.gwx4.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileLogger
{
    /**
     * Levels run from 0 for error to 5 for verbose, and each value indexes LEVEL_NAMES, so the two
     * must stay in the same order.
     */
    public static final int LOGGING_LEVEL_ERROR = 0;

    public static final int LOGGING_LEVEL_INTEREST = 1;

    public static final int LOGGING_LEVEL_WARN = 2;

    public static final int LOGGING_LEVEL_INFO = 3;

    public static final int LOGGING_LEVEL_DEBUG = 4;

    public static final int LOGGING_LEVEL_VERB = 5;

    /**
     * One letter per level, indexed by the level value; the INTEREST level is shown as "R".
     */
    private static final String[] LEVEL_NAMES =
    { "E", "R", "W", "I", "D", "V" };

    private static final String LOGGER_FILE_NAME_PREFIX = "CAS_genesisWorld";

    private static final String LOGGER_FILE_NAME_EXTENSION = ".txt";

    private static final String FILE_LOGGER_LOGTAG = "FileLogger";

    private static final String LOG_ROW_SEPARATOR = " - ";

    /**
     * Only used inside the synchronized log method, so one formatter is shared by all threads.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    /**
     * The log file name
     */
    private String fileName;

    /**
     * Stays null until createLogFile opens the file; doFileLog writes nothing while it is null.
     */
    private PrintWriter logFileWriter;

    /**
     * When false, rows go only to the Android log; createLogFile sets it to false when the file
     * cannot be opened.
     */
    public static boolean fileLogEnabled = false;

    /**
     * Starts with the bare prefix as its file name; createLogFile later replaces it with the full
     * path.
     */
    private static FileLogger instance = new FileLogger(LOGGER_FILE_NAME_PREFIX);

    private StringBuilder logRowStringBuilder = new StringBuilder();

    /**
     * Set before createLogFile runs, so opening the file is tried only once, even when that
     * attempt fails.
     */
    private boolean created = false;

    private FileLogger(String fileName)
    {
        setFileName(fileName);
    }

    private void setFileName(String fileName)
    {
        this.fileName = (fileName == null) ? "log" : fileName;
    }

    /**
     * Returns the bare prefix until the file has been created and the full path afterwards.
     */
    public static String getFileName(){
        return instance.fileName;
    }

    private void createLogFile()
    {
        File root = Environment.getExternalStorageDirectory();

        if (root.canWrite())
        {
            // Builds <storage root>/<prefix>_<yyyy-MM-dd>.txt, so every run on the same day writes
            // to the same file.
            fileName = root.getPath() + "/" + fileName + "_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis())) + LOGGER_FILE_NAME_EXTENSION;
            FileWriter outFile;

            try
            {
                // fileName already holds the full path
                File file = new File(fileName);
                // An existing file for the day is appended to, which keeps the rows of earlier
                // runs.
                boolean append = file.exists();

                outFile = new FileWriter(fileName, append);
                logFileWriter = new PrintWriter(outFile);
            } catch (IOException e)
            {
                // Turns file logging off; logFileWriter stays null, so doFileLog writes nothing.
                fileLogEnabled = false;
                Log.e("FILE_LOGGER", "" + e.getMessage(), e);
                return;
            }
        }
        else
        {
            fileLogEnabled = false;
            Log.e("FILE_LOGGER", "External storage can't be written!");
        }
        Log.d(FILE_LOGGER_LOGTAG, "FileLogger setup finished");
    }

    public static Logger getLogger(String tag)
    {
        return new Logger(tag);
    }

    private synchronized void log(int level, String tag, String msg, Throwable t)
    {
        // Levels above VERB are dropped; every Logger method passes a level from 0 to 5.
        if (level <= LOGGING_LEVEL_VERB)
        {

            // Empties the shared builder before the new row is assembled.
            logRowStringBuilder.delete(0, logRowStringBuilder.length());


            // The timestamp is added only with file logging on; otherwise the row starts with the
            // separator, as in " - E - tag - msg".
            if (fileLogEnabled)
                logRowStringBuilder.append(DATE_FORMATTER.format(new Date(System.currentTimeMillis())));

            logRowStringBuilder.append(LOG_ROW_SEPARATOR);
            logRowStringBuilder.append(LEVEL_NAMES[level]);

            logRowStringBuilder.append(LOG_ROW_SEPARATOR);
            logRowStringBuilder.append(tag);
            logRowStringBuilder.append(LOG_ROW_SEPARATOR);
            logRowStringBuilder.append(msg);
            String logRow = logRowStringBuilder.toString();

            // The Android log gets the row on every call, before any file handling.
            doBuiltInLog(level, tag, logRow, t);

            if (fileLogEnabled)
            {
                // The file is opened lazily, by the first row logged while file logging is on.
                if (!created)
                {
                    created = true;
                    createLogFile();
                }
                // The CRLF line end is added only for the file copy of the row.
                logRowStringBuilder.append("\r\n");
                logRow = logRowStringBuilder.toString();
                doFileLog(logRow, t);
            }
        }
    }

    /**
     * Maps each level to the matching Log method; ERROR and INTEREST both go to Log.e.
     */
    private void doBuiltInLog(int level, String tag, String logRow, Throwable t)
    {
        switch (level)
        {
            case LOGGING_LEVEL_ERROR:
            case LOGGING_LEVEL_INTEREST:
                if (t != null)
                {
                    Log.e(tag, logRow, t);
                }
                else
                {
                    Log.e(tag, logRow);
                }
                break;
            case LOGGING_LEVEL_WARN:
                if (t != null)
                {
                    Log.w(tag, logRow, t);
                }
                else
                {
                    Log.w(tag, logRow);
                }
                break;
            case LOGGING_LEVEL_INFO:
                if (t != null)
                {
                    Log.i(tag, logRow, t);
                }
                else
                {
                    Log.i(tag, logRow);
                }
                break;
            case LOGGING_LEVEL_DEBUG:
                if (t != null)
                {
                    Log.d(tag, logRow, t);
                }
                else
                {
                    Log.d(tag, logRow);
                }
                break;
            case LOGGING_LEVEL_VERB:
                if (t != null)
                {
                    Log.v(tag, logRow, t);
                }
                else
                {
                    Log.v(tag, logRow);
                }
                break;
            default:
                Log.e(FILE_LOGGER_LOGTAG, "Unknown log level: " + level);
                break;
        }
    }

    /**
     * Writes the stack trace after its row and flushes after every row, so the file holds each row
     * as soon as it is logged.
     */
    private void doFileLog(String logRow, Throwable t)
    {
        if (logFileWriter != null)
        {
            logFileWriter.append(logRow);
            if (t != null)
            {
                t.printStackTrace(logFileWriter);
            }
            logFileWriter.flush();
        }
    }

    /**
     * @return true if SD card is available and false if not
     */
    private boolean isSDMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Scans only the top level of the storage root and returns bare file names, not paths;
     * File.list gives null when the directory cannot be read, which yields an empty list.
     */
    public static List<String> listFilenames()
    {
        List<String> resultList = new ArrayList<String>();

        File externalRootDir = Environment.getExternalStorageDirectory();

        // get a list of all files
        String[] filelist = externalRootDir.list();
        if (filelist != null)
        {
            for (String fName : filelist)
            {
                if (fName.startsWith(LOGGER_FILE_NAME_PREFIX) && fName.endsWith(LOGGER_FILE_NAME_EXTENSION))
                {
                    resultList.add(fName);
                }
            }
        }
        return resultList;
    }

    /**
     * This method removes all log files from the SD card.
     * The log file list is obtained via the FileLogger#listFilenames method.
     * This method assumes that the SD card is available.
     * <p/>
     *
     * @return true if the deletion is successful and false if not
     */
    public static boolean deleteAll()
    {
        // Stays true for an empty list; any failed delete makes it false, but the loop still tries
        // the remaining files.
        boolean result = true;
        File externalRootDir = Environment.getExternalStorageDirectory();
        String rootPath = externalRootDir.getPath() + "/";
        List<String> logFiles = listFilenames();
        for (String fileName : logFiles)
        {
            File f = new File(rootPath + fileName);
            if (!f.delete())
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Holds only a tag and forwards each call to the shared instance, so all loggers share one
     * file and one row builder; getLogger creates a new one on every call.
     */
    public static class Logger
    {

        private final String tag;

        protected Logger(String tag)
        {
            this.tag = tag;
        }

        /**
         * The overloads without a throwable pass null, so no stack trace is logged.
         */
        public void e(String msg)
        {
            e(msg, null);
        }

        public void e(String msg, Throwable t)
        {
            instance.log(LOGGING_LEVEL_ERROR, tag, msg, t);
        }

        /**
         * Logs at the INTEREST level, which reaches the Android log through Log.e and is marked
         * "R" in the row.
         */
        public void r(String msg)
        {
            r(msg, null);
        }

        public void r(String msg, Throwable t)
        {
            instance.log(LOGGING_LEVEL_INTEREST, tag, msg, t);
        }

        public void d(String msg)
        {
            d(msg, null);
        }

        public void d(String msg, Throwable t)
        {
            instance.log(LOGGING_LEVEL_DEBUG, tag, msg, t);
        }

        public void w(String msg)
        {
            w(msg, null);
        }

        public void w(String msg, Throwable t)
        {
            instance.log(LOGGING_LEVEL_WARN, tag, msg, t);
        }

        public void i(String msg)
        {
            i(msg, null);
        }

        public void i(String msg, Throwable t)
        {
            instance.log(LOGGING_LEVEL_INFO, tag, msg, t);
        }

        public void v(String msg)
        {
            v(msg, null);
        }

        public void v(String msg, Throwable t)
        {
            instance.log(LOGGING_LEVEL_VERB, tag, msg, t);
        }

    }

}
