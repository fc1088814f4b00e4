/*
 * Reads device facts from the platform: the ANDROID_ID secure setting, the device model and the OS
 * release string, each returned unchanged.
 */
package com.drateno.analytics.sdk.stats.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtils {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPhoneVersion() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
