/*
 * Signs up, writes one device's data through the V24Api session-start and latest-sync calls, and
 * reads it back through AppApi as the signed-in user. ProfileParser turns both the latest response
 * and the device profile into ProductProfile maps. In those maps, keys prefixed _data_, _alarm_
 * and _field_group_ hold data values, alarm entries and field groups.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.core.model.ProductProfile;
import com.garrevel.cnative.core.network.AppApi;
import com.garrevel.cnative.core.network.ProfileParser;
import com.garrevel.cnative.core.network.V24Api;

import org.json.JSONObject;
import org.junit.Test;

/** The cloud reads that callers make: latest data, device list and both profile forms. */
public class CloudReadsTest extends AppHarness {
    @Test
    public void latestDeviceListAndProfilesOfASyncedDevice() throws Exception {
        signUp("13300000020", "battery42");
        V24Api v24 = new V24Api(app);
        String session = v24.sessionStart(new JSONObject().put("uid", "XM0A0000000020").put("model", "XM-000")
                .put("session_id", "L-READS")).getString("session_id");
        // The sync uses the session id taken from the session-start response, not the local id
        // sent in the request.
        v24.latestSync(new JSONObject().put("session_id", session)
                .put("data", new JSONObject().put("SOC", "55").put("T", "61").put("CELLS", "3.30|3.45")));
        AppApi api = new AppApi(app);

        assertEquals("XM0A0000000020", api.deviceList().getJSONArray("devices").getJSONObject(0).getString("uid"));

        ProductProfile latest = ProfileParser.fromLatest(api.latest("XM0A0000000020"));
        assertEquals("61", latest.get("_data_T"));
        // Alarms are flattened into an _alarm_count key plus indexed keys such as _alarm_0_title
        // and _alarm_1_time, so a count of 2 means indexes 0 and 1 exist.
        assertEquals("2", latest.get("_alarm_count"));
        assertEquals("Battery temperature high", latest.get("_alarm_0_title"));
        assertEquals("55", latest.get("temp_high_threshold"));
        assertEquals("0.1", latest.get("cell_delta_threshold"));

        // The device profile combines product facts, such as the name and rated cycles, with the
        // same synced data values and the field-group assignments.
        ProductProfile profile = ProfileParser.fromDeviceProfile(api.deviceProfile("XM0A0000000020"));
        assertEquals("XM-000 Micro Energy Station", profile.get("product_name"));
        assertEquals("3000", profile.get("rated_cycle_count"));
        assertEquals("55", profile.get("_data_SOC"));
        assertEquals("custom_realtime", profile.get("_field_group_PV"));
        assertFalse(latest.get("_alarm_1_time").isEmpty());
    }
}
