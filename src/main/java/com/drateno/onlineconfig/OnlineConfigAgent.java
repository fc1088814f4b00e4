package com.drateno.onlineconfig;

import com.drateno.base.utils.LogUtils;
import com.drateno.httpclient.HttpClient;
import com.drateno.httpclient.RequestMethod;
import com.drateno.httpclient.rest.HttpResponse;
import com.drateno.net.http.request.HttpCallback;
import com.drateno.net.http.request.HttpConnector;
import com.drateno.net.http.request.Yodo1RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the online parameters that the game's operator sets in the backend.
 */
public class OnlineConfigAgent {

    /**
     * The channel that the game is published on; the game sets it.
     */
    public static String ChannelCode = "";

    private static OnlineConfigAgent instance;

    private Map<String, String> params = new HashMap<>();

    public static OnlineConfigAgent getInstance() {
        if (instance == null) {
            instance = new OnlineConfigAgent();
        }

        return instance;
    }

    /**
     * @return the parameter last fetched, or defaultValue when there is none
     */
    public String getConfigParam(String key, String defaultValue) {
        String value = params.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Fetches the game's parameters, which replace those held, then tells the listener. On a
     * failure the held parameters stay.
     */
    public void updateOnlineConfig(String appKey, final Yodo1RequestListener listener) {
        String url = System.getProperty("drateno.server", "https://config.sdkdev.io") + "/params/" + appKey;
        HttpConnector.getInstance().connect(0, HttpClient.createStringRequest(url, RequestMethod.GET), new HttpCallback<String>() {

            @Override
            public void onSucceed(int what, HttpResponse<String> response) {
                try {
                    JSONObject json = new JSONObject(response.get());
                    Map<String, String> fetched = new HashMap<>();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        fetched.put(key, json.getString(key));
                    }
                    params = fetched;
                } catch (JSONException e) {
                    LogUtils.e("OnlineConfigAgent, unreadable parameters: " + e);
                }
                listener.onYodo1RequestComplete(HttpConnector.getInstance().getResponseObject(what, response));
            }

            @Override
            public void onFailed(int what, HttpResponse<String> response) {
                LogUtils.e("OnlineConfigAgent, fetching parameters failed: " + response.getResponseCode());
                listener.onYodo1RequestComplete(HttpConnector.getInstance().getResponseObject(what, response));
            }
        }, false);
    }
}
