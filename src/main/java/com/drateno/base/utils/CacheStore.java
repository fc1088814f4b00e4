package com.drateno.base.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A key-value store of files in a folder under the app's cache dir, one file a key. Values are
 * encrypted with AES (CBC, a random IV before the data), keyed by the app's package name.
 */
public class CacheStore {

    /**
     * The default store; named stores are folders inside it, so its size covers every store.
     */
    private static final String ROOT = "Yodo1Cache";

    private final File folder;
    private final SecretKeySpec key;

    private CacheStore(Context context, File folder) {
        this.folder = folder;
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static CacheStore get(Context context) {
        return new CacheStore(context, new File(context.getCacheDir(), ROOT));
    }

    public static CacheStore get(Context context, String name) {
        return new CacheStore(context, new File(new File(context.getCacheDir(), ROOT), name));
    }

    /**
     * @return the decrypted value, or null when the key is absent or can't be read
     */
    public String getAESData(String name) {
        File file = new File(folder, name);
        if (!file.isFile()) {
            return null;
        }
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            LogUtils.e("CacheStore, read " + name + " failed: " + e);
            return null;
        }
    }

    public void putAESData(String name, String value) {
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            out.write(iv);
            out.write(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException | GeneralSecurityException e) {
            LogUtils.e("CacheStore, write " + name + " failed: " + e);
        }
    }

    public void remove(String name) {
        new File(folder, name).delete();
    }

    /**
     * Deletes this store's values; the named stores inside the default one keep theirs.
     */
    public void clear() {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }
}
