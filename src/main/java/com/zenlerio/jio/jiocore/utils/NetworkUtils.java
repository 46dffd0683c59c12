/*
 * Static network helpers: requestDeviceAddresses starts at most one DeviceAddressTask at a time,
 * and that task calls back into getMyIPv4Address and intToInetAddress. IPv4 addresses travel as
 * ints with the first octet in the low byte, the order bytesToInt builds and intToInetAddress
 * unpacks. isSameSubnet works on dotted strings alone.
 */
package com.zenlerio.jio.jiocore.utils;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public final class NetworkUtils
{
    final static Logger logger = Logger.getInstance();

    /**
     * Set while a DeviceAddressTask runs and cleared by that task after its callback; volatile, so
     * the clear made on the worker thread is seen here.
     */
    static volatile transient Runnable pendingTask;

    /**
     * Retrieve the local and broadcast addresses for the current network.
     *
     * @param context application context from which to retrieve the addresses
     * @param callback get notified when addresses resolved
     */
    public static synchronized void requestDeviceAddresses(Context context, AddressCallback callback)
    {
        logger.debug("NetworkUtils", "getDeviceAddresses: sGetAddresses=" + pendingTask);

        // A request made while one is pending is dropped and its callback is never invoked; only
        // the first caller's callback gets the result.
        if (pendingTask == null)
        {
            pendingTask = new DeviceAddressTask(context, callback);
            new Thread(pendingTask).start();
        }
    }

    public static boolean isSameSubnet(String address1, String address2)
    {
        if (address1 == null || address2 == null)
        {
            return false;
        }

        String network1 = address1.substring(0, address1.lastIndexOf("."));
        String network2 = address2.substring(0, address2.lastIndexOf("."));

        return network1.equals(network2);
    }

    static int getMyIPv4Address()
    {
        int ipAddress = 0;

        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while(interfaces.hasMoreElements())
            {
                NetworkInterface netIntf = interfaces.nextElement();

                if (netIntf != null)
                {
                    if (netIntf.supportsMulticast())
                    {
                        Enumeration<InetAddress> addrs = netIntf.getInetAddresses();

                        if (addrs != null)
                        {
                            while(addrs.hasMoreElements())
                            {
                                InetAddress addr = addrs.nextElement();

                                if (validIpv4Addr(addr))
                                {
                                    ipAddress = bytesToInt(addr.getAddress());
                                    logger.debug("NetworkUtils", "getMyIPv4Address: interface=" + netIntf
                                            + ", addr=" + ipAddress + ", host address=" + addr.getHostAddress());
                                    // This break only leaves the address loop, so the scan goes on
                                    // and a later interface with a matching address overwrites an
                                    // earlier one; 0 means none was found.
                                    break;
                                }
                            }
                        }
                    }
                }
                else
                {
                    logger.error("NetworkUtils", "getMyIPv4Address: NO INTERFACES");
                }
            }
        }
        catch(SocketException socketEx)
        {
            logger.error("NetworkUtils", "getMyIPv4Address: " + socketEx.toString());
        }
        return ipAddress;
    }

    private static boolean validIpv4Addr(InetAddress addr)
    {
        logger.debug("NetworkUtils", "validIpv4Addr(" + addr + ")");

        // Accepts only IPv4 addresses that are neither loopback nor wildcard and whose text starts
        // with "192.", so other private ranges such as 10.x are never returned.
        return addr != null && !addr.isLoopbackAddress() && !addr.isAnyLocalAddress()
                && addr.getHostAddress().startsWith("192.") && addr instanceof Inet4Address;
    }

    /**
     * Convert a 4-byte integer (lowest byte first) to an InetAddress object
     *
     * @param addr the address as an integer
     * @return the address, or null if it can't be created
     */
    static InetAddress intToInetAddress(int addr)
    {
        byte[] bytes = new byte[4];

        // Byte i takes bits 8i to 8i+7: 0x0501A8C0 yields C0, A8, 01, 05, that is 192.168.1.5.
        for (int i = 0; i < 4; ++i)
        {
            int shift = i << 3;     //bits
            bytes[i] = (byte) ((addr >> shift) & 0xFF);
        }

        try
        {
            // getByAddress fails only on a wrong array length, so with four bytes the null return
            // does not come up.
            InetAddress inetAddress = InetAddress.getByAddress(bytes);
            return inetAddress;
        }
        catch(UnknownHostException e)
        {
            return null;
        }
    }

    /**
     * Converts a byte array (lowest byte first) to an integer.
     *
     * @param bytes the address bytes
     * @return Converted integer
     */
    private static int bytesToInt(byte[] bytes)
    {
        int output = 0;

        for (int i = 0; i < bytes.length; i++)
        {
            output += (bytes[i] & 0xFF) << (i << 3);
        }

        return output;
    }
}
