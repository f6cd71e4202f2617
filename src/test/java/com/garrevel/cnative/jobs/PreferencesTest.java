/*
 * The first test signs in and, from the Me tab, picks Fahrenheit and Simplified Chinese. It checks
 * that the labels switch language and that the live temperature header uses the Fahrenheit sign.
 * It then polls the account until the cloud holds both the locale and the unit. The second test,
 * signed out, switches the appearance to dark. It checks that H5Ui.TEXT, read again after the
 * switch, now equals the first TextView's color and differs from the value captured before.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.core.network.AppApi;
import com.garrevel.cnative.core.theme.ThemeManager;
import com.garrevel.cnative.feature.main.MainActivity;
import com.garrevel.cnative.ui.H5Ui;

import org.json.JSONObject;
import org.junit.Test;

/** Language, appearance and temperature unit, saved on the account when signed in. */
public class PreferencesTest extends AppHarness {
    @Test
    public void languageAndUnitChangeTheScreenAndAreSavedOnTheAccount() throws Exception {
        signUp("13600000014", "battery42");
        MainActivity main = startMain();
        tap(main, "Me");
        tap(main, "Temperature Unit");
        tap(main, "Fahrenheit °F");
        tap(main, "Language");
        // Before any choice is made, the follow-system option carries the check mark on the line
        // after its label.
        assertTrue(screen(main).contains("Follow System\n✓"));
        tap(main, "Simplified Chinese");
        waitFor("Chinese texts", () -> screen(main).contains("连接蓝牙") && screen(main).contains("华氏度 °F"));
        tap(main, "实时");
        assertTrue(screen(main).contains("电池温度（℉）"));
        // The preferences are saved in the background, so the account is polled until both fields
        // show the new values.
        waitFor("the saved preferences", () -> {
            try {
                JSONObject user = new AppApi(app).me().getJSONObject("user");
                return "zh-CN".equals(user.getString("locale_pref")) && "F".equals(user.getString("temperature_unit"));
            } catch (Exception e) {
                // Any failure of the me() call counts as not saved yet, so the wait keeps polling
                // instead of failing.
                return false;
            }
        });
    }

    @Test
    public void appearanceChoiceRestylesTheScreen() {
        MainActivity main = startMain();
        tap(main, "Me");
        // H5Ui.TEXT is a static value that the theme switch replaces, so it is captured before the
        // tap.
        int lightText = H5Ui.TEXT;
        tap(main, "Appearance");
        tap(main, "Dark Mode");
        assertEquals("dark", ThemeManager.mode());
        TextView brand = (TextView) find(main, TextView.class);
        assertEquals(H5Ui.TEXT, brand.getCurrentTextColor());
        assertNotEquals(lightText, brand.getCurrentTextColor());
        assertTrue("the Me tab stays open", screen(main).contains("Dark Mode"));
    }
}
