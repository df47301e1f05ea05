/*
 * Checks the network interfaces directly instead of asking a system service, which is why no
 * Context is needed.
 */
package com.renlavel.pd;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device is online without a Context.
 */
public class Connectivity {

    /** True while a network interface other than loopback is up. */
    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces, which counts as
            // offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Only checks that an interface is up, not that it can reach any particular host.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces to ask: offline
        }
        return false;
    }
}
