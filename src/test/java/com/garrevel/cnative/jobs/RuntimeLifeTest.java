package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertTrue;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.feature.main.MainActivity;

import org.junit.Test;

/** Discharge estimate, rated and remaining cycles, safe years. */
public class RuntimeLifeTest extends AppHarness {
    @Test
    public void lifePageEstimatesFromProfileAndLiveData() {
        MainActivity main = startMain();
        connect(main).sendGroup(readings("XM0A0000000006", "76", "30"));
        tap(main, "Runtime");
        // 288 Wh rated at 76% is 218.9 Wh; at 30 W that lasts 7 h 18 min.
        waitFor("the estimate", () -> screen(main).contains("About 7 h 18 min"));
        String page = screen(main);
        assertTrue(page, page.contains("218.9Wh"));
        assertTrue(page, page.contains("3000"));
        assertTrue(page, page.contains("2880"));
        assertTrue(page, page.contains("8 years"));
    }
}
