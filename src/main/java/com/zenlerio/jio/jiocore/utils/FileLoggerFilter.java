/*
 * Accepts debug.log and its numbered copies; Logger.cleanupOldLogs lists its folder through it to
 * choose which files to prune.
 */
package com.zenlerio.jio.jiocore.utils;

import java.io.File;
import java.io.FilenameFilter;

class FileLoggerFilter implements FilenameFilter
{
    final Logger owner;

    FileLoggerFilter(Logger logger)
    {
        owner = logger;
    }

    @Override
    public boolean accept(File dir, String filename)
    {
        return filename.startsWith("debug.log");
    }
}
