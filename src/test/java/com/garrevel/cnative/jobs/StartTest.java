/*
 * Boots SplashActivity under Robolectric against the stub cloud inherited from AppHarness and
 * checks both ways out of the splash: one with the cloud reachable and one with it stopped. Both
 * tests wait for the next started intent to show that the splash moves on to MainActivity, instead
 * of asserting a fixed delay.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.R;
import com.garrevel.cnative.core.storage.SecurePrefs;
import com.garrevel.cnative.feature.main.MainActivity;
import com.garrevel.cnative.feature.splash.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import stubs.StubCloud;

/** Start-up through the splash screen. */
public class StartTest extends AppHarness {
    @Test
    public void splashCachesTheCloudImageAndGoesOnToMain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView image = findImage(splash);
        // A one-slot array lets the lambda keep the intent it found, because a lambda may only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        waitFor("MainActivity", () -> (next[0] = nextStarted()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("XM Energy Station", SecurePrefs.cachedBootstrap().appName);
        File cached = new File(splash.getFilesDir(), "splash_current.img");
        // The cached file must be exactly as long as the stub PNG, which shows the splash wrote
        // the whole download to splash_current.img in its files directory.
        assertEquals(new File("stubs/stub-splash.png").length(), cached.length());
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineSaysSoAndGoesOnWithCachedSettings() throws Exception {
        int port = Integer.parseInt(cloud.baseUrl().replaceAll(".*:(\\d+)/", "$1"));
        cloud.stop();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor("the offline note", () -> screen(splash).contains("Offline; using cached settings"));
            assertEquals(R.drawable.splash_fallback, shadowOf(findImage(splash).getDrawable()).getCreatedFromResId());
            waitFor("MainActivity", () -> nextStarted() != null);
        } finally {
            cloud = StubCloud.start(port);
        }
    }

    /**
     * Takes the first child of the first view under the content frame, so the splash layout must
     * put its ImageView first in its root group, or the cast fails.
     */
    private static ImageView findImage(SplashActivity splash) {
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        return (ImageView) root.getChildAt(0);
    }
}
