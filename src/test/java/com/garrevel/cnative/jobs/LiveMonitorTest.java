/*
 * Connects the station and sends data to the main screen. One well-formed group fills the live
 * page with formatted values, while a run of malformed frames raises a toast only on the eighth
 * one in a row. statusLine is also used by other tests; it returns the first screen line starting
 * with "BLE ", or an empty string when there is none.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.feature.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.Xm000Station;

/** XM1 groups fill the monitor page; repeated malformed frames raise a notice. */
public class LiveMonitorTest extends AppHarness {
    @Test
    public void framesFromTheStationFillTheMonitorPage() {
        MainActivity main = startMain();
        Xm000Station station = connect(main);
        station.sendGroup(readings("XM0A0000000001", "76", "31.5"));
        waitFor("the SOC", () -> screen(main).contains("76%"));
        String page = screen(main);
        // The temperature 31.5 is shown with two decimals and a Celsius sign.
        assertTrue(page, page.contains("31.50°C"));
        assertTrue(page, page.contains("12.000"));
        assertTrue(page, page.contains("211.5"));
        assertTrue(page, page.contains("Discharging"));
        // The custom field label appears later than the live values, so it needs its own wait.
        waitFor("the custom field of the product profile", () -> screen(main).contains("Solar input (W)"));
    }

    @Test
    public void eightMalformedFramesInARowRaiseTheDataNotice() {
        MainActivity main = startMain();
        Xm000Station station = connect(main);
        for (int i = 0; i < 7; i++) station.send("garbage " + i);
        waitFor("the frames", () -> true);
        // Seven bad frames in a row must not raise the notice yet.
        assertFalse("Device data format error. Reconnect BLE.".equals(ShadowToast.getTextOfLatestToast()));
        station.send("still not XM1");
        waitFor("the notice", () -> "Device data format error. Reconnect BLE.".equals(ShadowToast.getTextOfLatestToast()));
        // Malformed frames leave the link up and do not count as a sync, so the cloud part of the
        // status line stays at waiting.
        assertEquals("BLE connected · Cloud waiting", statusLine(main));
    }

    static String statusLine(MainActivity main) {
        for (String line : screen(main).split("\n")) if (line.startsWith("BLE ")) return line;
        return "";
    }
}
