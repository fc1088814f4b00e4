package com.drateno.analytics.sdk.stats.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.drateno.base.utils.CacheStore;

import org.json.JSONArray;
import org.json.JSONException;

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
     * Removes the first sentCount events of the JSON array stored under key, the key itself when
     * none are left; events cached after the sent batch stay.
     */
    public static void removeSentEvents(CacheStore store, String key, int sentCount) throws JSONException {
        String json = store.getAESData(key);
        JSONArray events = new JSONArray(TextUtils.isEmpty(json) ? "[]" : json);
        JSONArray laterEvents = new JSONArray();
        for (int i = sentCount; i < events.length(); i++) {
            laterEvents.put(events.get(i));
        }
        if (laterEvents.length() > 0) {
            store.putAESData(key, laterEvents.toString());
        } else {
            store.remove(key);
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
