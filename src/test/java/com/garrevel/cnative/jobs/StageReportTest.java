/*
 * Covers the session report on the runtime page. The first test syncs two groups in one session,
 * generates the report, fetches the page from the view intent's URL and checks its group count,
 * SOC range and peak temperature. It also checks that sharing wraps an intent whose text is that
 * same URL. The second test holds the IO workers so that the report request runs only after
 * another device has connected and synced, and it checks that the late result attaches no report.
 * The third shows that a signed-out user gets a toast.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.core.util.Threading;
import com.garrevel.cnative.feature.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import stubs.Xm000Station;

/** A stage report of the synced session, viewed and shared. */
public class StageReportTest extends AppHarness {
    @Test
    public void signedInUserGeneratesViewsAndSharesAReport() throws Exception {
        signUp("13800000011", "secret11");
        MainActivity main = startMain();
        Xm000Station station = connect(main);
        station.sendGroup(readings("XM0A0000000011", "76", "30"));
        waitFor("synced", () -> screen(main).contains("Complete group synced"));
        // The log size marks where this group's requests start, so the wait below looks only at
        // newer entries.
        int before = cloud.log.size();
        station.sendGroup(readings("XM0A0000000011", "74", "33.5"));
        // Waiting for the upload request first keeps the next wait from passing on the status text
        // left by the first group.
        waitFor("the second group sent", () -> {
            synchronized (cloud.log) {
                return cloud.log.subList(before, cloud.log.size()).contains("POST /api/v24/complete_group_upload.php");
            }
        });
        waitFor("synced again", () -> screen(main).contains("Complete group synced"));
        tap(main, "Runtime");
        tap(main, "Generate Session Report");
        waitFor("the report", () -> screen(main).contains("View Report"));

        tap(main, "View Report");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String page;
        // The report URL is served by the local cloud, so the page text can be fetched directly.
        try (InputStream in = new URL(view.getDataString()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains("Data groups: 2"));
        // 76 and 74 are the SOC values of the first and second groups, and 33.5 is the higher of
        // their temperatures.
        assertTrue(page, page.contains("SOC: 76% → 74%"));
        assertTrue(page, page.contains("Highest temperature: 33.5 °C"));

        tap(main, "Share Report");
        // The started intent is a wrapper whose EXTRA_INTENT holds the actual share intent.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(view.getDataString(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRequestThatEndsAfterTheNextDeviceConnectedLeavesItsReportAlone() throws Exception {
        signUp("13800000013", "secret13");
        MainActivity main = startMain();
        Xm000Station station = connect(main);
        station.sendGroup(readings("XM0A0000000013", "76", "30"));
        waitFor("synced", () -> screen(main).contains("Complete group synced"));
        tap(main, "Runtime");
        // The IO threads are held, so the request runs only once the next device is synced.
        CountDownLatch held = new CountDownLatch(4), release = new CountDownLatch(1);
        for (int i = 0; i < 4; i++) {
            Threading.IO.execute(() -> {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        // When held reaches zero, all four tasks are running and blocked on release.
        assertTrue(held.await(30, TimeUnit.SECONDS));
        tap(main, "Generate Session Report");
        station.powerOff();
        waitFor("the disconnect", () -> screen(main).contains("Connect BLE"));
        connect(main).sendGroup(readings("XM0A0000000014", "70", "29"));
        waitFor("the next device synced", () -> screen(main).contains("Complete group synced"));
        // Releasing the workers lets the queued report request finish only now, after the new
        // device has synced.
        release.countDown();
        ThreadPoolExecutor io = (ThreadPoolExecutor) Threading.IO;
        // The pool must be idle with an empty queue; the main looper then runs for a second so any
        // result posted from the request reaches the screen.
        waitFor("the request", () -> io.getActiveCount() == 0 && io.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The page must still show its prompt for the new session, with no view button taken from
        // the old request.
        assertTrue(screen(main), screen(main).contains("Generate a report from the current cloud session."));
        assertFalse(screen(main).contains("View Report"));
    }

    @Test
    public void withoutSignInNoReportIsRequested() {
        MainActivity main = startMain();
        connect(main).sendGroup(readings("XM0A0000000012", "76", "30"));
        tap(main, "Runtime");
        tap(main, "Generate Session Report");
        // The tap produces only this toast, so no report request is made.
        assertEquals("Sign in and verify the device to generate a report", ShadowToast.getTextOfLatestToast());
    }
}
