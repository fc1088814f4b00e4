package com.drateno.base.utils;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log under one tag.
 */
public class LogUtils {

    private static final String TAG = "DratenoSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
