/*
 * Shows a URL's image from an on-disk cache as soon as that cache decodes, then downloads a fresh
 * copy on the IO pool and swaps it in. Each download is written to a ".part" file, which must
 * decode as a bitmap before it replaces the cached copy. The view is updated on the main thread.
 * onInvalid runs for a blank URL, or when a download fails and no cached file is left.
 */
package com.garrevel.cnative.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Displays a cloud image immediately when a valid cache already exists, then refreshes the cache
 * through a temporary file that is synced, decoded and renamed over the cached copy.
 */
public final class RemoteImageLoader {
    private RemoteImageLoader() {
    }

    public static void load(Context context, ImageView target, String url, String namespace, Runnable onInvalid) {
        if (url == null || url.trim().isEmpty()) {
            if (onInvalid != null) onInvalid.run();
            return;
        }
        Context appContext = context.getApplicationContext();
        File directory = new File(appContext.getFilesDir(), "remote_images");
        if (!directory.exists()) directory.mkdirs();
        // For example, namespace "avatar" gives "avatar_" plus 40 hex digits and ".img"; the same
        // URL under another namespace gets its own file.
        File cache = new File(directory, safe(namespace) + "_" + sha1(url) + ".img");
        if (cache.isFile()) {
            Bitmap cached = BitmapFactory.decodeFile(cache.getAbsolutePath());
            // A cache file that fails to decode is not shown, and the download below still runs.
            if (cached != null) {
                target.setImageBitmap(cached);
                target.setVisibility(View.VISIBLE);
            }
        }
        Threading.IO.execute(() -> {
            File temporary = new File(cache.getAbsolutePath() + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(15_000);
                connection.setUseCaches(false);
                // Any status outside 2xx goes to the catch block like a network failure.
                if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
                    throw new IllegalStateException();
                }
                try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[32 * 1024];
                    int count;
                    while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
                    // Syncing before decoding and renaming means the renamed file holds the
                    // complete download.
                    output.getFD().sync();
                }
                Bitmap decoded = BitmapFactory.decodeFile(temporary.getAbsolutePath());
                if (decoded == null) throw new IllegalStateException();
                // renameTo is platform-dependent when the target exists, so the old copy is
                // removed first; if the rename then fails, no cache remains and onInvalid runs.
                if (cache.exists()) cache.delete();
                if (!temporary.renameTo(cache)) throw new IllegalStateException();
                Threading.main(() -> {
                    target.setImageBitmap(decoded);
                    target.setVisibility(View.VISIBLE);
                });
            } catch (Exception ignored) {
                temporary.delete();
                // When a refresh fails but a cached image exists, that image stays on screen and
                // onInvalid is not called.
                if (!cache.isFile() && onInvalid != null) Threading.main(onInvalid);
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    private static String safe(String value) {
        // null becomes "img"; characters other than letters, digits, underscore and hyphen become
        // underscores, so "a b/c" gives "a_b_c".
        return value == null ? "img" : value.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    private static String sha1(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte item : bytes) builder.append(String.format("%02x", item));
            return builder.toString();
        } catch (Exception unavailable) {
            // If SHA-1 is unavailable, the key falls back to the URL's decimal hashCode.
            return String.valueOf(value.hashCode());
        }
    }
}
