/*
 * Connects the main screen to the station, sends one complete group of readings, and waits for the
 * status line to report the sync. It then reads the device back from the cloud. The first_use_at
 * time the cloud records must equal the activation that DeviceActivationStore holds for that UID.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertEquals;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.core.network.AppApi;
import com.garrevel.cnative.core.storage.DeviceActivationStore;
import com.garrevel.cnative.feature.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

import stubs.Xm000Station;

/** Each complete group goes to the cloud and the status line follows it. */
public class CloudSyncTest extends AppHarness {
    @Test
    public void completeGroupsAreUploadedAndTheActivationIsKept() throws Exception {
        MainActivity main = startMain();
        Xm000Station station = connect(main);
        station.sendGroup(readings("XM0A0000000002", "64", "29"));
        // statusLine comes from LiveMonitorTest and returns the first screen line that starts with
        // "BLE ".
        waitFor("synced", () -> LiveMonitorTest.statusLine(main).equals("BLE connected · Complete group synced"));
        JSONObject latest = new AppApi(app).latest("XM0A0000000002");
        assertEquals("64", latest.getJSONObject("data").getString("SOC"));
        // Comparing these as plain strings requires both sides to use the same time format.
        String activated = latest.getJSONObject("device").getString("first_use_at");
        assertEquals(activated, DeviceActivationStore.get("XM0A0000000002"));
    }
}
