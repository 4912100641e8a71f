/*
 * Stores strings and PNG bitmaps in files named from a hash of the key, each starting with an
 * eight-byte deadline in epoch milliseconds. write and getAsString are synchronized on the one
 * instance, so within this process a read never sees a half-written file. The deadline is only
 * checked on read, and that read deletes a lapsed file.
 */
package com.galvovex.yunganzi.core.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.galvovex.yunganzi.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A small cache on disk, in the app's cache folder: one file a key, holding the time the entry
 * lapses and then the value. A value read at or after that time is gone.
 */
public class CacheManager {

    /**
     * volatile, so the double-checked creation in getInstance publishes a fully built instance.
     */
    private static volatile CacheManager instance;

    private final File dir;

    private CacheManager(Context context) {
        dir = new File(context.getCacheDir(), "data");
    }

    /**
     * The context matters only on the first call; later calls return the same instance whatever
     * context they pass.
     */
    public static CacheManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Kept until it is replaced.
     */
    public void put(String key, String value) {
        // The clock never reaches Long.MAX_VALUE, so such an entry never lapses.
        write(key, value.getBytes(StandardCharsets.UTF_8), Long.MAX_VALUE);
    }

    /**
     * A seconds value of 0 or less stores an entry that has already lapsed: put("k", "v", 0)
     * stores now as the deadline, and the next read finds now >= deadline.
     */
    public void put(String key, String value, int seconds) {
        write(key, value.getBytes(StandardCharsets.UTF_8), deadline(seconds));
    }

    /**
     * Stored as PNG.
     */
    public void put(String key, Bitmap bitmap, int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        write(key, out.toByteArray(), deadline(seconds));
    }

    /**
     * Null when the key is absent or its time has passed.
     */
    public synchronized String getAsString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Example: an entry put at t=1000 ms for 60 seconds stores 61000; a read at 60999
            // returns the value, and a read at 61000 deletes it.
            if (System.currentTimeMillis() >= in.readLong()) {
                file.delete();
                return null;
            }
            // The 8 is the long deadline already read; the rest of the file is the value.
            byte[] data = new byte[(int) file.length() - 8];
            in.readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.warn("CacheManager", e.getMessage());
            return null;
        }
    }

    private static long deadline(int seconds) {
        return System.currentTimeMillis() + seconds * 1000L;
    }

    private File file(String key) {
        // nameUUIDFromBytes always gives the same name for the same key, so each key maps to one
        // file and the key's own characters never reach the file name.
        return new File(dir, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
    }

    private synchronized void write(String key, byte[] data, long deadline) {
        dir.mkdirs();
        // FileOutputStream truncates, so a new put replaces both the old value and its deadline.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file(key)))) {
            out.writeLong(deadline);
            out.write(data);
        } catch (IOException e) {
            Logger.warn("CacheManager", e.getMessage());
        }
    }
}
