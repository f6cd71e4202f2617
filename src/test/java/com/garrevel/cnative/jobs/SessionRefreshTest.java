/*
 * The first test makes the cloud expire access tokens and shows that the next AppApi call still
 * succeeds, with both stored tokens replaced and the session kept. The second test forces one
 * refresh and then puts the used-up refresh token back into SecurePrefs. The next call fails with
 * an ApiException carrying HTTP 401, and the stored session is cleared.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.core.network.AppApi;
import com.garrevel.cnative.core.network.ApiException;
import com.garrevel.cnative.core.storage.SecurePrefs;

import org.junit.Test;

/** A 401 refreshes the tokens once and retries; a rejected refresh ends the session. */
public class SessionRefreshTest extends AppHarness {
    @Test
    public void expiredAccessTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
        signUp("13400000017", "battery42");
        String access = SecurePrefs.accessToken(), refresh = SecurePrefs.refreshToken();
        cloud.expireAccessTokens();
        assertEquals("Ada", new AppApi(app).updateProfile("Ada", "system", "C").getJSONObject("user").getString("nickname"));
        assertNotEquals(access, SecurePrefs.accessToken());
        assertNotEquals(refresh, SecurePrefs.refreshToken());
        assertTrue(SecurePrefs.hasSession());
    }

    @Test
    public void rejectedRefreshTokenEndsTheSignedInState() throws Exception {
        signUp("13400000018", "battery42");
        String staleRefresh = SecurePrefs.refreshToken();
        cloud.expireAccessTokens();
        // This call hits the expired token and performs the one refresh that uses up staleRefresh.
        new AppApi(app).me();
        // The old refresh token was used up by that refresh; a phone holding it is signed out.
        SecurePrefs.saveTokens("stale-access", staleRefresh, "", "");
        try {
            new AppApi(app).me();
            // An AssertionError is not an ApiException, so it passes through the catch and fails
            // the test.
            throw new AssertionError("me() went through with a stale session");
        } catch (ApiException expected) {
            assertEquals(401, expected.httpCode);
        }
        assertFalse(SecurePrefs.hasSession());
    }
}
