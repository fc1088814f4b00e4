package com.drateno.analytics.sdk.stats.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AnalyticsUtilsTest {

    @Test
    public void signsLikeOpenssl() {
        // printf %s '[{"event_id":"shop"}]' | openssl dgst -sha256 -hmac 'game-secret' -binary | base64
        assertEquals("BWhEnROC0dUwR0ma3gC/G+B8kvC4vm2q43YUyQ9sHMI=",
                AnalyticsUtils.hmacWithKey("game-secret", "[{\"event_id\":\"shop\"}]".getBytes()));
    }
}
