/*
 * Read-only view of a photo record, held as a JioMediaObject of type 13. Each getter reads one
 * "photo."-prefixed key through the inherited JioTransferObject accessors and returns null when
 * the key is missing.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

public class JioPhotoObject extends JioMediaObject {

    public JioPhotoObject() {
        super(null, 13);
    }

    public JioPhotoObject(JSONObject jsonObject) {
        super(jsonObject, 13);
    }

    public String getDateTaken() {
        return getString("photo.date.taken");
    }

    public String getSortOrder() {
        return getString("photo.sortorder");
    }

    public String getDescription() {
        return getString("photo.description");
    }

    /**
     * A JSON boolean, or an Integer where any nonzero value means true, is accepted; anything else
     * gives false.
     */
    public boolean isPrivate() {
        return getBoolean("photo.private", false);
    }

    public String getLatitude() {
        return getString("photo.latitude");
    }

    public String getLongitude() {
        return getString("photo.longitude");
    }

    public String getMiniThumbMagic() {
        return getString("photo.minithumb.magic");
    }

    public String getOrientation() {
        return getString("photo.orientation");
    }

    public String getPicasaId() {
        return getString("photo.picasa.id");
    }
}
