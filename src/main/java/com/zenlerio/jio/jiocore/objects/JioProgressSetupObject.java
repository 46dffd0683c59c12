/*
 * Transfer message of type 101 that sets up progress reporting: sent and total item counts, sent
 * and total byte sizes, the transfer type, and lists of set-up and skipped keys. Missing numbers
 * read as 0 and missing lists as null. Its own CREATOR keeps the subclass when the object is
 * rebuilt from a parcel.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

public class JioProgressSetupObject extends JioTransferObject {

    // object-specific CREATOR required for extensions of TransferObject
    public static final Creator<JioProgressSetupObject> CREATOR = new JioProgressSetupObjectCreator();

    public JioProgressSetupObject(JSONObject jsonObject) {
        super(jsonObject, 101);
    }

    public int getItemsSent() {
        return getInt("data.items.sent", 0);
    }

    public int getCount() {
        return getInt("data.count", 0);
    }

    /**
     * The stored value is parsed as a long from its text, so byte counts beyond int range fit;
     * non-numeric text throws NumberFormatException.
     */
    public long getBytesSent() {
        return getLong("data.bytes.sent", 0);
    }

    public long getBytes() {
        return getLong("data.bytes", 0);
    }

    public int getTransferType() {
        return getInt("progress.setup.key.transfer.type", 0);
    }

    public JSONArray getSetupKeyList() {
        return getJsonArray("progress.setup.key.list");
    }

    public JSONArray getSkippedKeyList() {
        return getJsonArray("progress.setup.key.skipped.list");
    }

    protected JioProgressSetupObject(Parcel in) {
        super(in);
    }
}
