package com.zenlerio.jio.jiocore.utils;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts files.
 */
public class FileComparator implements Comparator
{
    // Sort Type: bydate(2), bysize(3), anything else by name
    private int sortType;

    // Sort Order: 1 puts newest files first when sorting by date, 3 puts largest files first when sorting by size
    private int sortOrder;

    /**
     * sortOrder is checked only against 1 (date) and 3 (size). Any other value sorts ascending.
     */
    public FileComparator(int sortType, int sortOrder)
    {
        this.sortType = sortType;
        this.sortOrder = sortOrder;
    }

    /**
     * Sort files either by name, modified date, or size. The direction of the date and size
     * sorts depends on the sort order specified when constructing the FileComparator object.
     *
     * @param file1 first file to compare
     * @param file2 second file to compare
     * @return comparison result
     */
    public int compareFiles(File file1, File file2)
    {
        int ret;

        switch(sortType)
        {
            case 2:
                ret = compareByModified(file1, file2);
                break;
            case 3:
                ret = compareBySize(file1, file2);
                break;
            default:
                // Compares whole path names, not just file names.
                ret = file1.compareTo(file2);
        }

        return ret;
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        // Raw Comparator: an element that is not a File throws ClassCastException.
        return compareFiles((File) o1, (File) o2);
    }

    private int compareByModified(File file1, File file2)
    {
        // A file that no longer exists reports 0 here and in length(), so it sorts as oldest or
        // smallest.
        long t1 = file1.lastModified();
        long t2 = file2.lastModified();

        int ret;

        if (sortOrder == 1)
        {
            // newest first
            ret = compareLongs(t2, t1);
        }
        else
        {
            // oldest first
            ret = compareLongs(t1, t2);
        }

        return ret;
    }

    private int compareBySize(File file1, File file2)
    {
        long s1 = file1.length();
        long s2 = file2.length();

        int ret;

        if (sortOrder == 3)
        {
            // largest first
            ret = compareLongs(s2, s1);
        }
        else
        {
            // smallest first
            ret = compareLongs(s1, s2);
        }

        return ret;
    }

    private int compareLongs(long l1, long l2)
    {
        // Only the sign of the difference is returned: -1, 0 or 1.
        long result = l1 - l2;

        if (result < 0)
        {
            return -1;
        }

        if (result > 0)
        {
            return 1;
        }

        return 0;
    }
}
