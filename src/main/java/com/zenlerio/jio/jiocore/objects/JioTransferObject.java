/*
 * Wraps a JSONObject as a typed message that can be passed between Android components as a
 * Parcelable. The constructor writes the numeric type into "data.type" as text unless that key is
 * already there. The numeric, date and bit-set readers all build on getString, and subclasses
 * write through the protected put helpers. A parcel holds the type int followed by the JSON text,
 * and the Parcel constructor reads them in that order.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenlerio.jio.jiocore.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic class that wraps a JSON object for message exchange
 *
 */
public class JioTransferObject implements Parcelable {

    private static final Logger logger = Logger.getInstance();

    /**
     * Every reader and writer uses this without a null check, so it must be non-null before any of
     * them is called.
     */
    protected JSONObject data;
    /**
     * Kept apart from "data.type": getDataType reads the JSON value, which can differ from this
     * field when the JSON already carried its own type.
     */
    protected int type;

    /**
     * Each instance has its own formatter because SimpleDateFormat is not thread-safe. It parses
     * year-month-day followed by 24-hour time, in the default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Wraps the given JSON object and stores the type under "data.type" when it is not set yet.
     *
     * @param data - the JSON content of this object
     */
    public JioTransferObject(JSONObject data, int type) {
        this.data = data;
        this.type = type;

        if (this.data != null) {
            try {
                if (!this.data.has("data.type")) {
                    this.data.put("data.type", String.valueOf(this.type));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when the key is missing; non-numeric text throws NumberFormatException.
     */
    public int getDataType() {
        return getInt("data.type", 0);
    }

    protected void putString(String key, String value) {
        try {
            this.data.put(key, value);
        } catch (JSONException e) {
            logger.error("JioTransferObject", "cannot add String " + value + " to JSON: " + e.toString());
            e.printStackTrace();
        }
    }

    protected void putInt(String key, int value) {
        try {
            this.data.put(key, value);
        } catch (JSONException e) {
            logger.error("JioTransferObject", "cannot add int " + value + " to JSON: " + e.toString());
            e.printStackTrace();
        }
    }

    protected void putObject(String key, Object value) {
        try {
            this.data.put(key, value);
        } catch (JSONException e) {
            logger.error("JioTransferObject", "cannot add object " + value + " of class " + ((value == null) ? "NULL" : value.getClass()) + " to JSON: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * JSONObject.getString turns stored numbers and booleans into text, which lets the numeric
     * getters parse the result. A missing key gives null.
     */
    public String getString(String key) {
        String val = null;
        if (this.data.has(key)) {
            try {
                val = this.data.getString(key);
            } catch (JSONException e) {
                logger.info("JioTransferObject", "cannot parse JSON for String: " + e.toString());
            }
        }
        return val;
    }

    /**
     * A stored 5 or "5" both give 5. A missing key gives def, and text that is not an int, such as
     * "abc", throws NumberFormatException.
     */
    public int getInt(String key, int def) {
        String val = this.getString(key);
        return (val != null) ? Integer.parseInt(val) : def;
    }

    public long getLong(String key, long def) {
        String val = this.getString(key);
        return (val != null) ? Long.parseLong(val) : def;
    }

    /**
     * Returns null when the key is missing or when the text does not match the format; a parse
     * failure is only logged.
     */
    public Date getDate(String key) {
        Date theDate = null;
        String dateString = this.getString(key);
        if ( dateString != null ) {
            try {
               theDate = dateFormat.parse(dateString);
            } catch (ParseException e) {
                logger.error("JioTransferObject", "cannot parse date from string \"" + dateString + "\": " + e.toString());
            }
        }
        return theDate;
    }

    /**
     * Expects a bracketed list. The first and last characters are dropped without being checked,
     * the rest is split on commas, and each trimmed non-negative integer sets a bit. "{1, 3}" sets
     * bits 1 and 3, "[]" or a one-character value gives an empty set, negative or non-numeric
     * entries are skipped, and a missing key gives null.
     */
    public BitSet getBitSet(String key) {
        BitSet bs;
        String val = this.getString(key);
        if ( val == null ) {
            bs = null;
        } else {
            String sv[] = (val.length() < 2) ? new String[0] : val.substring(1, val.length()-1).split(",");
            bs = new BitSet();
            for ( String s: sv ) {
                s = s.trim();
                if ( s.length() > 0 ) {
                    try {
                        int index = Integer.parseInt(s);
                        if ( index >= 0 ) {
                            bs.set(index);
                        }
                    } catch (NumberFormatException e) {
                        logger.info("JioTransferObject", "cannot parse JSON for BitSet index: " + e.toString());
                    }
                }
            }
        }
        return bs;
    }


    /**
     * Tries a JSON boolean first, which JSONObject also accepts as the text "true" or "false". If
     * that fails, a stored Integer counts as true when nonzero. Any other type, or a missing key,
     * gives def.
     */
    public boolean getBoolean(String key, boolean def) {
        boolean val = def;
        try {
            val = this.data.getBoolean(key);
        } catch (JSONException e) {
            try {
                if (this.data.has(key)) {
                    Object o = this.data.get(key);

                    if (o instanceof Integer) {
                        val = 0 != ((Integer)o).intValue();
                    }
                }
            } catch (JSONException e1) {
                logger.info("JioTransferObject", "cannot parse JSON for boolean  " + e.toString());
            }
        }
        return val;
    }

    /**
     * Returns null when the key is missing or its value is not an array.
     */
    public JSONArray getJsonArray(String key) {
        JSONArray val = null;
        try {
            if (this.data.has(key)) {
                val = this.data.getJSONArray(key);
            }
        } catch (JSONException e) {
            logger.info("JioTransferObject", "cannot parse JSON for JSONArray  " + e.toString());
        }
        return val;
    }

    /**
     * Returns the wrapped object itself, so changes made through it alter this message.
     */
    public JSONObject getJsonObject() {
        return this.data;
    }

    public String toJsonString() {
        return this.data.toString();
    }

    public static final Creator<JioTransferObject> CREATOR = new JioTransferObjectCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Type first, then the JSON text; the Parcel constructor depends on this order.
        dest.writeInt(type);
        dest.writeString(data.toString());
    }

    protected JioTransferObject(Parcel in) {
        // When the JSON fails to parse, the error is only printed, leaving type set and data null.
        try {
            this.type = in.readInt();
            this.data = new JSONObject(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
