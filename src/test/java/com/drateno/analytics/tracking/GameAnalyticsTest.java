/*
 * Drives GameAnalytics through SessionTracker against a local server in one run. Nothing is
 * initialized while ga_onoff is empty or off. With it on, events are cached under gacache, and a
 * batch refused after the backend's secret changes stays cached. A resent batch removes only the
 * events sent. Finally the session restarts, and the test checks the session number and a new
 * session id. The fields build in order, so the server URL and ANDROID_ID are set before the
 * Activity exists.
 */
package com.drateno.analytics.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.drateno.Host;
import com.drateno.base.utils.CacheStore;
import com.drateno.onlineconfig.OnlineConfigAgent;
import com.drateno.stubs.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * GameAnalytics as a game starts it, through SessionTracker. Its state lasts for the process, so
 * the run is one test.
 */
@RunWith(RobolectricTestRunner.class)
public class GameAnalyticsTest {

    private final BackendServer server = Host.startServer();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Opens the named store whose gacache key holds the cached events the test inspects.
     */
    private final CacheStore cache = CacheStore.get(activity, "gacache");

    public GameAnalyticsTest() throws Exception {
    }

    /**
     * The fetch completes before initSDK, so the session starts with these parameters; the
     * one-second idle lets the timers posted by initSDK run.
     */
    private void start(JSONObject params) throws Exception {
        server.setParams("app", params);
        Host.fetch("app");
        SessionTracker.getInstance().initSDK(activity, "app");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void sendsSignedThrottledBatchesOnlyWhenSwitchedOn() throws Exception {
        JSONObject params = new JSONObject().put("Platform_GAGameKey", "game-1").put("Platform_GASecretKey", "secret-1");
        for (String onoff : new String[] {"", "off"}) {
            // JSONObject.put changes and returns the same object, so params carries the latest
            // ga_onoff into every later start.
            start(params.put("ga_onoff", onoff));
            // Waits half a second with no exit condition, giving any init request time to arrive.
            Host.idle(500, () -> false);
            assertEquals(0, server.gaInits.get());
        }

        OnlineConfigAgent.ChannelCode = "store-1";
        HashMap<String, Object> level = new HashMap<>();
        level.put("level", "3");
        level.put("result", "win");
        start(params.put("ga_onoff", "on"));
        GameAnalytics.getInstance().onEvent("level_end", level);
        GameAnalytics.getInstance().onEvent("shop", new HashMap<String, Object>());
        assertTrue(Host.idle(5000, () -> server.gaInits.get() == 1));
        // The secret changes on the backend after init, so the first batch is refused.
        server.setParams("app", new JSONObject(params.toString()).put("Platform_GASecretKey", "secret-2"));
        // The refusal shows only as a "GA failed " log line, trailing space included.
        assertTrue(Host.idle(5000, () -> ShadowLog.getLogsForTag("DratenoSDK").stream().anyMatch(log -> log.msg.equals("GA failed "))));
        // The two logged events and the launch event are all still cached after the refusal.
        assertEquals(3, new JSONArray(cache.getAESData("gacache")).length());

        server.setParams("app", params);
        // Resent once the backend secret is restored; GameAnalytics listens to itself, so a
        // success trims its cache.
        GameAnalytics.getInstance().Update(GameAnalytics.getInstance());
        // Logged while the batch is in flight, so it stays for the next upload.
        GameAnalytics.getInstance().onEvent("later", new HashMap<String, Object>());
        // Done once the server holds three events and the launch event has left the cache.
        assertTrue(Host.idle(5000, () -> server.gaEvents.size() == 3 && !cache.getAESData("gacache").contains("launchtime")));
        // The event logged during the upload is the only one left.
        assertEquals("later", new JSONArray(cache.getAESData("gacache")).getJSONObject(0).getString("event_id"));
        TreeSet<String> ids = new TreeSet<>();
        TreeSet<String> sessions = new TreeSet<>();
        for (JSONObject event : server.gaEvents) {
            // Strips the launch time and orders level_end's fields, which a HashMap may list in
            // either order: "level_end:win:3" becomes "level_end:3:win".
            ids.add(event.getString("event_id").replaceAll("launchtime:\\d+:", "launchtime:").replace("win:3", "3:win"));
            sessions.add(event.getString("session_id"));
        }
        assertEquals("[launchtime:store-1, level_end:3:win, shop]", ids.toString());
        // All three events share one session id.
        assertEquals(1, sessions.size());

        // A second Update right after is throttled: within half a second the server gets nothing
        // new.
        GameAnalytics.getInstance().Update(GameAnalytics.getInstance());
        Host.idle(500, () -> false);
        assertEquals(3, server.gaEvents.size());

        // Ending the session and starting again must initialize a second time and cache a new
        // launch event.
        SessionTracker.getInstance().onDestroy();
        start(params);
        assertTrue(Host.idle(5000, () -> server.gaInits.get() == 2 && cache.getAESData("gacache").contains("launchtime")));
        JSONArray cached = new JSONArray(cache.getAESData("gacache"));
        // The new launch event, second after "later", counts session 2; "later" keeps the first
        // session's id, and the new one differs.
        assertEquals(2, cached.getJSONObject(1).getInt("session_num"));
        assertEquals(sessions.first(), cached.getJSONObject(0).getString("session_id"));
        assertNotEquals(sessions.first(), cached.getJSONObject(1).getString("session_id"));
    }
}
