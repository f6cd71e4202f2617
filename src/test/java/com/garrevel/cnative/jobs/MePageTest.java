/*
 * Signs up and syncs one group so that the account owns a device. It then opens a second main
 * screen on the Me tab, which must show the device UID, the masked phone number and the nickname.
 * Tapping the nickname opens an edit whose confirm updates both the screen and the account the
 * cloud returns. Signing out takes two taps on the same label, the second being the confirm, and
 * it clears the stored session.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.core.network.AppApi;
import com.garrevel.cnative.core.storage.SecurePrefs;
import com.garrevel.cnative.feature.main.MainActivity;

import org.junit.Test;

/** Profile card, recent devices, nickname, and signing out after a confirm. */
public class MePageTest extends AppHarness {
    @Test
    public void showsTheAccountEditsTheNicknameAndSignsOut() throws Exception {
        signUp("13700000013", "battery42");
        MainActivity first = startMain();
        connect(first).sendGroup(readings("XM0A0000000013", "50", "25"));
        waitFor("synced", () -> screen(first).contains("Complete group synced"));

        // A new activity is started so that the Me page loads after the device is already on the
        // account.
        MainActivity main = startMain();
        tap(main, "Me");
        // The cached account can show before the fresh one that lists the device.
        waitFor("the account's device", () -> screen(main).contains("XM0A0000000013"));
        assertTrue(screen(main).contains("137****0013"));
        assertTrue(screen(main).contains("Ada"));

        tap(main, "Ada");
        type(main, "Nickname", "Grace");
        tap(main, "Confirm");
        waitFor("the new nickname", () -> screen(main).contains("Grace"));
        // Reading the account from the cloud shows the edit was saved remotely, not only on
        // screen.
        assertEquals("Grace", new AppApi(app).me().getJSONObject("user").getString("nickname"));

        tap(main, "Sign Out");
        assertTrue(screen(main).contains("Sign out?"));
        tap(main, "Sign Out");
        waitFor("signed out", () -> !SecurePrefs.hasSession() && screen(main).contains("Not signed in"));
        assertFalse(screen(main).contains("Grace"));
    }
}
