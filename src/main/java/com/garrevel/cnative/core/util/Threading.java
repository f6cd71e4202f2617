/*
 * Holds the app's shared executors and a main-thread handler. IO runs up to four tasks in
 * parallel. TELEMETRY and UPLOAD each run tasks one at a time, in the order they are submitted.
 * main() posts a runnable to the main looper so background work can update views.
 */
package com.garrevel.cnative.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Threading {
    public static final ExecutorService IO = Executors.newFixedThreadPool(4);
    public static final ExecutorService TELEMETRY = Executors.newSingleThreadExecutor();
    public static final ExecutorService UPLOAD = Executors.newSingleThreadExecutor();
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Threading() {}

    public static void main(Runnable runnable) {
        MAIN.post(runnable);
    }
}
