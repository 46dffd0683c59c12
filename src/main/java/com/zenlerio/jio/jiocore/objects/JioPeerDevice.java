/*
 * Models a peer device in a device-to-device transfer: its maker, model, uuid, network address, OS
 * and transport details, and an optional public key. It can be built three ways: from a local
 * maker, model and uuid; from a JSON advertisement, which marks it advertised; or from a
 * dot-separated group name. It can be written back out as JSON (toJsonString), as a group name
 * (getGroupName) or as header JSON (toHeaderString). The peer counts as connected only while a
 * peer id is set. IMEIs and the three cache fields are fetched lazily from JioSwitchApplication
 * and then kept, and parcel writing and reading must keep the same field order.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.zenlerio.jio.jiocore.utils.JsonFieldReader;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JioPeerDevice implements Parcelable {

    private static final Logger logger = Logger.getInstance();

    private String manufacturer;
    private String model;
    private String uuid;
    private String peerId;
    private String ipAddress;
    private int port;
    private String deviceId;
    private String imei;
    /**
     * isAdvertised tests for a value of at least 1. The JSON constructor sets 1 and the other two
     * constructors set 0.
     */
    private int advertisedLevel; // 0 = not advertised, 1 or more = advertised
    private String os;
    private String osVersion;
    private String transportType;
    private int transportVersion;
    private boolean allJoynSupported;
    /**
     * Raw key bytes, decoded from Base64 or from a PEM block by the JSON constructor and
     * re-encoded by getPublicKeyString. The field is not part of the parcel.
     */
    private byte[] publicKey;

    /**
     * Filled on the first getImeiAt call and reused afterwards; it is not part of the parcel.
     */
    private String[] imeis;

    /**
     * Each of these is filled by its getter from JioSwitchApplication while it is null, and all
     * three travel through the parcel.
     */
    private String cacheA;
    private String cacheB;
    private String cacheC;

    /**
     * Local-device constructor: sets os to "Android" with the running release, transport
     * "jiodiscovery" version 1, not advertised and not connected. The maker goes through
     * normalizeManufacturer, so "unknown" becomes null and underscores become spaces.
     */
    public JioPeerDevice(String manufacturer, String model, String uuid) {
        this.manufacturer = normalizeManufacturer(manufacturer);
        this.model = model;
        this.uuid = uuid;
        this.advertisedLevel = 0;
        this.peerId = null;
        this.os = "Android";
        this.osVersion = Build.VERSION.RELEASE;
        this.allJoynSupported = false;
        this.transportType = "jiodiscovery";
        this.transportVersion = 1;
        logger.info("JioPeerDevice", "from man/ident/uuid: JioPeerDevice(" + manufacturer + "," + model + "," + uuid + ")");
    }

    /**
     * Builds a peer from its advertised JSON and marks it advertised. A missing "port" leaves -1,
     * which getPort maps to the default port and toString shows as "No Port".
     */
    public JioPeerDevice(JSONObject jsonObject) {
        this.ipAddress = JsonFieldReader.optString(jsonObject, "ipAddress");
        this.port = JsonFieldReader.optInt(jsonObject, "port", -1);
        String device = JsonFieldReader.optString(jsonObject, "device");
        // A combined "device" value such as "Foo - Z1" takes priority over the separate fields. It
        // is split on " - " into maker "Foo" and model "Z1", and that maker is not normalized.
        if(device != null) {
            String[] manIdent = parseDeviceString(device);
            this.manufacturer = manIdent[0];
            this.model = manIdent[1];
        }
        else
        {
            this.manufacturer = normalizeManufacturer(JsonFieldReader.optString(jsonObject, "manufacture"));
            this.model = JsonFieldReader.optString(jsonObject, "model");
            // Falls back to the "identifier" key when "model" is absent.
            if(this.model == null) {
                this.model = JsonFieldReader.optString(jsonObject, "identifier");
            }
        }
        this.deviceId = JsonFieldReader.optString(jsonObject, "deviceID");
        // Falls back to the "imei" key when "deviceID" is absent.
        if(this.deviceId == null) {
            this.deviceId = JsonFieldReader.optString(jsonObject, "imei");
        }
        this.uuid = JsonFieldReader.optString(jsonObject, "uuid");
        this.os = JsonFieldReader.optString(jsonObject, "os");
        this.osVersion = JsonFieldReader.optString(jsonObject, "os.version");
        this.transportType = JsonFieldReader.optString(jsonObject, "transportType");
        this.transportVersion = JsonFieldReader.optInt(jsonObject, "transportVersion",0);
        this.publicKey = getPublicKeyFromJSON(jsonObject, "publicKey");
        this.allJoynSupported = JsonFieldReader.optBoolean(jsonObject, "AllJoynSupported", false);
        this.advertisedLevel = 1;
        this.peerId = null;
    }

    /**
     * Parses a group name of the form maker.model._uuid, the reverse of getGroupName: "Foo.Z1._u1"
     * gives maker "Foo", model "Z1" and uuid "u1". Parts that are missing stay null, the OS and
     * transport fields are left unset, and the peer is treated as AllJoyn-capable.
     */
    public JioPeerDevice(String ssid) {
        logger.info("JioPeerDevice", "from group name: JioPeerDevice(" + ssid + ")");
        if (ssid != null) {
            String[] ssidStrings = ssid.split("\\.");
            if (ssidStrings.length > 0) this.manufacturer = normalizeManufacturer(ssidStrings[0]);
            if (ssidStrings.length > 1) this.model = ssidStrings[1];
            if (ssidStrings.length > 2) this.uuid = stripPrefix(ssidStrings[2]);
        }
        this.allJoynSupported = true;
        this.advertisedLevel = 0;
        this.peerId = null;

    }

    public void setUuid(String newUuid) {
        this.uuid = newUuid;
    }

    public void setAdvertisedLevel(int advLevel) {
        this.advertisedLevel = advLevel;
    }

    public byte[] getPublicKey() {
        return this.publicKey;
    }
    /**
     * Encodes with Base64.DEFAULT, which inserts line breaks. Returns null when no key was read.
     */
    public String getPublicKeyString() {
        if (this.publicKey == null) {
            return null;
        }

        return Base64.encodeToString(this.publicKey, Base64.DEFAULT);
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public String getPeerId() {
        return this.peerId;
    }

    public boolean isAdvertised() {
        return (this.advertisedLevel >= 1);
    }

    /**
     * Only reflects whether setPeerId was last given a non-null id.
     */
    public boolean isConnected() {
        return (this.peerId != null);
    }

    public boolean isAndroid() {
        if (this.os == null) {
            return false;
        }
        return (this.os.equalsIgnoreCase("Android"));
    }

    public boolean isIos() {
        if (this.os == null) {
            return false;
        }
        return (this.os.equalsIgnoreCase("iOS"));
    }

    /**
     * Unlike the Android and iOS checks, this one is a case-sensitive prefix test, so "Windows 10"
     * matches but "windows" does not.
     */
    public boolean isWindows() {
        if (this.os == null) {
            return false;
        }
        return (this.os.startsWith("Windows"));
    }

    public void setAllJoynSupported(boolean isSupported) {
        this.allJoynSupported = isSupported;
    }

    /**
     * A Windows peer is excluded even when the AllJoyn flag is set.
     */
    public boolean isAllJoynUsable() {
        return (this.allJoynSupported && !isWindows());
    }

    /**
     * Puts the upper-cased maker in front only when the upper-cased model does not already contain
     * it. Maker "foo" with model "Z1" gives "FOO - Z1", while model "Foo Z1" is returned
     * unchanged. With no maker, the model is returned as is, which may be null.
     */
    public String getDisplayName() {
        String modelUpper = (model == null) ? "" : model.toUpperCase(Locale.UK);
        String manufUpper = (manufacturer == null) ? "" : manufacturer.toUpperCase(Locale.UK).trim();
        String retVal = model;
        if (manufUpper.length() != 0 && !modelUpper.contains(manufUpper)) {
            retVal = String.format("%s - %s", manufUpper, model);
        }
        return retVal;
    }

    /**
     * A utility method to parse the device string from a JSONObject
     *
     * @param device
     * @return an String Array with 2 elements: (String[],..), index zero contains the
     *         manufacturer with index =1 containing the model
     */
    private String[] parseDeviceString(String device) {
        String man = null;
        String model = null;
        // Null or empty input gives {null, null}. Without " - " the whole string becomes the model
        // and the maker stays null.
        if(device != null && device.length() > 0) {
            int indexOfBreak = device.indexOf(" - ");
            if(indexOfBreak != -1) {
                man = device.substring(0, indexOfBreak);
                model = device.substring(indexOfBreak + 3);
            }
            else {
                model= device;
            }
        }
        return new String[]{man, model};
    }

    /**
     * Builds maker.model._uuid, removing dots from the maker and model so the String constructor
     * can split the name again, then sanitizes it. Example: maker "Foo Inc", model "Z1", uuid "u1"
     * gives "Foo_Inc.Z1._u1".
     */
    public String getGroupName() {

        String modelUpper = (model == null) ? " " : model.toUpperCase(Locale.UK);
        String manufUpper = (manufacturer == null) ? " " : manufacturer.toUpperCase(Locale.UK);
        // Only the group name uses " " as the manufacturer here; the field itself is left as is.
        // Sanitizing turns that space into "_", and normalizeManufacturer turns it
        // back into a space.
        String manuf = manufacturer;
        // Example: model "FOO Z1" already names maker "Foo", so the result is " .FOO Z1._u1",
        // which sanitizes to "_.FOO_Z1._u1" and still splits into three parts.
        if (modelUpper.contains(manufUpper)) {
            manuf = " ";
        }
        String raw = String.format("%s.%s._%s",
                (manuf == null) ? "" : manuf.replaceAll("\\.", ""), (model == null) ? "" : model.replaceAll("\\.", ""), uuid);
        return sanitize(raw);
    }

    /**
     * Formats "MAKER model (uuid)", dropping the maker when the model contains it or when the
     * maker is null, since an empty string is contained in any model. With sanitize set, "FOO Z1
     * (u1)" becomes "FOO_Z1_u1" because the parentheses are removed.
     */
    public String getDescription(boolean sanitize) {
        String modelUpper = (model == null) ? "" : model.toUpperCase(Locale.UK);
        String manufUpper = (manufacturer == null) ? "" : manufacturer.toUpperCase(Locale.UK);

        if (modelUpper.contains(manufUpper)) {
            manufUpper = "";
        }

        String description = String.format("%s %s (%s)", (manufUpper.length() == 0) ? "" : manufUpper, model, uuid).trim();

        if (sanitize) return sanitize(description);
        else return description;
    }

    /**
     * Same rules as getDescription, without the uuid part.
     */
    public String getShortDescription(boolean sanitize) {
        String modelUpper = (model == null) ? "" : model.toUpperCase(Locale.UK);
        String manufUpper = (manufacturer == null) ? "" : manufacturer.toUpperCase(Locale.UK);

        if (modelUpper.contains(manufUpper)) {
            manufUpper = "";
        }

        String description = String.format("%s %s", (manufUpper.length() == 0) ? "" : manufUpper, model).trim();

        if (sanitize) return sanitize(description);
        else return description;
    }

    public final String getOs() { return os; }
    public final String getOsVersion() { return osVersion; }
    public final String getTransportType() { return transportType; }
    public final int getTransportVersion() { return transportVersion; }

    public String getImeiAt(final int index) {
        final String appId;

        if (imeis == null) {
            imeis = JioSwitchApplication.getDeviceImeis();
        }

        // Index 0 goes through resolveDeviceId, so a device id already known from JSON or a parcel
        // wins over the local IMEI. Index 1 gives the second local IMEI if there is one, and every
        // other index gives null.
        if (index == 0) {
            appId = resolveDeviceId(imeis);
        } else if (index == 1 && imeis.length > 1) {
            appId = imeis[1];
        } else {
            appId = null;
        }

        return appId;
    }

    /**
     * When deviceId is unset, it takes the first entry and keeps it, so later calls return the
     * same value. In that case the array needs at least one element.
     */
    public String resolveDeviceId(final String[] imeis) {
        if (deviceId == null) {
            deviceId = imeis[0];
        }
        return deviceId;
    }

    public String getCacheA() {
        // A null result is not stored as a value, so the next call asks again.
        if (cacheA == null) {
            cacheA = JioSwitchApplication.hasRecentCallLog();
        }
        return cacheA;
    }

    public String getCacheB() {
        // A null result is not stored as a value, so the next call asks again.
        if (cacheB == null) {
            cacheB = JioSwitchApplication.getGoogleAdId();
        }
        return cacheB;
    }

    public String getCacheC() {
        // A null result is not stored as a value, so the next call asks again.
        if (cacheC == null) {
            cacheC = JioSwitchApplication.getWifiMacAddress();
        }
        return cacheC;
    }

    public String getManufacturer() { return manufacturer; }
    public String getModel() { return model; }
    public String getUuid() { return uuid; }
    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipaddress) { this.ipAddress = ipaddress; }
    /**
     * Any negative port, such as the -1 left by a missing JSON field, maps to the default 64242.
     */
    public int getPort() { return (this.port < 0) ? 64242 : this.port; }
    public void setPort(int newPort) { this.port = newPort; }

    /**
     * Uses the key names the JSON constructor reads ("manufacture", "deviceID", "os.version"), so
     * the output can rebuild the peer, although reading it back always marks the peer advertised.
     * Peer id and advertised level are not written, and org.json's put drops any key whose value
     * is null.
     */
    public String toJsonString() {
        JSONObject stripped = new JSONObject();

        try {
            stripped.put("ipAddress", ipAddress);
            stripped.put("port", port);
            stripped.put("manufacture",manufacturer);
            stripped.put("model",model);
            stripped.put("deviceID",deviceId);
            stripped.put("uuid",uuid);
            stripped.put("os",os);
            stripped.put("os.version",osVersion);
            stripped.put("publicKey", getPublicKeyString());
            stripped.put("AllJoynSupported", allJoynSupported);
            stripped.put("transportType",transportType);
            stripped.put("transportVersion",transportVersion);
        }
        catch (JSONException e) {
            logger.error("JioPeerDevice", "toJSONString() " + e.toString());
        }

        return stripped.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("manufacture: ").append((manufacturer == null) ? "" : manufacturer);
        sb.append(", ");
        sb.append("identifier: ").append((model == null) ? "" : model);
        sb.append(", ");
        sb.append("uuid: ").append((uuid == null) ? "" : uuid);
        sb.append(", ");
        sb.append("peer id: ").append((peerId == null) ? "Not Connected" : peerId);
        sb.append(", ");
        sb.append("ip: ").append((ipAddress == null) ? "No IP" : ipAddress);
        sb.append(", ");
        sb.append("port: ").append((port < 0) ? "No Port" : String.valueOf(port));
        sb.append(", ");
        sb.append("os: ").append((os == null) ? "" : os);
        sb.append(", ");
        sb.append("os rev: ").append((osVersion == null) ? "" : osVersion);
        sb.append(", ");
        sb.append("transport: ").append((transportType == null) ? "" : transportType);
        sb.append(", ");
        sb.append("transport rev: ").append(String.valueOf(transportVersion));
        sb.append(", ");
        sb.append("advertised? ").append((advertisedLevel == 0) ? "Not Advertised" : "Advertised");
        sb.append("]");
        return sb.toString();
    }

    /**
     * Gives display name, OS, OS version and IMEIs; IMEINo2 appears only when a second value is
     * non-empty. The getImeiAt(0) call may set deviceId as a side effect.
     */
    public String toHeaderString() {

        JSONObject stripped = new JSONObject();

        try {
            stripped.put("ModelName",getDisplayName());
            stripped.put("OS",os);
            stripped.put("OSVersion", osVersion);
            stripped.put("IMEINo", getImeiAt(0));
            if (!TextUtils.isEmpty(getImeiAt(1))) {
                stripped.put("IMEINo2", getImeiAt(1));
            }
        }
        catch (JSONException e) {
            logger.error("JioPeerDevice", "toHeaderString() " + e.toString());
        }

        return stripped.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Matches on uuid when both sides have one. Otherwise it compares the sanitized maker and
        // model ignoring case, which needs this side's maker and model to be non-null. A uuid
        // present on only one side falls through to the maker and model test.
        if((o != null) && (o instanceof JioPeerDevice)) {
            JioPeerDevice device = (JioPeerDevice) o;
            if(this.uuid != null && device.uuid != null) {
                return (this.uuid.equals(device.uuid));
            }
            else if(this.manufacturer != null && sanitize(this.manufacturer).equalsIgnoreCase(sanitize(device.manufacturer)))
            {
                if(this.model != null && sanitize(this.model).equalsIgnoreCase(sanitize(device.model))){
                     return true;
                }
            }
        }
        return false;
    }

    /**
     * equals may match on uuid or on maker and model, so no single field can feed the hash
     * consistently.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * Android finds the parcel creator through this public static field named CREATOR.
     */
    public static final Creator<JioPeerDevice> CREATOR = new JioPeerDeviceCreator();

    //Parcelable implementations
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order must match the Parcel constructor exactly. A null ipAddress is written as "0",
        // which the reader maps back to null.
        dest.writeString(manufacturer);
        dest.writeString(model);
        dest.writeString(uuid);
        dest.writeString(peerId);
        dest.writeString((ipAddress == null) ? "0" : ipAddress);
        dest.writeInt(port);
        dest.writeString(deviceId);
        dest.writeString(imei);
        dest.writeString(os);
        dest.writeString(osVersion);
        dest.writeString(transportType);
        dest.writeInt(transportVersion);
        dest.writeInt(allJoynSupported ? 1 : 0);
        dest.writeInt(advertisedLevel);
        dest.writeString(cacheA);
        dest.writeString(cacheB);
        dest.writeString(cacheC);
    }

    JioPeerDevice(Parcel from)
    {
        // Reads in writeToParcel's order; the boolean arrives as an int where 1 means true.
        manufacturer = from.readString();
        model = from.readString();
        uuid = from.readString();
        peerId = from.readString();
        ipAddress = from.readString();
        ipAddress = (ipAddress.equals("0")) ? null : ipAddress;
        port = from.readInt();
        deviceId = from.readString();
        imei = from.readString();
        os = from.readString();
        osVersion = from.readString();
        transportType = from.readString();
        transportVersion = from.readInt();
        allJoynSupported = (from.readInt() == 1);
        advertisedLevel = from.readInt();
        cacheA = from.readString();
        cacheB = from.readString();
        cacheC = from.readString();
    }

    /**
     * Turns each whitespace character into "_", then removes everything except ASCII letters,
     * digits, dots and underscores: "Foo (EU) Z1" becomes "Foo_EU_Z1". Null passes through
     * unchanged.
     */
    private String sanitize(String str) {
        if (str != null) {
            str = str.replaceAll("[\\s]", "_");
            str = str.replaceAll("[^0-9a-zA-Z\\._]", "");
        }

        return str;
    }

    /**
     * Maps null and the literal "unknown" to null and turns underscores into spaces, which
     * reverses what sanitize does to spaces in a group name.
     */
    private String normalizeManufacturer(String manufacturer) {
        return manufacturer == null || manufacturer.equals("unknown") ? null : manufacturer.replaceAll("[_]", " ");
    }

    private String stripPrefix(final String str) {
        String uuid = null;

        if (str != null) {
            // Drops everything up to and including the first "_": "_u1" gives "u1", "a_b_c" gives
            // "b_c", and text without "_" is kept whole.
            final int start = str.indexOf("_");
            uuid = start >= 0
                    ? str.substring(start + "_".length())
                    : str;
        }

        return uuid;
    }

    /**
     * Accepts plain Base64, or a PEM block that starts with the BEGIN line and a newline; for PEM,
     * only the text before the END marker is decoded. If the Base64 is malformed, Base64.decode
     * throws IllegalArgumentException out of the JSON constructor.
     */
    private byte[] getPublicKeyFromJSON(JSONObject jsonObject, String key) {
        String pubKeyEncoded = JsonFieldReader.optString(jsonObject, key);
        logger.debug("JioPeerDevice", "getPublicKeyFromJSON, s=" + pubKeyEncoded);
        if(pubKeyEncoded == null) {
            return null;
        }

        String strippedKey = pubKeyEncoded.startsWith("-----BEGIN PUBLIC KEY-----\n")
                ? TextUtils.substring(pubKeyEncoded, "-----BEGIN PUBLIC KEY-----\n".length(), pubKeyEncoded.indexOf("-----END PUBLIC KEY-----"))
                : pubKeyEncoded;

        return Base64.decode(strippedKey, Base64.DEFAULT);
    }
}
