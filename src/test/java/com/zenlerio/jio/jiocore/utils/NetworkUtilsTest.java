/*
 * Checks the addresses discovery works from, read from a faked Wi-Fi DHCP lease, and the rule that
 * a peer counts as local only when its address shares the first three octets with the phone's.
 */
package com.zenlerio.jio.jiocore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's own and broadcast address for discovery, and which peers count as on its network. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void addressesComeFromTheWifiLease() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo lease = new DhcpInfo();
        lease.ipAddress = 0x072BA8C0;   // 192.168.43.7, lowest byte first
        lease.netmask = 0x00FFFFFF;     // 255.255.255.0
        shadowOf(wifi).setDhcpInfo(lease);

        LinkedBlockingQueue<Object> resolved = new LinkedBlockingQueue<>();
        // The addresses come back through a callback, possibly on another thread, so they are
        // queued and polled with a timeout.
        NetworkUtils.requestDeviceAddresses(app, (ip, broadcast) -> {
            resolved.add(ip);
            resolved.add(broadcast);
        });
        assertEquals("192.168.43.7", resolved.poll(5, TimeUnit.SECONDS));
        assertEquals(InetAddress.getByName("192.168.43.255"), resolved.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void peersCountOnlyOnTheSameSlash24() {
        assertTrue(NetworkUtils.isSameSubnet("192.168.43.1", "192.168.43.200"));
        assertFalse(NetworkUtils.isSameSubnet("192.168.43.1", "192.168.44.1"));
        // A null peer address counts as another network.
        assertFalse(NetworkUtils.isSameSubnet("192.168.43.1", null));
    }
}
