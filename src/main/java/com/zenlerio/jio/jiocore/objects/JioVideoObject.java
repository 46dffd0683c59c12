/*
 * Read-only view of a video record, held as a JioMediaObject of type 14. Each getter reads one
 * "video."-prefixed key through the inherited JioTransferObject accessors. A missing key gives
 * null for text fields, false for the private flag and 0 for the duration.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

public class JioVideoObject extends JioMediaObject {
    public JioVideoObject() {
        super(null, 14);
    }

    public JioVideoObject(JSONObject jsonObject) {
        super(jsonObject, 14);
    }

    public String getDateTaken() {
        return getString("video.date.taken");
    }

    public String getArtist() {
        return getString("video.artist");
    }

    public String getAlbum() {
        return getString("video.album");
    }

    public String getBucketDisplayName() {
        return getString("video.bucket.displayname");
    }

    public String getBucketId() {
        return getString("video.bucket.id");
    }

    public String getBookmark() {
        return getString("video.bookmark");
    }

    public String getSortOrder() {
        return getString("video.sort_order");
    }

    public String getDescription() {
        return getString("video.description");
    }

    /**
     * A JSON boolean, or an Integer where any nonzero value means true, is accepted; other values
     * give false.
     */
    public boolean isPrivate() {
        return getBoolean("video.isPrivate", false);
    }

    public String getCategory() {
        return getString("video.category");
    }

    public String getLanguage() {
        return getString("video.language");
    }

    public String getLatitude() {
        return getString("video.latitude");
    }

    public String getLongitude() {
        return getString("video.longitude");
    }

    public String getMiniThumbMagic() {
        return getString("video.miniThumbMagic");
    }

    public String getTags() {
        return getString("video.tags");
    }

    /**
     * Parsed as an int from the stored value's text, so a non-integer value throws
     * NumberFormatException.
     */
    public int getDuration() {
        return getInt("video.duration", 0);
    }
}
