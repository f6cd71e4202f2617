/*
 * Turns on maintenance mode in the cloud's config settings and starts the splash screen. It checks
 * that the screen shows the notice with the configured message, finishes on OK and starts no other
 * activity. The finally block turns the flag back off so the config does not carry maintenance
 * mode into later tests.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.feature.splash.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Maintenance shows the service notice, and OK closes the app. */
public class ServiceNoticeTest extends AppHarness {
    @Test
    public void maintenanceNoticeClosesTheAppOnOk() throws Exception {
        JSONObject settings = cloud.config().getJSONObject("settings");
        settings.put("maintenance_mode", true);
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor("the notice", () -> screen(splash).contains("Service Notice"));
            assertTrue(screen(splash).contains(settings.getString("maintenance_message")));
            tap(splash, "OK");
            assertTrue(splash.isFinishing());
            assertNull(nextStarted());
        } finally {
            settings.put("maintenance_mode", false);
        }
    }
}
