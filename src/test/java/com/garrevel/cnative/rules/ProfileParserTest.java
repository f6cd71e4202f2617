/*
 * Builds one device-profile JSON by hand and checks the keys that ProfileParser writes into the
 * flat ProductProfile, both with and without realtime data.
 */
package com.garrevel.cnative.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.core.model.ProductProfile;
import com.garrevel.cnative.core.network.ProfileParser;

import org.json.JSONObject;
import org.junit.Test;

/** How schema and profile answers become the flat profile the pages read. */
public class ProfileParserTest extends AppHarness {
    @Test
    public void fieldsThresholdsAlarmsAndActivationFollowTheirRules() throws Exception {
        // activated_at appears twice so the test can show that the activation object wins over the
        // device value. HIDDEN has is_display 0, the CELLS threshold carries an alarm code of X,
        // and the first alarm is null.
        JSONObject root = new JSONObject("{"
                + "\"device\":{\"uid\":\"U1\",\"activated_at\":\"device time\"},"
                + "\"activation\":{\"activated_at\":\"2026-01-02 03:04:05\"},"
                + "\"data\":{\"soc\":55},"
                + "\"fields\":[{\"field_key\":\"pv\",\"display_group\":\"custom_realtime\"},{\"field_key\":\"HIDDEN\",\"is_display\":0}],"
                + "\"thresholds\":[{\"alarm_code\":\"X\",\"field_key\":\"CELLS\",\"threshold_value\":0.2},{\"alarm_code\":\"temp_high\",\"threshold_value\":50,\"compare_op\":\">\"}],"
                + "\"alarms\":[null,{\"alarm_type\":\"TEMP_HIGH\",\"server_time\":\"t1\"}]}");
        ProductProfile profile = ProfileParser.fromDeviceProfileWithoutRealtime(root);
        assertEquals("2026-01-02 03:04:05", profile.get("activated_at"));
        assertEquals("custom_realtime", profile.get("_field_group_PV"));
        // A field with no order gets 9999, and its key is upper-cased, so pv becomes PV.
        assertEquals("9999", profile.get("_field_order_PV"));
        assertFalse(profile.has("_field_HIDDEN"));
        assertEquals("0.2", profile.get("cell_delta_threshold"));
        assertEquals("50", profile.get("temp_high_threshold"));
        assertEquals(">", profile.get("temp_high_compare_op"));
        // The null alarm still counts towards the total of 2 but writes no keys, so alarm indices
        // follow array positions.
        assertEquals("2", profile.get("_alarm_count"));
        assertFalse(profile.has("_alarm_0_title"));
        assertEquals("TEMP_HIGH", profile.get("_alarm_1_title"));
        assertEquals("t1", profile.get("_alarm_1_time"));
        assertFalse(profile.has("_data_SOC"));
        assertEquals("55", ProfileParser.fromDeviceProfile(root).get("_data_SOC"));
    }
}
