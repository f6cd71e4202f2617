/*
 * Checks the code-to-text and code-to-colour tables in StatusMaps. It also checks how
 * RuntimeEstimator picks its mode from snapshots, each built by merging a single FULL frame.
 */
package com.garrevel.cnative.rules;

import static org.junit.Assert.assertEquals;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.core.model.DeviceSnapshot;
import com.garrevel.cnative.core.model.ProductProfile;
import com.garrevel.cnative.core.protocol.Xm1Parser;
import com.garrevel.cnative.core.util.RuntimeEstimator;
import com.garrevel.cnative.core.util.StatusMaps;

import org.junit.Test;

import java.util.Map;

/** The status maps and the runtime estimator's modes. */
public class StatusAndEstimateTest extends AppHarness {
    @Test
    public void statusCodesMapToTextAndColour() {
        assertEquals("Charging", StatusMaps.system("1"));
        assertEquals(0xFF29B978, StatusMaps.systemColor("1"));
        // systemColor accepts an int as well as a string, and an unknown code such as x gives the
        // fallback colour.
        assertEquals(0xFFE9A11A, StatusMaps.systemColor(2));
        assertEquals(0xFF17965F, StatusMaps.systemColor("3"));
        assertEquals(0xFF81998D, StatusMaps.systemColor("x"));
        assertEquals("PD PPS", StatusMaps.protocol("7"));
        assertEquals("None", StatusMaps.protocol("13"));
        // Map.of has no fixed iteration order, so compactUsbPorts must order the ports itself,
        // giving C1 before A without the USB- prefix. With two ports active, the aggregate is
        // Multiple ports.
        assertEquals("C1/A", StatusMaps.compactUsbPorts(Map.of("USB-C1", "1", "USB-A", "2")));
        assertEquals("Multiple ports", StatusMaps.aggregateUsbState(Map.of("USB-C1", "1", "USB-A", "2")));
        // A negative XTW reading of -4.2 gives the same colour as system code 1, which maps to
        // Charging.
        assertEquals(0xFF29B978, StatusMaps.wholeDeviceColor(Map.of("XTW", "-4.2")));
    }

    private static DeviceSnapshot snapshot(String frame) {
        DeviceSnapshot snapshot = new DeviceSnapshot();
        snapshot.merge(Xm1Parser.parse(frame), 1);
        return snapshot;
    }

    @Test
    public void estimatorModesFollowPortsAndSystemStatus() {
        ProductProfile profile = new ProductProfile();
        profile.put("rated_energy", "500 Wh");
        // The estimator keeps state between calls, so the second calculate is smoothed against the
        // first. The value 130 fits a weight of 0.3 on the new reading: 100 + 0.3 × (200 − 100).
        // The unrated case therefore uses a fresh instance.
        RuntimeEstimator estimator = new RuntimeEstimator();
        // 200 Wh to fill at 100 W with 90% efficiency and the taper: about 2 h 33 min.
        RuntimeEstimator.Result charge = estimator.calculate(snapshot("XM1,FULL,SOC:60,USB-C1:1,USBW:100"), profile);
        assertEquals("charge", charge.mode);
        assertEquals("About 2 h 33 min", charge.time);
        // Smoothing: 100 W then 200 W gives 130 W.
        assertEquals("130.0W", estimator.calculate(snapshot("XM1,FULL,SOC:60,USB-C1:1,USBW:200"), profile).powerText);
        // Two active USB ports give balanced, SYS_STATUS 2 with no port gives discharge, an added
        // XTW reading gives active_unknown, and 0.5 W counts as idle.
        assertEquals("balanced", estimator.calculate(snapshot("XM1,FULL,SOC:60,USB-C1:1,USB-A:2,USBW:20"), profile).mode);
        assertEquals("discharge", estimator.calculate(snapshot("XM1,FULL,SOC:60,SYS_STATUS:2,USBW:20"), profile).mode);
        assertEquals("active_unknown", estimator.calculate(snapshot("XM1,FULL,SOC:60,USB-C1:1,USBW:20,XTW:12"), profile).mode);
        assertEquals("idle", estimator.calculate(snapshot("XM1,FULL,SOC:60,USB-C1:1,USBW:0.5"), profile).mode);
        RuntimeEstimator.Result unrated = new RuntimeEstimator().calculate(snapshot("XM1,FULL,SOC:60,USB-C1:2,USBW:20"), new ProductProfile());
        assertEquals("Rated energy is not configured in the cloud product profile.", unrated.hint);
    }
}
