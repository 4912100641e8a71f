/*
 * Copies an InputStream into a file after creating the parent folders, optionally under external
 * storage, and reports whether that storage is mounted.
 */
package com.galvovex.yunganzi.common;

import android.os.Environment;

import com.galvovex.yunganzi.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Writes the stream to filePath. When writing fails the partial file is removed, so the
     * returned File does not exist.
     */
    public static File saveStream(String filePath, InputStream in) {
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null) {
            // The result of mkdirs is not checked; it is also false when the folders already
            // exist, and a folder that could not be made surfaces as the IOException from opening
            // the file.
            parent.mkdirs();
        }
        // Declaring in as a resource closes the caller's stream too, whether the copy finishes or
        // fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Logger.warn("saveStream", e.getMessage());
            file.delete();
        }
        return file;
    }

    /**
     * The same as saveStream, with filePath taken under the external storage directory.
     */
    public static File writeStreamExternal(String filePath, InputStream in) {
        // Example: "news.txt" becomes news.txt directly under the external storage directory.
        return saveStream(new File(Environment.getExternalStorageDirectory(), filePath).getPath(), in);
    }

    public static boolean isStorageAvailable() {
        // Only the fully mounted state counts, so storage mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
