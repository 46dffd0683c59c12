/*
 * Finds this device's IPv4 address and the matching broadcast address on the thread that
 * NetworkUtils.requestDeviceAddresses starts, then reports both through the AddressCallback. It
 * polls DHCP data from the Wi-Fi manager first and falls back to scanning network interfaces,
 * retrying up to 50 times with 100 ms pauses. Addresses are ints with the first octet in the low
 * byte, the layout NetworkUtils.intToInetAddress decodes.
 */
package com.zenlerio.jio.jiocore.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

final class DeviceAddressTask implements Runnable
{
    final Context context;
    final AddressCallback callback;

    DeviceAddressTask(Context context, AddressCallback callback)
    {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        long attempts = 0;
        long maxAttempts = 50;

        int ipAddr = 0;
        int netmask = 0x00FFFFFF, gateway = 0;

        // The post-increment makes attempts run 1 to 50 inside the loop, so the search sleeps for
        // about five seconds at most.
        while(ipAddr == 0 && attempts++ < maxAttempts)
        {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            //get address, gateway and netmask from the wifi manager
            if (wifiMgr.isWifiEnabled())
            {
                DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();

                if (dhcpInfo != null)
                {
                    ipAddr = dhcpInfo.ipAddress;

                    if (dhcpInfo.netmask != 0)
                    {
                        netmask = dhcpInfo.netmask;
                    }

                    gateway = dhcpInfo.gateway;
                }

                NetworkUtils.logger.debug("NetworkUtils", "getDeviceAddresses: [" + attempts +
                        "] dhcp.ipAddress=" + ipAddr + ", netmask=" + netmask + ", gateway=" + gateway);
            }

            // Reached when Wi-Fi is off or DHCP gave no address; the interface scan only yields
            // 192.x addresses and a /24 mask is assumed.
            if (ipAddr == 0)
            {
                ipAddr = NetworkUtils.getMyIPv4Address();
                netmask = 0xFFFFFF;
                NetworkUtils.logger.debug("NetworkUtils", "getDeviceAddresses: [" + attempts + "] getMyIPv4Address=" + ipAddr + ", netmask=" + netmask);
            }

            if (ipAddr == 0)
            {
                // An interrupt cuts the pause short but is swallowed, so the loop simply retries
                // sooner.
                try
                {
                    Thread.sleep(100);
                }
                catch(InterruptedException iEx)
                {
                }
            }
        }

        String ipAddress = null;
        InetAddress broadcastAddress = null;

        if (ipAddr != 0)
        {
            NetworkUtils.logger.error("NetworkUtils", "getDeviceAddresses: ipAddr=" + ipAddr + ", netmask=" + netmask);
            InetAddress addr = NetworkUtils.intToInetAddress(ipAddr);
            NetworkUtils.logger.error("NetworkUtils", "getDeviceAddresses: dotAddr=" + addr);

            ipAddress = addr.getHostAddress();
            NetworkUtils.logger.error("NetworkUtils", "getDeviceAddresses: ipAddress=" + ipAddress);

            //broadcast addr = network part of ip address | ~netmask
            int broadcastAddr = ipAddr & netmask | ~netmask;
            NetworkUtils.logger.error("NetworkUtils", "getDeviceAddresses: broadcast=" + broadcastAddr);

            broadcastAddress = NetworkUtils.intToInetAddress(broadcastAddr);
            NetworkUtils.logger.debug("NetworkUtils", "getDeviceAddresses: broadcast address=" + broadcastAddress);
        }

        // Called once per task, on success and on failure alike.
        callback.onAddressesResolved(ipAddress, broadcastAddress);

        // Cleared only after the callback returns; until then requestDeviceAddresses ignores new
        // requests.
        NetworkUtils.pendingTask = null;

        NetworkUtils.logger.error("NetworkUtils", "getDeviceAddresses: sGetAddresses=" + NetworkUtils.pendingTask
                + ", ipAddr=" + ipAddr + ", netmask=" + netmask + ", broadcastAddr=" + broadcastAddress);
    }
}
