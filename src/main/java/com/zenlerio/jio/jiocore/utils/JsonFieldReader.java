/*
 * Reads optional fields from org.json objects without throwing: a null object, a missing key or a
 * value that can't be read as the wanted type gives null or the caller's default. putValue does
 * the same for writes.
 */
package com.zenlerio.jio.jiocore.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFieldReader
{
    public static char[] keyCharsA = new char[] { 'R', 'E', 'D', 'A', 'C', 'T', 'E', 'D' };
    public static char[] keyCharsB = new char[] { 'R', 'E', 'D', 'A', 'C', 'T', 'E', 'D' };

    public static String normalizeString(String s)
    {
        if (s == null)
        {
            return null;
        }

        // Trims, then strips every hyphen and whitespace character, so " 555-12 34 " becomes
        // "5551234"; null passes through.
        return s.trim().replaceAll("[-\\s]", "");
    }

    public static String optString(JSONObject json, String key)
    {
        if (hasKey(json, key))
        {
            try
            {
                String s = json.getString(key);

                if (s == null)
                {
                    return null;
                }

                // The four-letter text "null" is reported as absent, the same as a missing key.
                if (s.equals("null"))
                {
                    return null;
                }

                return s;
            }
            catch(JSONException jsonEx)
            {
                return null;
            }
        }

        return null;
    }

    public static int optInt(JSONObject json, String key, int defaultValue)
    {
        if (hasKey(json, key))
        {
            try
            {
                return json.getInt(key);
            }
            catch(JSONException jsonEx)
            {
            }
        }

        return defaultValue;
    }

    public static boolean optBoolean(JSONObject json, String key, boolean defaultValue)
    {
        if (hasKey(json, key))
        {
            try
            {
                return json.getBoolean(key);
            }
            catch(Exception ex)
            {
            }
        }

        return defaultValue;
    }

    private static boolean hasKey(JSONObject json, String key)
    {
        return json != null && json.has(key);
    }

    /**
     * Returns the same object so calls can be chained; a JSONException from put is swallowed and
     * the key is left as it was.
     */
    public static JSONObject putValue(JSONObject json, String key, Object value)
    {
        try
        {
            json.put(key, value);
        }
        catch(JSONException e)
        {
        }

        return json;
    }
}
