/*
 * Accepts debug.log and its numbered copies; Logger lists its log folder through it to find
 * rotation indexes.
 */
package com.zenlerio.jio.jiocore.utils;

import java.io.File;
import java.io.FilenameFilter;

final class DebugLogFilter implements FilenameFilter
{
    @Override
    public boolean accept(File dir, String filename)
    {
        return filename.startsWith("debug.log");
    }
}
