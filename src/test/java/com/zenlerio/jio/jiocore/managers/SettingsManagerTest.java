/*
 * Checks that a saved Wi-Fi network from the old phone is added on the new one. The network is
 * removed from the shadow Wi-Fi manager before receiving, so the configured list afterwards shows
 * only what arrived.
 */
package com.zenlerio.jio.jiocore.managers;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsManagerTest extends TwoPhones {

    @Test
    public void wifiNetworkIsAddedOnTheNewPhone() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        home.hiddenSSID = true;
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int id = wifi.addNetwork(home);
        assertEquals("count 10 1 0", send(new SettingsManager()));
        assertEquals("done 10 0", events.await("done 10"));

        wifi.removeNetwork(id);
        receiver(new SettingsManager(), 1);
        wire.deliver();
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals("\"Home\"", networks.get(0).SSID);
        assertTrue(networks.get(0).hiddenSSID);
        // Key management keeps bit 1, WPA_PSK, as it was set on the old phone.
        assertEquals("{1}", networks.get(0).allowedKeyManagement.toString());
        // The receiver also saves the Wi-Fi configuration after adding the network.
        assertTrue(shadowOf(wifi).wasConfigurationSaved());
    }
}
