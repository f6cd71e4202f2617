/*
 * The first test syncs a group with a high temperature and sees no alarm on the safety page while
 * that session is live. It disconnects through the confirm dialog and reconnects with a cooler
 * group, and only then does the page show the alarm together with the new temperature and state.
 * The second test sends just two cell voltages, so the page, using the series count from the
 * profile, reports the cell details as unavailable.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertTrue;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.feature.main.MainActivity;

import org.junit.Test;

import stubs.Xm000Station;

/** Alarms of the device profile, the cell-detail check, temperature and system status. */
public class SafetyTest extends AppHarness {
    @Test
    public void aHotSessionShowsItsAlarmOnTheNextConnection() {
        MainActivity main = startMain();
        Xm000Station station = connect(main);
        station.sendGroup(readings("XM0A0000000004", "70", "61"));
        waitFor("synced", () -> screen(main).contains("Complete group synced"));
        tap(main, "Safety");
        assertTrue(screen(main).contains("No active device alarms"));
        tap(main, "Disconnect BLE");
        tap(main, "Disconnect BLE");
        waitFor("disconnected", () -> screen(main).contains("Connect BLE"));

        // The second group is at 40 degrees, so the alarm can only come from the earlier hot
        // session.
        connect(main).sendGroup(readings("XM0A0000000004", "69", "40"));
        waitFor("the alarm", () -> screen(main).contains("Device alarm detected"));
        String page = screen(main);
        assertTrue(page, page.contains("Battery temperature high"));
        assertTrue(page, page.contains("Review the latest alarm"));
        assertTrue(page, page.contains("40.00°C"));
        assertTrue(page, page.contains("Discharging"));
    }

    @Test
    public void tooFewCellsForTheSeriesCountSkipTheCellCheck() {
        MainActivity main = startMain();
        java.util.Map<String, String> values = readings("XM0A0000000005", "70", "30");
        values.put("CELLS", "3.30|3.31");
        connect(main).sendGroup(values);
        tap(main, "Safety");
        waitFor("the pack's series count from the profile", () -> screen(main).contains("Complete cell details are unavailable"));
    }
}
