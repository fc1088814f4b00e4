/*
 * Checks CacheStore on an Activity's cache directory. Values written through one instance read
 * back through a fresh one, the file never holds them as plain text, and SessionTracker.initSDK
 * wipes the whole store only once the cache exceeds 10 MB.
 */
package com.drateno.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.drateno.analytics.tracking.SessionTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aNewStoreReadsWhatAnEarlierOneWroteEncrypted() throws Exception {
        CacheStore.get(activity, "gacache").putAESData("gacache", "[\"shop\"]");

        assertEquals("[\"shop\"]", CacheStore.get(activity, "gacache").getAESData("gacache"));
        // ISO-8859-1 turns each byte into one char, so the check scans the raw file, and the plain
        // value must not appear in it.
        assertFalse(new String(Files.readAllBytes(new File(activity.getCacheDir(), "Yodo1Cache/gacache/gacache").toPath()), "ISO-8859-1").contains("shop"));
        // A key that was never written reads as null.
        assertNull(CacheStore.get(activity, "gacache").getAESData("absent"));
    }

    @Test
    public void initClearsTheCacheOnlyOver10MB() throws Exception {
        CacheStore store = CacheStore.get(activity);
        store.putAESData("sessionid", "old");
        File big = new File(activity.getCacheDir(), "Yodo1Cache/big");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 1 KB under 10 MB leaves room for the small stored entries, so the folder stays under
            // the limit and init must keep them.
            file.setLength(10 * 1024 * 1024 - 1024);
            SessionTracker.getInstance().initSDK(activity, "app");
            assertEquals("old", store.getAESData("sessionid"));
            // One byte over 10 MB pushes the folder past the limit for the next init.
            file.setLength(10 * 1024 * 1024 + 1);
        }
        SessionTracker.getInstance().initSDK(activity, "app");
        // Over the limit, init deletes everything: the stored entry and the unrelated big file
        // alike.
        assertNull(store.getAESData("sessionid"));
        assertFalse(big.exists());
    }
}
