/*
 * Sends one group for a new UID, opens the device page and waits for two separate loads: first the
 * product name from the profile, then the activation that replaces the pending text. After that,
 * every listed profile and hardware value must appear on the page.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertTrue;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.feature.main.MainActivity;

import org.junit.Test;

/** The schema by model and the device profile by UID fill the info page. */
public class DeviceInfoTest extends AppHarness {
    @Test
    public void schemaAndProfileFillTheInfoPage() {
        MainActivity main = startMain();
        connect(main).sendGroup(readings("XM0A0000000003", "80", "25"));
        tap(main, "Device");
        waitFor("the product profile", () -> screen(main).contains("XM-000 Micro Energy Station"));
        waitFor("the activation", () -> !screen(main).contains("Pending first sync"));
        String page = screen(main);
        for (String value : new String[]{"XM0A0000000003", "H2.1", "F3.4", "LiFePO4", "CellBrand", "22500 mAh", "XM Energy Works"}) {
            // On failure, the assertion message prints the whole page text next to the missing
            // value.
            assertTrue(value + " in\n" + page, page.contains(value));
        }
    }
}
