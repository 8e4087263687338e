/*
 * Finds one address of this device by walking every network interface and each of its addresses,
 * and returns the first non-loopback one of the wanted family.
 */
package com.welnenor.riseplayer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class Utils {

    // The device's first non-loopback address, or "" when there is none
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    // With useIPv4 false, only non-IPv4 addresses match.
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address == useIPv4) {
                        String sAddr = addr.getHostAddress();
                        // Any zone suffix after '%' is cut off, so only the bare address is
                        // returned.
                        int zone = sAddr.indexOf('%');
                        return zone < 0 ? sAddr : sAddr.substring(0, zone);
                    }
                }
            }
        } catch (SocketException e) {
        }
        return "";
    }
}
