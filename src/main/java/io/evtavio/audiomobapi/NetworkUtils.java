/*
 * Classifies the active connection as Wi-Fi, a mobile generation or "Unknown", and reads the
 * carrier name, mapping every caught failure to "Unknown" instead of throwing. Both public methods
 * share the static isWifi flag: getNetworkType resets and sets it, and getCarrierName returns null
 * while it is set, so the carrier result depends on the last getNetworkType call.
 */
package io.evtavio.audiomobapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NetworkUtils {

    /**
     * Static, so it is shared by all callers; false until getNetworkType finds a Wi-Fi connection.
     */
    private static boolean isWifi = false;

    /**
     * Without the network-state permission the lookup throws, and the catch returns "Unknown".
     */
    @SuppressLint("MissingPermission")
    public static String getNetworkType(Context context) {
        try {
            // Reset first, so a failure or a non-Wi-Fi result leaves it false.
            isWifi = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // No active network, or a connected type that is neither Wi-Fi nor mobile, falls
            // through to "Unknown".
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    isWifi = true;
                    return "Wi-Fi";
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    int networkType = networkInfo.getSubtype();
                    return getNetworkTypeName(networkType);
                }
            }

        } catch (Exception e) {
            Log.i("EvtaVio", "Failed to get network type." + e.getMessage());
        }
        return "Unknown";
    }

    public static String getCarrierName(Context context) {
        // Null, not "Unknown", signals that the last check found Wi-Fi.
        if (isWifi) return null;

        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) return "Unknown";

            String networkOperatorName = telephonyManager.getNetworkOperatorName();
            // An empty operator name is treated like a missing one.
            if (networkOperatorName != null && !networkOperatorName.isEmpty()) {
                return networkOperatorName;
            }
        } catch (Exception e) {
            Log.i("EvtaVio", "Failed to retrieve carrier name.");
        }
        return "Unknown";
    }

    /**
     * Example: NETWORK_TYPE_HSPAP maps to "3G"; any unlisted subtype, including
     * NETWORK_TYPE_UNKNOWN, gives "Unknown".
     */
    private static String getNetworkTypeName(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "Unknown";
        }
    }

}
