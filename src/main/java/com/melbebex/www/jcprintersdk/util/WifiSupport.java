/*
 * Reads whether Wi-Fi is switched on, through the system Wi-Fi service.
 */
package com.melbebex.www.jcprintersdk.util;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi state of the device.
 */
public class WifiSupport {

    private WifiSupport() {
    }

    /**
     * Whether Wi-Fi is switched on.
     */
    public static boolean isOpenWifi(Application application) {
        // The application context is used for the system service lookup, not the context passed
        // in.
        WifiManager wifiManager = (WifiManager) application.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // A missing service counts as Wi-Fi off, not as an error.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }
}
