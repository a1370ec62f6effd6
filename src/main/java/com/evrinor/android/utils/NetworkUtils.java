/*
 * Classifies the device's active connection as Wi-Fi, cellular or unknown, reading the
 * connectivity service through the application context from BackblazeApplication.get(). Below API
 * 23 it checks the type of the legacy NetworkInfo; from API 23 on it checks the transports in the
 * active network's capabilities.
 */
package com.evrinor.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.evrinor.android.session.BackblazeApplication;

public class NetworkUtils {
    private static final String TAG = NetworkUtils.class.getSimpleName();

    public enum NetworkType {
        WIFI,
        CELLULAR,
        UNKNOWN
    }

    public static NetworkType identifyNetwork() {
        ConnectivityManager cm = (ConnectivityManager) BackblazeApplication.get().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);


        boolean isWiFi = false;
        boolean isCellular = false;
        // getActiveNetwork exists only from API 23 (M), so older devices fall back to the type
        // reported by getActiveNetworkInfo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
                isCellular = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        } else {
            Network net = cm.getActiveNetwork();
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            // no capabilities when there is no active network
            if (caps != null) {
                isWiFi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                isCellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
        }

        // When both transports are reported, Wi-Fi wins and a warning is logged; when neither is,
        // including no active network or any other transport, the result is UNKNOWN.
        if (isWiFi && !isCellular) {
            return NetworkType.WIFI;
        } else if (isCellular && !isWiFi) {
            return NetworkType.CELLULAR;
        } else  if (isCellular && isWiFi) {
            Log.w(TAG, "both cell and wifi transports are marked active");
            return NetworkType.WIFI;
        } else {
            return NetworkType.UNKNOWN;
        }
    }
}
