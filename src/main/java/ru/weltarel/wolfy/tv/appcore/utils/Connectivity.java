/*
 * Network helpers: isConnected asks ConnectivityManager for the active network. getIPAddress walks
 * every interface and address and returns the first non-loopback one of the wanted family.
 */
package ru.weltarel.wolfy.tv.appcore.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class Connectivity {
    private Connectivity() {
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If there is no ConnectivityManager or no active network, the answer is false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * The first address of the device that is not a loopback one, or "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // useIPv4 true picks IPv4; false picks any address that is not IPv4, such as
                    // IPv6.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        String host = address.getHostAddress();
                        // The zone suffix is cut off, so "fe80::1%wlan0" becomes "fe80::1".
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces is logged as a warning and falls through to "".
            SentryLogger.captureException(e, SentryLogger.ErrorLevel.WARNING);
        }
        return "";
    }
}
