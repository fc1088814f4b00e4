/*
 * Drives SessionTracker through one Activity against the stub backend from Host. It checks how a
 * session id is formed, how duration builds up, when time away starts a new session, and how
 * launch events reach /launch and leave the encrypted store. Each phase relies on the state the
 * previous one left.
 */
package com.drateno.analytics.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.drateno.Host;
import com.drateno.base.utils.CacheStore;
import com.drateno.stubs.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Sessions as an Activity drives them; time away is set through the stored pause time. The
 * tracker's state lasts for the process, so the run is one test.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTrackerTest {

    @Test
    public void sessionsStartContinueRestartAndUploadTheirLaunchEvents() throws Exception {
        final BackendServer server = Host.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SessionTracker tracker = SessionTracker.getInstance();
        final CacheStore store = CacheStore.get(activity);
        long start = System.currentTimeMillis();
        tracker.initSDK(activity, "app");
        tracker.onResume(activity);
        String first = SessionTracker.sessionid;
        // A session id is the device id followed by a millisecond time, so that suffix can't be
        // earlier than the time taken before initSDK.
        assertTrue(first.startsWith(Host.DEVICE_ID) && Long.parseLong(first.substring(Host.DEVICE_ID.length())) >= start);
        // Runs main-looper tasks due within a second, then sleeps 200 ms so the pause records a
        // duration of at least 200 ms.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(200);
        tracker.onPause(activity);
        long duration = Long.parseLong(store.getAESData("duration"));
        assertTrue(duration >= 200 && duration < 5000);

        // Rewriting the stored pause time fakes 20 s away; the resume must keep the same session,
        // and the duration must grow rather than reset.
        store.putAESData("terminaltime", String.valueOf(System.currentTimeMillis() - 20000));
        tracker.onResume(activity);
        tracker.onPause(activity);
        assertEquals(first, SessionTracker.sessionid);
        String lastDuration = store.getAESData("duration");
        assertTrue(Long.parseLong(lastDuration) >= duration);

        // At 31 s away, the resume must open a new session.
        store.putAESData("terminaltime", String.valueOf(System.currentTimeMillis() - 31000));
        tracker.onResume(activity);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotEquals(first, SessionTracker.sessionid);
        // The first periodic upload runs 5 s after the resume.
        assertTrue(Host.idle(8000, () -> server.launchEvents.size() == 2 && store.getAESData("launchevents") == null));
        tracker.onPause(activity);
        // The first upload holds two launch events: the first session's, then the restart's, which
        // carries the old session id and its last stored duration.
        assertEquals(first, server.launchEvents.get(0).getString("sessionid"));
        JSONObject restart = server.launchEvents.get(1);
        assertEquals(SessionTracker.sessionid, restart.getString("sessionid"));
        assertEquals(first, restart.getString("previous_sessionid"));
        assertEquals(lastDuration, restart.getString("previous_duration"));

        AnalyticsReporter reporter = AnalyticsReporter.getInstance();
        reporter.saveLaunchEvent(activity, "s3", SessionTracker.sessionid, "0");
        reporter.Update(reporter);
        // Saved while the batch is in flight, so it stays for the next upload.
        reporter.saveLaunchEvent(activity, "s4", SessionTracker.sessionid, "0");
        // A successful upload removes only the events it sent, so s3 leaves the stored list and s4
        // stays.
        assertTrue(Host.idle(5000, () -> server.launchEvents.size() == 3 && !store.getAESData("launchevents").contains("s3")));
        assertTrue(store.getAESData("launchevents").contains("s4"));

        // With the server stopped the upload fails and the pending event must survive; the idle
        // only waits, since its condition never holds.
        server.stop();
        reporter.Update(reporter);
        Host.idle(1000, () -> false);
        assertTrue(store.getAESData("launchevents").contains("s4"));
    }
}
