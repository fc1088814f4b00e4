/*
 * Collects design events for a remote analytics service and uploads them in batches. initSDK reads
 * the on/off switch and the keys from online config, opens an encrypted local store and restores
 * the session counter. A second later it posts an init request, and a successful init queues a
 * launch event and triggers an upload. onEvent and the launch event append JSON objects to one
 * array kept in the store under cacheKey, and Update posts that array signed with an HMAC of the
 * body under secretKey. The instance is its own listener, so an empty-object response removes the
 * sent events and restarts the upload throttle; onDestroy stores the next session number.
 */
package com.drateno.analytics.tracking;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.drateno.analytics.sdk.stats.utils.AnalyticsUtils;
import com.drateno.analytics.sdk.stats.utils.DeviceUtils;
import com.drateno.analytics.sdk.stats.utils.FileUtils;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameAnalytics implements Yodo1RequestListener {
    private static GameAnalytics instance = null;

    /**
     * Opened once, either by initSDK under the name cacheKey or by onResume if that runs first.
     * Every later read and write of events and of the session counter goes through it.
     */
    private static CacheStore cacheStore = null;
    /**
     * Time of the last successful upload, in the units AnalyticsUtils.getUTCTime returns. It stays
     * 0 until the first success.
     */
    private static long lastReportTime = 0;
    /**
     * Serves both as the store name in initSDK and as the key of the cached event array inside
     * that store.
     */
    private static String cacheKey = "gacache";
    /**
     * Read from the store in initSDK and stays 1 when nothing is stored there. onDestroy saves
     * this value plus one for the next launch.
     */
    private static int sessionNum = 1;
    /**
     * Set in initSDK with sessionNum; every event of the session carries it.
     */
    private static UUID sessionId = null;
    /**
     * Events in the batch that Update sent last; a successful upload removes only these.
     */
    private static int sentCount = 0;

    /**
     * Upload throttle: Update allows a new upload once 3000 less than this has passed since the
     * last success.
     */
    private final long reportIntervalMs = 5 * 60 * 1000; //5min

    private String initUrl = "";
    private String eventsUrl = "";
    private String initBody = "";
    private String gameKey = "";
    private String secretKey = "";
    private String userId = "";

    /**
     * Set only by initSDK when ga_onoff is "on", and never reset. sendInitRequest, onDestroy,
     * onEvent, Update and cacheEvent return early while it is false.
     */
    private boolean enabled = false;

    private GameAnalytics() {

    }

    public static GameAnalytics getInstance() {
        if (instance == null) {
            instance = new GameAnalytics();
        }

        return instance;
    }

    /**
     * The sandbox flag picks the host. The drateno.server system property, when set, replaces
     * everything before /v2, so a value S gives S/v2/<gameKey>/init and S/v2/<gameKey>/events.
     * initBody reports the platform API level.
     */
    private void buildUrls(String gameKey, String secretKey, boolean sandbox) {

        String baseUrl = "https://" + (sandbox ? "sandbox-api.gameanalytics.com" : "api.sdkdev.io") + "/v2";
        if (System.getProperty("drateno.server") != null) baseUrl = System.getProperty("drateno.server") + "/v2";
        initBody = "{\"platform\": \"android\", \"sdk_version\": \"rest api v2\", \"os_version\": \"android " + Build.VERSION.SDK_INT + "\"}";
        initUrl = baseUrl + "/" + gameKey + "/init";
        eventsUrl = baseUrl + "/" + gameKey + "/events";

    }

    public void initSDK(final Activity context) {

        // An empty ga_onoff stops here. Any other value loads the keys, but only "on" enables, so
        // a value such as "off" still builds the URLs while every later call returns at the
        // enabled check.
        String ga_onoff = OnlineConfigAgent.getInstance().getConfigParam("ga_onoff", "");

        if (TextUtils.isEmpty(ga_onoff)) {
            LogUtils.d("ga_OnOff未设置，GA默认关闭");
        } else {
            if (ga_onoff.equals("on")) {
                enabled = true;
            }

            gameKey = OnlineConfigAgent.getInstance().getConfigParam("Platform_GAGameKey", "");
            secretKey = OnlineConfigAgent.getInstance().getConfigParam("Platform_GASecretKey", "");
            if (TextUtils.isEmpty(gameKey) || TextUtils.isEmpty(secretKey)) {
                LogUtils.d("GA统计在线参数获取失败！");
            } else {

                if (cacheStore == null) {
                    cacheStore = CacheStore.get(context, cacheKey);
                    userId = DeviceUtils.getDeviceId(context);
                }

                // Clears the whole store when FileUtils reports the cache folder above 10 in its
                // own units. That also drops cached events and the saved session number, so
                // sessionNum keeps its in-memory value.
                if (FileUtils.getFolderSize(new File(context.getCacheDir(),"Yodo1Cache")) > 10 && cacheStore != null) {
                    cacheStore.clear();
                }

                if (cacheStore.getAESData("session_num") != null) {
                    sessionNum = Integer.parseInt(cacheStore.getAESData("session_num"));
                }
                // A fresh UUID on every initSDK call marks a new session for all events cached
                // afterwards.
                sessionId = UUID.randomUUID();

                buildUrls(gameKey, secretKey, false);
                // The Handler binds to the calling thread, which needs a Looper. The init request
                // goes out 1000 ms later.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        sendInitRequest(context, GameAnalytics.this);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Posts initBody to initUrl, signed with an HMAC of the body under secretKey. Both outcomes
     * reach the listener, and only success goes on to queue the launch event and upload.
     */
    private void sendInitRequest(final Activity activity, final Yodo1RequestListener listener) {
        if (!enabled) {
            return;
        }

        if (TextUtils.isEmpty(gameKey) || TextUtils.isEmpty(secretKey)) {
            LogUtils.d("GA统计在线参数获取失败！");
            return;
        }

        if (TextUtils.isEmpty(initBody)) {
            LogUtils.e("GA submitStr is null");
            return;
        }

        if (TextUtils.isEmpty(initUrl)) {
            LogUtils.e("GA initializeUrl is null");
            return;
        }

        LogUtils.d("call Yodo1AnalyticsForGA上传初始化数据---- ga_appkey=" + gameKey);

        HttpRequest request = HttpClient.createStringRequest(initUrl, RequestMethod.POST);
        // Content-Length counts the bytes in the platform default charset, the same bytes that are
        // signed.
        request.addHeader("Content-Length", String.valueOf(initBody.getBytes().length));
        request.addHeader("Authorization", AnalyticsUtils.hmacWithKey(secretKey, initBody.getBytes()));
        request.setDefineRequestBodyForJson(initBody);
        HttpConnector.getInstance().connect(0, request, new HttpCallback<String>() {

            @Override
            public void onSucceed(int callbackOffset, HttpResponse<String> response) {
                ResponseObject responseObject = HttpConnector.getInstance().getResponseObject(1, response);
                listener.onYodo1RequestComplete(responseObject);
                sendLaunchEvent(activity);
            }

            @Override
            public void onFailed(int callbackOffset, HttpResponse<String> response) {
                ResponseObject responseObject = HttpConnector.getInstance().getResponseObject(1, response);
                listener.onYodo1RequestComplete(responseObject);
            }
        }, false);
    }

    public void onResume(final Activity context) {

        // Opens the store and reads the device id only if initSDK has not already done so.
        if (cacheStore == null) {
            cacheStore = CacheStore.get(context);
            userId = DeviceUtils.getDeviceId(context);
        }
    }

    public void onDestroy() {
        if (!enabled) {
            return;
        }

        if (!TextUtils.isEmpty(gameKey) && !TextUtils.isEmpty(secretKey)) {
            // Stores sessionNum + 1 so the next initSDK starts from the following number; for
            // example, 3 here gives 4 on the next launch. Nothing is stored while disabled or
            // without keys.
            cacheStore.putAESData("session_num", String.valueOf(sessionNum + 1));// 保存用户这次使用的次数    

        } else {
            LogUtils.d("GA统计在线参数获取失败！");
            return;
        }

    }

    /**
     * Builds a design event with device, time and session fields and appends it to the cache.
     * Nothing is sent until the next Update.
     */
    public void onEvent(String aEventId, HashMap<String, Object> aKv) {

        if (!enabled) {
            LogUtils.d("GA close");

            return;
        }

        if (TextUtils.isEmpty(gameKey) || TextUtils.isEmpty(secretKey)) {
            LogUtils.d("GA统计在线参数获取失败！");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("category", "design");

            jsonObject.put("device", DeviceUtils.getPhoneVersion());
            jsonObject.put("v", 2);
            jsonObject.put("user_id", userId);
            jsonObject.put("client_ts", AnalyticsUtils.getUTCTime());
            jsonObject.put("sdk_version", "rest api v2");
            jsonObject.put("os_version", "android " + DeviceUtils.getOsVersion());
            jsonObject.put("manufacturer", Build.MANUFACTURER);
            jsonObject.put("platform", "android");

            jsonObject.put("session_id", sessionId); //UUID

            jsonObject.put("session_num", sessionNum);

            ArrayList<Object> values = new ArrayList<>();
            // Null and empty-string values are dropped. The rest follow HashMap iteration order,
            // which is not insertion order.
            for (Map.Entry<String, Object> entry : aKv.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().equals("")) {
                    values.add(entry.getValue());
                }
            }

            // For aEventId "level" and values "w1" and 3, the id becomes "level:w1:3". With no
            // usable values it is just "level".
            String eventIdString = joinValues(values);
            if (!TextUtils.isEmpty(eventIdString)) {
                eventIdString = aEventId + ":" + eventIdString;
            } else {
                eventIdString = aEventId;
            }

            LogUtils.d("GA，event_id==" + eventIdString);

            jsonObject.put("event_id", eventIdString);
            cacheEvent(jsonObject);

        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Joins each value's string form with ":" and no trailing separator, so an empty list gives
     * "".
     */
    private String joinValues(ArrayList<Object> values) {
        String string = "";
        for (int i = 0; i < values.size(); i++) {
            if (i == values.size() - 1) {
                string += values.get(i);
            } else {
                string += values.get(i);
                string += ":";
            }
        }
        return string;
    }

    private void sendLaunchEvent(final Context context) {

        String cfCode = OnlineConfigAgent.ChannelCode;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("category", "design");
            jsonObject.put("device", DeviceUtils.getPhoneVersion());
            jsonObject.put("v", 2);
            jsonObject.put("user_id", userId);
            jsonObject.put("client_ts", AnalyticsUtils.getUTCTime());
            jsonObject.put("sdk_version", "rest api v2");
            jsonObject.put("os_version", "android " + DeviceUtils.getOsVersion());
            jsonObject.put("manufacturer", Build.MANUFACTURER);
            jsonObject.put("platform", "android");

            jsonObject.put("session_id", sessionId.toString()); //UUID
            jsonObject.put("session_num", sessionNum);
            // The id has the form "launchtime:<time>:<channel code>", so each launch event is
            // tagged with when it happened and the channel it came from.
            String launcheventid = "launchtime:" + AnalyticsUtils.getUTCTime() + ":" + cfCode;
            jsonObject.put("event_id", launcheventid);

            cacheEvent(jsonObject);
            // Passing this routes the upload response to onYodo1RequestComplete, which removes the
            // sent events from the cache on success.
            Update(this);

        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the whole cached array as one batch, and both outcomes go to the listener. It skips
     * while disabled, without keys or URL, inside the throttle window, or with an empty cache.
     */
    public void Update(final Yodo1RequestListener listener) {

        if (!enabled) {
            LogUtils.d("GA close");
            return;
        }

        if (TextUtils.isEmpty(gameKey) || TextUtils.isEmpty(secretKey)) {
            LogUtils.d("GA统计在线参数获取失败！");
            return;
        }

        if (TextUtils.isEmpty(eventsUrl)) {
            LogUtils.d("GA eventsUrl is null!");
            return;
        }

        // With reportIntervalMs at 300000 the cut-off is 297000. A timer tick one interval after
        // the previous send still passes, because lastReportTime is set when the response arrives,
        // provided that response came within 3000.
        if ((AnalyticsUtils.getUTCTime() - lastReportTime) < reportIntervalMs - 3000) {
            //n小于5分钟
            LogUtils.d("Yodo1AnalyticsForGA   5min上报一次数据");
            return;
        }

        String json = cacheStore.getAESData(cacheKey);

        if (TextUtils.isEmpty(json)) {
            LogUtils.d("Yodo1AnalyticsForGA  Cache is null  terminate report");
            return;
        }

        try {
            // Records how many events this batch holds so that success removes only these.
            // Unparsable JSON gives 0.
            sentCount = new JSONArray(json).length();
        } catch (org.json.JSONException e) {
            sentCount = 0;
        }

        final HttpRequest request = HttpClient.createStringRequest(eventsUrl, RequestMethod.POST);
        request.addHeader("Content-Length", String.valueOf(json.getBytes().length));
        request.addHeader("Authorization", AnalyticsUtils.hmacWithKey(secretKey, json.getBytes()));
        request.setDefineRequestBodyForJson(json);
        HttpConnector.getInstance().connect(0, request, new HttpCallback<String>() {

            @Override
            public void onSucceed(int callbackOffset, HttpResponse<String> response) {
                ResponseObject responseObject = HttpConnector.getInstance().getResponseObject(1, response);
                listener.onYodo1RequestComplete(responseObject);

            }

            @Override
            public void onFailed(int callbackOffset, HttpResponse<String> response) {
                ResponseObject responseObject = HttpConnector.getInstance().getResponseObject(1, response);
                listener.onYodo1RequestComplete(responseObject);
            }
        }, false);
    }

    @Override
    public void onYodo1RequestComplete(ResponseObject aResponse) {

        String rep = aResponse.getResponseString();

        if (!TextUtils.isEmpty(rep)) {
            try {
                JSONObject jsonObject = new JSONObject(rep);

                // An empty JSON object marks a successful event upload: the sent events are
                // removed from the cache and the throttle restarts. Init responses carry "enabled"
                // instead.
                if (jsonObject.toString().equals("{}")) {
                    LogUtils.d("GA eventUpload success ");

                    clearCachedEvents();

                    // The time is set only on success, so a failed upload is retried at the next
                    // Update with the same events still cached.
                    lastReportTime = AnalyticsUtils.getUTCTime();
                } else if (jsonObject.optBoolean("enabled")) {
                    LogUtils.d("GA init success ");
                } else {
                    // Any other object, such as one with enabled false, is only logged and changes
                    // nothing.
                    LogUtils.d("GA failed ");
                }

            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.d("GA failed for null ");
        }
        //{"enabled":true}
    }

    /**
     * Reads the stored array, appends the event and writes the whole array back. A stored value
     * that is not a JSON array is replaced by a new array holding only this event.
     */
    private void cacheEvent(JSONObject jsonObject) {

        if (!enabled) {
            LogUtils.d("GA close");
            return;
        }

        if (TextUtils.isEmpty(gameKey) || TextUtils.isEmpty(secretKey)) {
            LogUtils.d("GA统计在线参数获取失败！");
            return;
        }

        JSONArray cachedEvents = null;
        String json = cacheStore.getAESData(cacheKey);

        if (!TextUtils.isEmpty(json)) {
            try {
                cachedEvents = new JSONArray(json);
            } catch (org.json.JSONException e) {
                cachedEvents = new JSONArray();
            }

        } else {
            cachedEvents = new JSONArray();
        }


        cachedEvents.put(jsonObject);

        cacheStore.putAESData(cacheKey, cachedEvents.toString());

        LogUtils.d("GA事件数据已成功缓存至本地");
    }

    /**
     * Removes the events of the sent batch; events cached while it was in flight stay for the next
     * upload.
     */
    private void clearCachedEvents() {
        try {
            AnalyticsUtils.removeSentEvents(cacheStore, cacheKey, sentCount);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
            // If removing by count fails on malformed JSON, the whole cached array is dropped
            // instead.
            cacheStore.remove(cacheKey);
        }
        // Resets the count so the size of one batch is never applied to the cache twice.
        sentCount = 0;
        LogUtils.d("GA上报成功，删除本地缓存事件数据");
    }
}
