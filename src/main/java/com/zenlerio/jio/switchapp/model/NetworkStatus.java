/*
 * Takes a snapshot of the active network from a NetworkInfo as plain flags: whether it is
 * connected, whether it is Wi-Fi, and whether its name matches the application's box or hotspot
 * patterns. The constructor fills everything at once, and setActiveNetworkName can later replace
 * the name and recompute the box and hotspot flags. isDifferentFrom compares two snapshots by name
 * and connection state, so callers can tell when the connection changed. Each isConnected* query
 * combines the connected flag with one classification.
 */
package com.zenlerio.jio.switchapp.model;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.util.regex.Pattern;

public class NetworkStatus {
    private static final Logger LOG = Logger.getInstance();
    private boolean box;
    private boolean connected;
    private int connectionType;
    private String detailedState;
    private boolean hotspot;
    private String networkName;
    private boolean wifi;

    public NetworkStatus(NetworkInfo activeNetworkInfo) {
        // This default is kept when the info is null. In that case connected, wifi, box and
        // hotspot stay false and the type stays 0, which getConnectionTypeName reports as mobile
        // data.
        this.networkName = "not connected";
        if (activeNetworkInfo != null) {
            this.networkName = extractNetworkName(activeNetworkInfo);
            NetworkInfo.DetailedState detailedState = activeNetworkInfo.getDetailedState();
            String state_name = detailedState == null ? null : detailedState.name();
            this.detailedState = state_name;
            this.connectionType = activeNetworkInfo.getType();
            LOG.debug("NetworkStatus", "mActiveConnectionType=" + this.connectionType);
            String typeName = activeNetworkInfo.getTypeName();
            LOG.debug("NetworkStatus", "activeConnectionTypeName=" + typeName);
            // Both checks must pass, so a network that reports connected but not available counts
            // as not connected.
            this.connected = activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
            this.wifi = isWifiType(this.connectionType);
            this.box = isBoxNetwork(this.networkName);
            this.hotspot = isHotspotNetwork(this.networkName);
        }
    }

    private String extractNetworkName(NetworkInfo activeNetworkInfo) {
        String networkName = null;
        if (activeNetworkInfo != null) {
            networkName = activeNetworkInfo.getExtraInfo();
        }
        if (networkName != null) {
            // Double quotes are stripped so the name matches the unquoted form used by the
            // patterns and by setActiveNetworkName. A null extra falls back to the not-connected
            // marker.
            networkName = networkName.replaceAll("\"", "");
        }
        if (networkName == null) {
            networkName = "not connected";
        }
        return networkName;
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder("[");
        buff.append(this.connected ? "" : "NOT ").append("CONNECTED, ");
        buff.append(this.networkName).append(", ");
        buff.append(this.connectionType).append(", ");
        buff.append(this.detailedState).append(", ");
        buff.append("wifi? ").append(this.wifi ? "YES" : "NO").append(", ");
        buff.append("box? ").append(this.box ? "YES" : "NO").append(", ");
        buff.append("hotspot? ").append(this.hotspot ? "YES" : "NO").append("]");
        return buff.toString();
    }

    public boolean isDifferentFrom(NetworkStatus other) {
        // The result starts as changed, so a null other or a null own name reports a change.
        // Otherwise a change means a different name or a different connected flag; for example,
        // the same name with connected true against false gives true. The wifi, box and hotspot
        // flags are not compared.
        boolean result = true;
        if (!(other == null || other == null || this.networkName == null)) {
            if (!this.networkName.equals(other.getNetworkName())) {
                result = true;
            } else if (this.connected != other.isConnected()) {
                result = true;
            } else {
                result = false;
            }
        }
        LOG.debug("NetworkStatus", "isDifferentFrom: has connection status changed? " + (result ? "YES" : "NO"));
        return result;
    }

    public String getNetworkName() {
        return this.networkName;
    }

    public void setActiveNetworkName(String name) {
        LOG.debug("NetworkStatus", "setActiveNetworkName(" + name + ")");
        // Null names and quoted names are normalized. The placeholders 0x and <unknown ssid>
        // become not connected and leave box and hotspot as they were, while any other name
        // recomputes both flags. The connected flag is never changed here.
        this.networkName = name == null ? "not connected" : name.replace("\"", "");
        if (this.networkName.equals("0x")) {
            this.networkName = "not connected";
        } else if (this.networkName.equals("<unknown ssid>")) {
            this.networkName = "not connected";
        } else {
            this.box = isBoxNetwork(this.networkName);
            this.hotspot = isHotspotNetwork(this.networkName);
        }
    }

    public String getConnectionTypeName() {
        String mActiveConnectionTypeName = "";
        // Any type other than TYPE_MOBILE and TYPE_WIFI gives an empty string.
        switch (this.connectionType) {
            case ConnectivityManager.TYPE_MOBILE:
                mActiveConnectionTypeName = "mobile data";
                break;
            case ConnectivityManager.TYPE_WIFI:
                mActiveConnectionTypeName = "Wi-Fi";
                break;
        }
        return mActiveConnectionTypeName;
    }

    public void setWifi(boolean wifi) {
        this.wifi = wifi;
    }

    public boolean isWifi() {
        return this.wifi;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isConnectedWifi() {
        return this.connected && this.wifi;
    }

    public boolean isConnectedBox() {
        return this.connected && this.box;
    }

    public boolean isConnectedHotspot() {
        return this.connected && this.hotspot;
    }

    public boolean isConnectedMobile() {
        // This means connected to a network that matches neither pattern. The wifi flag is not
        // checked, so a plain Wi-Fi network outside both patterns also counts.
        return this.connected && !this.box && !this.hotspot;
    }

    public boolean isNotConnected() {
        // Only the name marker is checked, not the connected flag, so this can disagree with
        // isConnected, for example when setActiveNetworkName set a real name while connected is
        // still false.
        return this.networkName.equals("not connected");
    }

    private boolean isBoxNetwork(String name) {
        boolean matches = false;
        if (name != null) {
            // The pattern comes from the application and may be null, in which case nothing
            // matches. matches() needs the whole name to fit, not just a part of it.
            Pattern pattern = JioSwitchApplication.getWifiBoxPattern();
            if (pattern != null) {
                matches = pattern.matcher(name.replace("\"", "")).matches();
            }
        }
        return matches;
    }

    private boolean isHotspotNetwork(String name) {
        boolean matches = false;
        if (name != null) {
            Pattern pattern = JioSwitchApplication.getWifiHotspotPattern();
            if (pattern != null) {
                matches = pattern.matcher(name.replace("\"", "")).matches();
            }
        }
        return matches;
    }

    private boolean isWifiType(int type) {
        boolean isWifi = false;
        // 1 is ConnectivityManager.TYPE_WIFI, the same constant that getConnectionTypeName maps to
        // Wi-Fi.
        if (type == 1) {
            isWifi = true;
        }
        return isWifi;
    }
}
