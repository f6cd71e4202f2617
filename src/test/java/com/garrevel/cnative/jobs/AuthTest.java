/*
 * Exercises the sign-in screen against the stub cloud in three ways: registering with an SMS code
 * and the terms checkbox, resetting a password and then signing in, and entering the app without
 * an account. SMS codes are read from the stub cloud's log through sms. A 59s countdown on screen
 * shows that a code request went through. Success is judged by the activity finishing, the next
 * activity started, and the state of SecurePrefs.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.core.network.AppApi;
import com.garrevel.cnative.core.storage.SecurePrefs;
import com.garrevel.cnative.feature.auth.AuthActivity;
import com.garrevel.cnative.feature.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Register, sign in, reset the password, or go on without an account. */
public class AuthTest extends AppHarness {
    /**
     * Only the register test uses this; the other tests use their own numbers because the cloud
     * keeps its accounts across tests.
     */
    private static final String PHONE = "13900000012";

    @Test
    public void registerWithSmsCodeAndAgreementStoresAnEncryptedSession() throws Exception {
        // With return_to_main set, this test expects the screen to finish with RESULT_OK, unlike
        // the reset test below, which expects MainActivity to start.
        Activity auth = Robolectric.buildActivity(AuthActivity.class,
                new Intent(app, AuthActivity.class).putExtra("return_to_main", true)).setup().get();
        tap(auth, "Register");
        type(auth, "Phone Number", PHONE);
        tap(auth, "Get Code");
        waitFor("the code countdown", () -> screen(auth).contains("59s"));
        type(auth, "SMS Code", sms(PHONE, "register"));
        type(auth, "Set Password (8–72 chars)", "battery42");
        tap(auth, "Register & Sign In");
        // Without the agreement box ticked, registering is refused at once and no session is
        // stored.
        assertEquals("Please agree to the terms", ShadowToast.getTextOfLatestToast());
        assertFalse(SecurePrefs.hasSession());

        ((CheckBox) find(auth, CheckBox.class)).setChecked(true);
        tap(auth, "Register & Sign In");
        waitFor("the result", auth::isFinishing);
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(auth).getResultCode());
        assertTrue(SecurePrefs.hasSession());
        // Reads the raw stored value; it must neither equal nor contain the plain token, which
        // shows it is stored encrypted.
        String stored = app.getSharedPreferences("xm_app_secure", 0).getString("access", "");
        assertNotEquals(SecurePrefs.accessToken(), stored);
        assertFalse(stored.contains(SecurePrefs.accessToken()));
        // The masked phone keeps the first three and last four digits: 13900000012 becomes
        // 139****0012.
        assertEquals("139****0012", new AppApi(app).me().getJSONObject("user").getString("phone_masked"));
    }

    @Test
    public void resetPasswordThenSignInOpensMain() throws Exception {
        signUp("13900000013", "battery42");
        // Drops the sign-up session so the screen starts signed out.
        SecurePrefs.clearSession();
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        tap(auth, "Reset Password");
        type(auth, "Phone Number", "13900000013");
        tap(auth, "Get Code");
        waitFor("the code countdown", () -> screen(auth).contains("59s"));
        type(auth, "SMS Code", sms("13900000013", "reset_password"));
        type(auth, "New Password (8–72 chars)", "charger77");
        tap(auth, "Reset Password");
        // A successful reset brings back the login form.
        waitFor("the login form", () -> screen(auth).contains("Phone & Password"));

        type(auth, "Phone Number", "13900000013");
        type(auth, "Password (8–72 chars, letters & numbers)", "battery42");
        tap(auth, "Sign In");
        // The old password must now be refused.
        waitFor("the refusal", () -> "Wrong phone number or password".equals(ShadowToast.getTextOfLatestToast()));
        type(auth, "Password (8–72 chars, letters & numbers)", "charger77");
        tap(auth, "Sign In");
        waitFor("MainActivity", auth::isFinishing);
        // Without return_to_main, a successful sign-in starts MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(SecurePrefs.hasSession());
    }

    @Test
    public void continueWithoutSignInOpensMainInLocalMode() {
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        tap(auth, "Connect Device Without Sign-in");
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Skipping sign-in starts main with local_mode set to true and stores no session.
        assertTrue(next.getBooleanExtra("local_mode", false));
        assertFalse(SecurePrefs.hasSession());
    }
}
