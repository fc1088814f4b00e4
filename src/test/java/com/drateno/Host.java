package com.drateno;

import android.provider.Settings;

import com.drateno.net.http.request.ResponseObject;
import com.drateno.onlineconfig.OnlineConfigAgent;
import com.drateno.stubs.BackendServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: the stand-in server, the device's ANDROID_ID, and the main
 * looper run for what the SDK's requests and timers post to it.
 */
public class Host {

    public static final String DEVICE_ID = "device-1";

    public static BackendServer startServer() throws IOException {
        BackendServer server = new BackendServer();
        System.setProperty("drateno.server", server.url());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        return server;
    }

    /**
     * Runs what other threads post to the main looper until done holds or maxMs have passed.
     */
    public static boolean idle(long maxMs, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return done.getAsBoolean();
    }

    public static ResponseObject fetch(String appKey) throws InterruptedException {
        AtomicReference<ResponseObject> response = new AtomicReference<>();
        OnlineConfigAgent.getInstance().updateOnlineConfig(appKey, response::set);
        idle(5000, () -> response.get() != null);
        return response.get();
    }
}
