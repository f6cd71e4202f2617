/*
 * Opens the data notice from the Me tab and closes it. It then taps each link row and checks that
 * each one fires a view intent with the expected URI. Two links point at pages under the local
 * cloud's base URL; the other two are fixed web and telephone URIs.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.feature.main.MainActivity;

import org.junit.Test;

/** The 24-hour data notice and the links of the Me page. */
public class NoticesLinksTest extends AppHarness {
    @Test
    public void noticeShowsInAppAndLinksOpenTheirPages() {
        MainActivity main = startMain();
        tap(main, "Me");
        tap(main, "24-hour Data Notice");
        assertTrue(screen(main).contains("Device Data & 24-hour Retention Notice"));
        tap(main, "I Understand");

        // The expected URIs add the page paths straight onto baseUrl(), so the base must already
        // end with a slash.
        String[][] links = {
                {"Privacy Policy", cloud.baseUrl() + "pages/privacy"},
                {"User Agreement", cloud.baseUrl() + "pages/agreement"},
                {"Brand Website", "https://www.example.com"},
                {"Contact Support", "tel:400-000-0000"}};
        for (String[] link : links) {
            tap(main, link[0]);
            Intent opened = nextStarted();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link[1], opened.getDataString());
        }
    }
}
