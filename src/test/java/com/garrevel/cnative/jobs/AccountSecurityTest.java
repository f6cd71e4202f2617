/*
 * Drives the account security screen end to end against the stub cloud. Each test registers a
 * fresh phone number through the API, opens the main activity, taps Me and then a row. It then
 * builds AccountSecurityActivity from the intent that main asked to start for a result. Outcomes
 * are checked through toasts or the screen finishing, then by calling the cloud directly with
 * AppApi.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.core.network.AppApi;
import com.garrevel.cnative.core.network.ApiException;
import com.garrevel.cnative.core.storage.SecurePrefs;
import com.garrevel.cnative.feature.auth.AccountSecurityActivity;
import com.garrevel.cnative.feature.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Change password, sign-in sessions, delete the account. */
public class AccountSecurityTest extends AppHarness {
    /**
     * Kept in fields so a test can hand the screen's result back to the main activity that asked
     * for it.
     */
    private MainActivity main;
    private Intent request;

    private Activity open(String row) {
        main = startMain();
        tap(main, "Me");
        tap(main, row);
        // Robolectric only records the start request, so the test takes the recorded intent and
        // builds the screen from it.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AccountSecurityActivity.class, request).setup().get();
    }

    @Test
    public void changePasswordChecksTheOldOne() throws Exception {
        signUp("13500000015", "battery42");
        Activity screen = open("Change Password");
        type(screen, "Current Password", "wrong4242");
        type(screen, "New Password (8–72 chars)", "charger77");
        tap(screen, "Save New Password");
        // A wrong current password must be refused with the server's message, and the screen stays
        // open for a second try.
        waitFor("the refusal", () -> "The current password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        type(screen, "Current Password", "battery42");
        tap(screen, "Save New Password");
        waitFor("the change", screen::isFinishing);
        // Signing in with the new password works only if the change reached the cloud; if it did
        // not, login throws and the test fails.
        new AppApi(app).login("13500000015", "charger77");
    }

    @Test
    public void listsSessionsAndSignsOutTheOthers() throws Exception {
        signUp("13500000016", "battery42");
        // A second login gives the account two sessions: the one from sign-up and this one.
        new AppApi(app).login("13500000016", "battery42");
        Activity screen = open("Sign-in Sessions");
        waitFor("the sessions", () -> screen(screen).contains("● android"));
        // Counts "android · " by splitting: two sessions give three pieces, so length minus one is
        // 2.
        assertEquals(2, screen(screen).split("android · ").length - 1);
        tap(screen, "Sign Out Other Sessions");
        tap(screen, "Confirm");
        waitFor("the revoke", () -> "Other sessions signed out".equals(ShadowToast.getTextOfLatestToast()));
        // After the revoke, only the caller's own session remains.
        assertEquals(1, new AppApi(app).sessions().getJSONArray("sessions").length());
    }

    @Test
    public void deletesTheAccountWithAnSmsCode() throws Exception {
        signUp("13500000017", "battery42");
        Activity screen = open("Delete Account");
        type(screen, "Phone Number", "13500000017");
        tap(screen, "Get Code");
        waitFor("the code", () -> "Verification code sent".equals(ShadowToast.getTextOfLatestToast()));
        type(screen, "SMS Code", sms("13500000017", "cancel_account"));
        tap(screen, "Delete Account");
        tap(screen, "Confirm");
        waitFor("the deletion", screen::isFinishing);
        assertFalse(SecurePrefs.hasSession());
        // Feeds the deletion screen's result back to main, as the system would, so the Me page
        // reacts to it.
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor("the Me page signed out", () -> screen(main).contains("Not signed in"));
        assertFalse(screen(main).contains("Ada"));
        // Logging in must now fail with the wrong-credentials error.
        try {
            new AppApi(app).login("13500000017", "battery42");
            throw new AssertionError("The deleted account still signs in");
        } catch (ApiException expected) {
            assertTrue(expected.getMessage().contains("Wrong phone number or password"));
        }
    }
}
