/*
 * Process-wide logger that echoes each message to Android's Log and appends it to debug.log in a
 * public external-storage folder. Creating the instance renames any existing debug.log to the next
 * numbered name and prunes old copies, so each new instance starts a fresh file. Nothing is
 * written until setLevel picks a level above LEVEL_NONE, which getFileLogger does with
 * LEVEL_DEBUG. Each message reopens the file and appends to it, so no handle is held between
 * messages.
 */
package com.zenlerio.jio.jiocore.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Logger
{
    private static Logger instance;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d, HH:mm:ss.SSS Z");
    private static final File logDir = Environment.getExternalStoragePublicDirectory("switchNwalk/logs");
    private static final FilenameFilter logFileFilter = new DebugLogFilter();

    private File logFile;

    /**
     * Levels act as thresholds, with DEBUG the most verbose: at LEVEL_DEBUG all four methods
     * write, at LEVEL_INFO info, warn and error write, at LEVEL_ERROR only error writes, and
     * LEVEL_NONE silences both the file and Log output.
     */
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_ERROR = 3;

    /**
     * A fresh instance, including one from resetInstance, logs nothing until setLevel is called.
     */
    private int logLevel = LEVEL_NONE;

    private Logger()
    {
        initialize();
    }

    /**
     * Creates the single instance on first use; the constructor touches the file system, so the
     * first call does the rotation.
     */
    public static Logger getInstance()
    {
        if (instance == null)
        {
            instance = new Logger();
        }

        return instance;
    }

    /**
     * The instance with file output on: used once the app may write to external storage.
     */
    public static Logger getFileLogger()
    {
        Logger logger = getInstance();
        logger.setLevel(LEVEL_DEBUG);
        return logger;
    }

    /**
     * The new instance rotates debug.log again and drops back to LEVEL_NONE; classes that stored
     * the old instance in a static field keep using it.
     */
    public static Logger resetInstance()
    {
        instance = new Logger();
        return instance;
    }

    private void initialize()
    {
        logFile = new File(logDir, "debug.log");

        Log.d("Logging", "log file: " + logFile
                + ", exists? " + (logFile == null ? "-" : logFile.exists())
                + ", writeable? " + (logFile == null ? "-" : logFile.canWrite()));
        // -1 means no debug.log files exist at all, so there is nothing to rotate or prune.
        int i = findLastLogIndex();

        if (i != -1)
        {
            // Rotation comes before cleanup so the file just renamed is counted among the five
            // newest that are kept.
            rotateLogFile(i);
            cleanupOldLogs();
        }
    }

    public void setLevel(int level)
    {
        Log.i("Logging", "setLevel(" + level + ")");

        if (level == LEVEL_NONE)
        {
            Log.i("Logging", "Log level is NONE .. nothing will be logged to file");
        }

        logLevel = level;
    }

    public void debug(String tag, String message)
    {
        if (logLevel > LEVEL_NONE && logLevel <= LEVEL_DEBUG)
        {
            appendLine("D", tag, message);
            Log.d(tag, message);
        }
    }

    public void info(String tag, String message)
    {
        if (logLevel > LEVEL_NONE && logLevel <= LEVEL_INFO)
        {
            appendLine("I", tag, message);
            Log.i(tag, message);
        }
    }

    public void warn(String tag, String message)
    {
        if (logLevel > LEVEL_NONE && logLevel <= LEVEL_INFO)
        {
            appendLine("W", tag, message);
            Log.w(tag, message);
        }
    }

    public void error(String tag, String message)
    {
        if (logLevel > LEVEL_NONE && logLevel <= LEVEL_ERROR)
        {
            appendLine("E", tag, message);
            Log.e(tag, message);
        }
    }

    /**
     * Find the most-recently-generated logfile (named "debug.log.NNN") -- if any
     *
     * @return the log index
     */
    private int findLastLogIndex()
    {
        int iCount = -1;

        if (logDir != null)
        {
            // Creating the folder here also readies it for later appends.
            if (!logDir.exists())
            {
                boolean bCreated = logDir.mkdirs();
                Log.d("Logging", logDir.getAbsolutePath() + " created? " + bCreated);
            }

            File[] fileList = logDir.listFiles(logFileFilter);

            int iLen = fileList == null ? 0 : fileList.length;

            for (int i = 0; i < iLen; ++i)
            {
                File file = fileList[i];
                String filename = file.getName();

                // Example: "debug.log.7" gives suffix "7" and index 7, while plain "debug.log"
                // gives suffix "log" and counts as 0; the result is the highest suffix, 0 if only
                // the current file exists, or -1 if nothing matches.
                int iPos = filename.lastIndexOf('.') + 1;

                if (iPos != 0)
                {
                    String sSuffix = filename.substring(iPos);

                    if (sSuffix.equals("log"))
                    {
                        // the current log counts as index 0
                        if (iCount < 0)
                        {
                            iCount = 0;
                        }
                    }
                    else
                    {
                        int iNum = Integer.parseInt(sSuffix);

                        if (iNum > iCount)
                        {
                            iCount = iNum;
                        }
                    }
                }
            }
        }

        return iCount;
    }

    private void rotateLogFile(int iPos)
    {
        // With index 3 the current file becomes debug.log.4; with only debug.log present it
        // becomes debug.log.1. logFile still names debug.log, which the next append creates again.
        File newFile = new File(logDir, "debug.log." + (iPos + 1));

        if (logFile != null && logFile.exists())
        {
            logFile.renameTo(newFile);
        }
    }

    /**
     * Delete any log files older than 2 days old, or any log files in excess of 5
     */
    private void cleanupOldLogs()
    {
        List<File> logFiles =
                Arrays.asList(logDir.listFiles(new FileLoggerFilter(Logger.this)));

        Log.d("Logging", "unsorted files: " + logFiles);
        // Sorts by modification time, newest first, so positions 0 to 4 hold the five most recent
        // files.
        Collections.sort(logFiles, new FileComparator(2, 1));
        Log.d("Logging", "sorted files: " + logFiles);

        int iLen = (logFiles == null) ? 0 : logFiles.size();

        Log.d("Logging", "there are " + iLen + " files available");

        if (iLen > 5)
        {
            // The sublist is a view of logFiles, so deleted files stay in the list; the age loop
            // below skips them through its exists check.
            List<File> removeFiles = logFiles.subList(5, iLen);

            for (File removeFile : removeFiles)
            {
                removeFile.delete();
            }
        }

        for (File file : logFiles)
        {
            Log.d("Logging", "file " + file.getAbsolutePath() + " exists? " + file.exists());

            // are any files older than 2 days?
            if (file.exists())
            {
                long age = System.currentTimeMillis() - file.lastModified();

                // 86400000 ms is one day, so the limit is 172800000 ms, which fits in an int; a
                // file kept by the count rule is still removed once it is this old.
                if (age > 86400000 * 2)
                {
                    file.delete();
                }
            }
        }
    }

    private void appendLine(String levelTag, String tag, String message)
    {
        appendLineWithExtra(levelTag, tag, message, null);
    }

    private void appendLineWithExtra(String levelTag, String tag, String message, String extra)
    {
        if (logFile != null)
        {
            String timeStamp = dateFormat.format(new Date());
            // Fields are tab-separated: level, timestamp, tag, message and the optional extra; a
            // null message becomes empty text.
            String line = levelTag.concat("\t").concat(timeStamp).concat("\t").concat(tag)
                    .concat("\t").concat(message == null ? "" : message)
                    .concat(extra == null ? "" : "\t" + extra)
                    .concat("\n");

            RandomAccessFile raf = null;

            try
            {
                // Mode "rw" creates the file if it is missing, and seeking to its length turns the
                // write into an append.
                raf = new RandomAccessFile(logFile, "rw");
                raf.seek(raf.length());
                // writeBytes stores only the low eight bits of each char, so characters beyond
                // Latin-1 are not kept intact.
                raf.writeBytes(line);
            }
            catch(Exception e)
            {
                // Write failures go to Log only and never reach the caller.
                Log.e("Logging", "problem recording log line " + line + ": " + e.toString());
            }
            finally
            {
                if (raf != null)
                {
                    try
                    {
                        raf.close();
                    }
                    catch(IOException e)
                    {
                        Log.e("Logging", "problem closing file: " + e.toString());
                    }
                }
            }
        }
    }
}
