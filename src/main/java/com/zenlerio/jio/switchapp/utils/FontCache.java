/*
 * Loads TTF fonts by name from the app's fonts asset folder and keeps them in a static table, so
 * each typeface is read from assets once and reused by later calls.
 */
package com.zenlerio.jio.switchapp.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.zenlerio.jio.jiocore.utils.Logger;

import java.util.Hashtable;

public class FontCache {

    private static final Logger logger;

    private static Hashtable<String, Typeface> typefaceCache;

    static {
        logger = Logger.getInstance();
        typefaceCache = new Hashtable<String, Typeface>();
    }

    public static Typeface getTypeface(String typefaceName, Context context) {
        Typeface typeface = typefaceCache.get(typefaceName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceName + ".ttf");
                typefaceCache.put(typefaceName, typeface);
            } catch (Exception e) {
                logger.warn("FontCache", "get(" + typefaceName + "," + context + ") problem: " + e.toString());
                typeface = null;
            }
        }
        return typeface;
    }
}
