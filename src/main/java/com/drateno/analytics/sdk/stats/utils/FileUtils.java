package com.drateno.analytics.sdk.stats.utils;

import java.io.File;

public class FileUtils {

    /**
     * @return the size of folder and all below it in megabytes, 0 for a missing folder
     */
    public static double getFolderSize(File folder) {
        return getBytes(folder) / (1024.0 * 1024.0);
    }

    private static long getBytes(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            return file.length();
        }
        long bytes = 0;
        for (File child : files) {
            bytes += getBytes(child);
        }
        return bytes;
    }
}
