package com.drateno.example;

import com.drateno.Host;
import com.drateno.stubs.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Runs ExampleActivity as a device would, against the stand-in server with the parameters of
 * stubs/params.json, and prints the SDK's log and what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        final BackendServer server = Host.startServer();
        server.loadParams(new File("stubs/params.json"));

        final ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        Host.idle(5000, () -> controller.get().started);
        // GameAnalytics' init and the session's launch event wait 1 s.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Host.idle(5000, () -> server.gaEvents.size() >= 3);
        // The first periodic upload runs 5 s after the resume.
        Host.idle(8000, () -> !server.launchEvents.isEmpty());

        controller.pause();
        controller.resume();
        controller.pause().stop().destroy();

        System.out.println("== stand-in server: GameAnalytics inits accepted: " + server.gaInits.get());
        System.out.println("== GameAnalytics events received: " + server.gaEvents);
        System.out.println("== launch events received: " + server.launchEvents);
        server.stop();
    }
}
