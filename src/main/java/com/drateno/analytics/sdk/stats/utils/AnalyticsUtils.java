package com.drateno.analytics.sdk.stats.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AnalyticsUtils {

    /**
     * @return the current time in ms since the epoch (UTC)
     */
    public static long getUTCTime() {
        return System.currentTimeMillis();
    }

    /**
     * @return the number in value, or 0 for null, empty or unparsable text
     */
    public static long getLongValues(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return the Base64 (no line breaks) of the HMAC-SHA256 of data keyed with key
     */
    public static String hmacWithKey(String key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(data), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
