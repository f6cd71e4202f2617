/*
 * Drives the update flow against the stub cloud by editing the release object inside the served
 * config. It covers the splash offer, the install-permission round trip, dismissing an optional
 * offer with Back, and the manual check on the Me page. The permission is set through
 * Robolectric's package manager shadow. Pausing and then resuming the activity takes the place of
 * the user coming back from settings, after which the installer intent is read and its content URI
 * is opened to compare bytes.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.feature.main.MainActivity;
import com.garrevel.cnative.feature.splash.SplashActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** A checked APK download, the install permission, and the installer through ApkFileProvider. */
public class UpdateTest extends AppHarness {
    /**
     * The tests write into the served config object itself, so both flags are reset after every
     * test; otherwise a published or required release would carry into later tests.
     */
    @After
    public void unpublish() throws Exception {
        cloud.config().getJSONObject("release").put("published", false).put("required", false);
    }

    @Test
    public void splashDownloadsAsksForInstallPermissionAndResumesTheInstall() throws Exception {
        cloud.config().getJSONObject("release").put("published", true);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        waitFor("the update offer", () -> screen(splash).contains("Update Available"));
        assertTrue(screen(splash).contains("Faster BLE reconnect"));
        tap(splash, "Update Now");
        waitFor("the permission request", () -> screen(splash).contains("Allow app installation and return"));
        // While installs are not yet allowed, Update Now opens the unknown-sources settings screen
        // rather than the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The permission is checked again on resume, and only then is the installer intent
        // expected.
        controller.pause().resume();
        Intent installer = nextStarted();
        assertEquals("content://com.garrevel.cnative.apkprovider/apk/appupdate-12135.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        try (InputStream apk = app.getContentResolver().openInputStream(installer.getData())) {
            // Reading through the content resolver shows that the provider serves exactly the
            // bytes of target/stub-update.apk, so the download was complete.
            assertArrayEquals(Files.readAllBytes(Paths.get("target/stub-update.apk")), apk.readAllBytes());
        }
    }

    @Test
    public void anOptionalUpdateDismissedWithBackGoesOnToTheDashboard() throws Exception {
        cloud.config().getJSONObject("release").put("published", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the update offer", () -> screen(splash).contains("Update Available"));
        ShadowDialog.getLatestDialog().onBackPressed();
        waitFor("the dashboard", () -> {
            Intent next = nextStarted();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void checkForUpdatesOnTheMePage() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor("the cloud shell", () -> screen(main).contains("XM Energy Station"));
        tap(main, "Me");
        tap(main, "Check for Updates");
        waitFor("the answer", () -> "You are up to date".equals(ShadowToast.getTextOfLatestToast()));
        // With a required release now published, the same button must bring up Update Required
        // instead of the up-to-date toast.
        cloud.config().getJSONObject("release").put("published", true).put("required", true);
        tap(main, "Check for Updates");
        waitFor("the update offer", () -> screen(main).contains("Update Required"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        tap(main, "Update Now");
        waitFor("the permission request", () -> {
            Intent next = nextStarted();
            return next != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(next.getAction());
        });

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertEquals("content://com.garrevel.cnative.apkprovider/apk/appupdate-12135.apk", nextStarted().getDataString());
    }
}
