/*
 * Caches launch events as one JSON array under a single key of the default CacheStore. Update
 * posts the whole array to the analytics server, and an empty JSON object in reply removes the
 * events sent. initSDK or onResume must run first, because they open the store and read the device
 * id, and saveLaunchEvent uses the store directly. Update records the batch size in sentCount;
 * passing the reporter itself as Update's listener makes its success path remove only that many,
 * so events saved during the upload stay.
 */
package com.drateno.analytics.tracking;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.drateno.analytics.sdk.stats.utils.AnalyticsUtils;
import com.drateno.analytics.sdk.stats.utils.DeviceUtils;
import com.drateno.base.utils.CacheStore;
import com.drateno.base.utils.LogUtils;
import com.drateno.httpclient.HttpClient;
import com.drateno.httpclient.RequestMethod;
import com.drateno.httpclient.rest.HttpRequest;
import com.drateno.httpclient.rest.HttpResponse;
import com.drateno.net.http.request.HttpCallback;
import com.drateno.net.http.request.HttpConnector;
import com.drateno.net.http.request.ResponseObject;
import com.drateno.net.http.request.Yodo1RequestListener;
import com.drateno.onlineconfig.OnlineConfigAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that caches the SDK's own launch events in the default CacheStore and uploads them to
 * the analytics backend; the events of a batch leave the cache once the backend accepts it.
 */
public class AnalyticsReporter implements Yodo1RequestListener {

    private static AnalyticsReporter instance;

    private static final String cacheKey = "launchevents";

    private CacheStore store;
    private String deviceId = "";
    /**
     * Copied into every cached event; set by initSDK.
     */
    private String flag = "";
    /**
     * Size of the batch last sent; written by Update and read by onYodo1RequestComplete.
     */
    private int sentCount = 0;

    public static AnalyticsReporter getInstance() {
        if (instance == null) {
            instance = new AnalyticsReporter();
        }

        return instance;
    }

    public void initSDK(Activity activity, String flag) {
        this.flag = flag;
        onResume(activity);
    }

    public void onResume(Activity activity) {
        // Only the first resume opens the store and reads the device id; later calls, even with
        // another Activity, change nothing.
        if (store == null) {
            store = CacheStore.get(activity);
            deviceId = DeviceUtils.getDeviceId(activity);
        }
    }

    public void saveLaunchEvent(Context context, String sessionId, String previousSessionId, String previousDuration) {
        String json = store.getAESData(cacheKey);
        try {
            // getAESData returns null for an absent or undecryptable file, so either case starts a
            // fresh array, and the put below overwrites the file.
            JSONArray events = TextUtils.isEmpty(json) ? new JSONArray() : new JSONArray(json);
            JSONObject event = new JSONObject();
            event.put("sessionid", sessionId);
            event.put("previous_sessionid", previousSessionId);
            event.put("previous_duration", previousDuration);
            event.put("deviceid", deviceId);
            event.put("flag", flag);
            event.put("channel", OnlineConfigAgent.ChannelCode);
            event.put("time", AnalyticsUtils.getUTCTime());
            events.put(event);
            store.putAESData(cacheKey, events.toString());
        } catch (JSONException e) {
            LogUtils.e("AnalyticsReporter, launch event not cached: " + e);
        }
    }

    /**
     * Sends the whole cached array in one request and hands the response to listener.
     */
    public void Update(final Yodo1RequestListener listener) {
        // With no prior initSDK or onResume, store is null and Update returns as if nothing were
        // cached; in that case, and for an empty cache, the listener is never called.
        String json = store == null ? null : store.getAESData(cacheKey);
        if (TextUtils.isEmpty(json)) {
            LogUtils.d("AnalyticsReporter, no cached launch events");
            return;
        }

        try {
            // Counted from the same text that is sent, so a cached array of 3 events gives
            // sentCount 3; text that isn't an array gives 0, and a later success then removes
            // nothing.
            sentCount = new JSONArray(json).length();
        } catch (JSONException e) {
            sentCount = 0;
        }

        // The drateno.server system property replaces the base URL, and "/launch" is appended to
        // it.
        HttpRequest request = HttpClient.createStringRequest(System.getProperty("drateno.server", "https://analytics.sdkdev.io") + "/launch", RequestMethod.POST);
        request.setDefineRequestBodyForJson(json);
        HttpConnector.getInstance().connect(0, request, new HttpCallback<String>() {

            @Override
            public void onSucceed(int what, HttpResponse<String> response) {
                // Success and failure both reach the listener, which has to judge the body itself;
                // that body is null when the request got no answer.
                listener.onYodo1RequestComplete(HttpConnector.getInstance().getResponseObject(what, response));
            }

            @Override
            public void onFailed(int what, HttpResponse<String> response) {
                listener.onYodo1RequestComplete(HttpConnector.getInstance().getResponseObject(what, response));
            }
        }, false);
    }

    @Override
    public void onYodo1RequestComplete(ResponseObject aResponse) {
        String rep = aResponse.getResponseString();
        try {
            // Only a non-empty body parsing to a JSON object with no keys counts as accepted:
            // {"error":1} has one key and keeps the events, a null body is skipped, and a body
            // that isn't an object is logged as unreadable.
            if (!TextUtils.isEmpty(rep) && new JSONObject(rep).length() == 0) {
                // Events saved while the batch was in flight stay for the next upload.
                AnalyticsUtils.removeSentEvents(store, cacheKey, sentCount);
                sentCount = 0;
                LogUtils.d("AnalyticsReporter, launch events uploaded");
                return;
            }
        } catch (JSONException e) {
            LogUtils.e("AnalyticsReporter, unreadable response: " + e);
        }
        LogUtils.d("AnalyticsReporter, upload failed, launch events kept");
    }
}
