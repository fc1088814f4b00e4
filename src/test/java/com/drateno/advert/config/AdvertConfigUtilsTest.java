/*
 * Checks that AdvertConfigUtils takes its ad switches and timings from parameters fetched through
 * OnlineConfigAgent. Each test starts a local server and points the SDK at it. It then sets
 * parameters for an app key and fetches them before asserting.
 */
package com.drateno.advert.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drateno.Host;
import com.drateno.onlineconfig.OnlineConfigAgent;
import com.drateno.stubs.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdvertConfigUtilsTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void switchesAndTimingsComeFromTheFetchedParameters() throws Exception {
        // " ON " with spaces turns interstitial on, "yes" leaves video off and banner has no
        // switch at all; values given in seconds come back in ms, so 30 becomes 30000 and 45
        // becomes 45000.
        server.setParams("game", new JSONObject()
                .put("Platform_InterstitialAd_Active", " ON ")
                .put("Platform_VideoAd_Active", "yes")
                .put("Platform_InterstitialAd_Interval", "30")
                .put("Platform_BannerAd_SwitchingCycle", "45"));
        Host.fetch("game");

        assertTrue(AdvertConfigUtils.isTrunOnAdvertInterstitial());
        assertFalse(AdvertConfigUtils.isTrunOnAdvertVideo());
        assertFalse(AdvertConfigUtils.isTrunOnAdvertBanner());
        assertEquals(30000, AdvertConfigUtils.getIntervalAdvertInterstitial());
        assertEquals(45000, AdvertConfigUtils.getSwitchingCycle());
    }

    @Test
    public void badOrMissingTimingsFallBackAndAFailedFetchKeepsTheParameters() throws Exception {
        // "30s" is not a number, so the interval falls back to 0 and a message is logged, while
        // the missing switching cycle yields 30000.
        server.setParams("game", new JSONObject().put("Platform_InterstitialAd_Interval", "30s"));
        Host.fetch("game");

        assertEquals(0, AdvertConfigUtils.getIntervalAdvertInterstitial());
        assertTrue(ShadowLog.getLogsForTag("DratenoSDK").get(0).msg.contains("类型转换失败"));
        assertEquals(30000, AdvertConfigUtils.getSwitchingCycle());

        // The unknown key gets a failing answer whose body is {}; onFailed leaves the held
        // parameters in place, so "30s" is still there.
        assertEquals("{}", Host.fetch("unknown").getResponseString());
        assertEquals("30s", OnlineConfigAgent.getInstance().getConfigParam("Platform_InterstitialAd_Interval", ""));
    }
}
