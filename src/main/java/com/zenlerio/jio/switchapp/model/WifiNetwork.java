/*
 * Describes one Wi-Fi network seen in a scan: the SSID, BSSID, signal level and capability string
 * from a ScanResult, plus an id and box, hotspot and connected flags that callers set separately.
 * Networks can be compared by SSID and by signal strength. They move between components through
 * Parcelable or Java serialization, where writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package com.zenlerio.jio.switchapp.model;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenlerio.jio.jiocore.utils.Logger;

import java.io.Serializable;

public class WifiNetwork implements Parcelable, Serializable {
    public static final Parcelable.Creator<WifiNetwork> CREATOR = new WifiNetworkCreator();
    private static final Logger LOG = Logger.getInstance();
    private String bssid;
    private String capabilities;
    private boolean connected;
    private boolean box;
    private boolean hotspot;
    /**
     * A new instance starts with id 0, which hasValidId treats as valid; only -1 marks an invalid
     * id.
     */
    private int id;
    private int level;
    private String ssid;

    public WifiNetwork() {
    }

    public void updateFromScan(ScanResult scanResult) {
        // Only the scan fields are copied; the id and the three flags keep their current values.
        this.ssid = scanResult.SSID;
        this.bssid = scanResult.BSSID;
        this.level = scanResult.level;
        this.capabilities = scanResult.capabilities;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return this.id;
    }

    public int getLevel() {
        return this.level;
    }

    public String getSsid() {
        return this.ssid;
    }

    public boolean hasValidId() {
        return this.id != -1;
    }

    public boolean hasSameSsid(WifiNetwork network) {
        boolean same = false;
        if (network != null) {
            // The comparison ignores case, so MyNet and mynet count as the same network. A null
            // argument gives false.
            same = this.ssid.equalsIgnoreCase(network.getSsid());
        }
        return same;
    }

    public boolean isBox() {
        return this.box;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isHotspot() {
        return this.hotspot;
    }

    public boolean isStrongerThan(WifiNetwork network) {
        return compareLevel(network) < 0;
    }

    public void setBox(boolean box) {
        this.box = box;
    }

    public void setHotspot(boolean hotspot) {
        this.hotspot = hotspot;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public String toString() {
        return new StringBuffer().append("SSID: ").append(this.ssid).append(", BSSID: ").append(this.bssid).append(", capabilities: ").append(this.capabilities).append(", level: ").append(this.level).append(", id: ").append(this.id).append(", box? ").append(this.box).append(", hotspot? ").append(this.hotspot).append(", connected? ").append(this.connected).toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Booleans travel as the strings true or false and are parsed back by the Parcel
        // constructor, where a null string reads as false.
        parcel.writeString(Boolean.toString(this.connected));
        parcel.writeString(Boolean.toString(this.box));
        parcel.writeString(Boolean.toString(this.hotspot));
        parcel.writeInt(this.id);
        parcel.writeInt(this.level);
        parcel.writeString(this.ssid);
        parcel.writeString(this.bssid);
        parcel.writeString(this.capabilities);
    }

    public WifiNetwork(Parcel parcel) {
        this.connected = Boolean.parseBoolean(parcel.readString());
        this.box = Boolean.parseBoolean(parcel.readString());
        this.hotspot = Boolean.parseBoolean(parcel.readString());
        this.id = parcel.readInt();
        this.level = parcel.readInt();
        this.ssid = parcel.readString();
        this.bssid = parcel.readString();
        this.capabilities = parcel.readString();
    }

    // -1 when this network's signal is stronger, 1 when weaker
    public int compareLevel(WifiNetwork network) {
        // Scan levels are signal strengths in dBm, so the larger number is the stronger signal.
        // For example, -45 against -70 gives -1 and isStrongerThan returns true, while equal
        // levels give 0.
        int ownLevel = this.level;
        int otherLevel = network.getLevel();
        int result;
        if (ownLevel > otherLevel) {
            result = -1;
        } else if (ownLevel == otherLevel) {
            result = 0;
        } else {
            result = 1;
        }
        return result;
    }
}
