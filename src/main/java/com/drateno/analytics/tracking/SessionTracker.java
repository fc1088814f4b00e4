/*
 * Tracks app sessions and their foreground time, and drives periodic uploads of two analytics
 * reporters. onResume decides from the stored session id and last end time whether a new session
 * starts. It then starts two timers whose ticks pass through a Handler, so uploads and time
 * bookkeeping run on the handler's thread. toBackRefreshDate adds the elapsed foreground time to
 * the duration and saves it with the end time every 5000 ms and on pause, and onPause then stops
 * the timers. The store and session state are static, so initSDK or onResume must run before
 * toBackRefreshDate.
 */
package com.drateno.analytics.tracking;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.drateno.analytics.sdk.stats.utils.AnalyticsUtils;
import com.drateno.analytics.sdk.stats.utils.DeviceUtils;
import com.drateno.analytics.sdk.stats.utils.FileUtils;
import com.drateno.base.utils.CacheStore;
import com.drateno.base.utils.LogUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SessionTracker {

    private boolean active = false;
    private String deviceId = "";

    private static AnalyticsReporter analyticsReporter = AnalyticsReporter.getInstance();
    private static GameAnalytics gaReporter = GameAnalytics.getInstance();

    private final long refreshIntervalMs = 5 * 1000;
    private final long updateIntervalMs = 5 * 60 * 1000; //5min

    private static Timer updateTimer;
    private static Timer dateTimer;
    private static TimerTask updateTask;
    private static TimerTask dateTask;

    private static CacheStore store;

    /**
     * Time of the last duration update; each toBackRefreshDate adds the gap since this time.
     */
    private static long lastTickTime;
    private static long terminalTime;
    private static long duration = 0;
    /**
     * True right after a new session starts, so the next toBackRefreshDate replaces the stored
     * duration instead of adding to it.
     */
    private static boolean newSession = false;
    public static String sessionid = "";

    private static SessionTracker instance;
    private Activity activity;

    final int MSG_UPDATE = 0x1388;
    final int MSG_REFRESH_DATE = 0x1389;

    /**
     * Created on the constructing thread, so Timer ticks from background threads are handled
     * there.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE:
                    analyticsReporter.Update(analyticsReporter);
                    gaReporter.Update(gaReporter);
                    break;
                case MSG_REFRESH_DATE:
                    toBackRefreshDate();
                    break;
            }
        }

    };

    public SessionTracker() {

    }

    public static SessionTracker getInstance() {
        if (instance == null) {
            instance = new SessionTracker();
        }

        return instance;
    }

    public void initSDK(Activity activity, String flag) {
        this.activity = activity;
        active = true;
        if (store == null) {
            store = CacheStore.get(activity);
            deviceId = DeviceUtils.getDeviceId(activity);
        }

        // Clears the whole store when FileUtils reports the cache folder above 10, which also
        // drops the saved session id, duration and end time.
        if (FileUtils.getFolderSize(new File(activity.getCacheDir(),"Yodo1Cache")) > 10 && store != null) {
            store.clear();
        }

        analyticsReporter.initSDK(activity, flag);
        gaReporter.initSDK(activity);
    }

    public void onResume(final Activity context) {
        analyticsReporter.onResume(context);
        gaReporter.onResume(context);
        if (store == null) {
            store = CacheStore.get(context);
        }

        lastTickTime = AnalyticsUtils.getUTCTime();

        sessionid = store.getAESData("sessionid");
        terminalTime = AnalyticsUtils.getLongValues(store.getAESData("terminaltime"));
        duration = AnalyticsUtils.getLongValues(store.getAESData("duration"));
        final String sessionidTmp = sessionid;
        LogUtils.d("launchdata   onResume: " + (!TextUtils.isEmpty(sessionid) && (lastTickTime - terminalTime > 30000)));

        // A new session starts on the first resume after initSDK, when no id is stored, or when
        // more than 30000 has passed since the saved end time. For example, resuming at 100000
        // after an end at 60000 gives 40000 and a new session, while 85000 keeps the old one.
        if (active || TextUtils.isEmpty(sessionid) || lastTickTime - terminalTime > 30000) {
            // The id is the device id followed by the current time; for example, "abc" and 12345
            // give "abc12345".
            sessionid = deviceId + AnalyticsUtils.getUTCTime();
            store.putAESData("sessionid", sessionid);
            final String durationStr = store.getAESData("duration");

            store.putAESData("duration", "0");
            duration = 0;
            newSession = true;

            LogUtils.d("launchdata   duration onResume: " + durationStr);
            LogUtils.d("launchdata  sessionid onResume: " + sessionid);

            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 1000 ms later with the new id, the previous id, and the previous
                    // session's duration text read before it was reset to 0.
                    analyticsReporter.saveLaunchEvent(context, sessionid, sessionidTmp, durationStr);
                }
            }, 1000);
        }

        startUpdate();
        refreshDate();
    }

    public void onPause(final Activity context) {
        if (store == null) {
            store = CacheStore.get(context);
        }

        // Later resumes start a new session only on timeout or a missing id. The final segment is
        // saved before the timers stop.
        active = false;
        SessionTracker.toBackRefreshDate();
        closeUpdate();
    }

    public void onDestroy() {
        // Forwards to the GA reporter so it saves the next session number.
        gaReporter.onDestroy();
    }

    public static void toBackRefreshDate() {

        terminalTime = AnalyticsUtils.getUTCTime();
        // For example, a last tick at 1000 and now 6000 add 5000; the next tick at 11000 brings
        // the total to 10000.
        long durationSegement = terminalTime - lastTickTime;
        lastTickTime = terminalTime;

        if (newSession) {
            duration = durationSegement;
            newSession = false;
        } else {
            duration += durationSegement;
        }

        store.putAESData("duration", String.valueOf(duration));
        store.putAESData("terminaltime", String.valueOf(terminalTime));
    }

    public void startUpdate() {
        updateTask = new TimerTask() {
            @Override
            public void run() {
                Message m = new Message();
                m.what = MSG_UPDATE;
                handler.sendMessage(m);
            }
        };

        updateTimer = new Timer();
        // The first upload tick comes after 5000 ms, then every five minutes. Each onResume
        // creates new timers, and closeUpdate in onPause cancels them.
        updateTimer.schedule(updateTask, 5000, updateIntervalMs);
    }

    public void refreshDate() {
        dateTask = new TimerTask() {
            @Override
            public void run() {
                Message m = new Message();
                m.what = MSG_REFRESH_DATE;
                handler.sendMessage(m);
            }
        };

        dateTimer = new Timer();
        // Starts at once and repeats every refreshIntervalMs, so at most about 5000 of foreground
        // time is left unsaved between ticks.
        dateTimer.schedule(dateTask, 0, refreshIntervalMs);
    }

    public void closeUpdate() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }

        if (dateTimer != null) {
            dateTimer.cancel();
            dateTimer = null;
        }

        if (dateTask != null) {
            dateTask.cancel();
            dateTask = null;
        }
    }
}
