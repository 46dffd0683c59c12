/*
 * Transfer message of type 10 that carries one Wi-Fi network configuration: network id, BSSID,
 * SSID, hidden flag, priority, and the allowed authentication, cipher, key-management and protocol
 * sets. The sets are decoded from bracketed lists by getBitSet. Missing values give -1 for the id,
 * 99 for the priority, false for hidden and null for everything else.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;

import java.util.BitSet;

import org.json.JSONObject;

public class JioSettingObject extends JioTransferObject {

    // object-specific CREATOR required for extensions of TransferObject
    public static final Creator<JioSettingObject> CREATOR = new JioSettingObjectCreator();

    public JioSettingObject(JSONObject jsonObject) {
        super(jsonObject, 10);
    }

    public int getNetworkId() {
        return getInt("setting.wifi.networkid", -1);
    }

    public String getBssid() {
        return getString("setting.wifi.bssid");
    }

    public String getSsid() {
        return getString("setting.wifi.ssid");
    }

    public boolean isHiddenSsid() {
        return getBoolean("setting.wifi.hiddenssid", false);
    }

    /**
     * A stored value such as "{0, 2}" gives a set with bits 0 and 2.
     */
    public BitSet getAllowedAuthAlgorithms() {
        return getBitSet("setting.wifi.allowed.authalgorithms");
    }

    public BitSet getAllowedGroupCiphers() {
        return getBitSet("setting.wifi.allowed.groupciphers");
    }

    public BitSet getAllowedKeyManagement() {
        return getBitSet("setting.wifi.allowed.keymanagment");
    }

    public BitSet getAllowedPairwiseCiphers() {
        return getBitSet("setting.wifi.allowed.pairwiseciphers");
    }

    public BitSet getAllowedProtocols() {
        return getBitSet("setting.wifi.allowed.protocols");
    }

    public int getPriority() {
        return getInt("setting.wifi.priority", 99);
    }

    /**
     * Used by JioSettingObjectCreator when rebuilding from a parcel.
     */
    protected JioSettingObject(Parcel in) {
        super(in);
    }
}
