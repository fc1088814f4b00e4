/*
 * Starts the SDK in a fixed order: it fetches the app's online parameters, and only in the fetch's
 * callback does it set up session tracking, log two analytics events and log the ad switches and
 * timings read from those parameters. That callback runs on success and on failure alike. The
 * started flag, set in the callback, gates the forwarding in onResume, onPause and onDestroy, so
 * SessionTracker gets no lifecycle call before initSDK.
 */
package com.drateno.example;

import android.app.Activity;
import android.os.Bundle;

import com.drateno.advert.config.AdvertConfigUtils;
import com.drateno.analytics.tracking.GameAnalytics;
import com.drateno.analytics.tracking.SessionTracker;
import com.drateno.base.utils.LogUtils;
import com.drateno.net.http.request.ResponseObject;
import com.drateno.net.http.request.Yodo1RequestListener;
import com.drateno.onlineconfig.OnlineConfigAgent;

import java.util.HashMap;

/**
 * A game's Activity wiring the SDK: the online parameters first, then sessions, analytics and ads.
 */
public class ExampleActivity extends Activity {

    public static final String APP_KEY = "example-app";

    /**
     * Stays false until the parameter fetch completes, so lifecycle callbacks before then skip
     * SessionTracker; ExampleRun polls it to know setup has finished.
     */
    public boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AnalyticsReporter copies ChannelCode into each launch event it caches, so it is set
        // before anything can be tracked.
        OnlineConfigAgent.ChannelCode = "example-channel";
        OnlineConfigAgent.getInstance().updateOnlineConfig(APP_KEY, new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(ResponseObject aResponse) {
                SessionTracker.getInstance().initSDK(ExampleActivity.this, APP_KEY);
                // The Activity's own onResume ran before this callback, while started was still
                // false, so the resume is forwarded here.
                SessionTracker.getInstance().onResume(ExampleActivity.this);
                started = true;

                HashMap<String, Object> level = new HashMap<>();
                level.put("level", "3");
                level.put("result", "win");
                GameAnalytics.getInstance().onEvent("level_end", level);
                GameAnalytics.getInstance().onEvent("shop", new HashMap<String, Object>());

                // After a failed fetch these getters see the parameters held before, since
                // OnlineConfigAgent keeps them on failure.
                LogUtils.d("example: interstitial " + AdvertConfigUtils.isTrunOnAdvertInterstitial()
                        + ", video " + AdvertConfigUtils.isTrunOnAdvertVideo()
                        + ", banner " + AdvertConfigUtils.isTrunOnAdvertBanner()
                        + ", interstitial interval " + AdvertConfigUtils.getIntervalAdvertInterstitial() + " ms"
                        + ", banner cycle " + AdvertConfigUtils.getSwitchingCycle() + " ms");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (started) {
            SessionTracker.getInstance().onResume(this);
        }
    }

    @Override
    protected void onPause() {
        // SessionTracker is told before the superclass call, here and in onDestroy.
        if (started) {
            SessionTracker.getInstance().onPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (started) {
            SessionTracker.getInstance().onDestroy();
        }
        super.onDestroy();
    }
}
