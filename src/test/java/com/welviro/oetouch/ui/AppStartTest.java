/*
 * Starts the app with a saved session and checks where it lands and which ship-to it restored. It
 * also checks that the SDK fetched the account and obtained an access token, and that the delayed
 * installation registration sends the user's id and the app's version.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welviro.oetouch.AppHarness;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.util.StringUtils;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** The program's start with the session an accepted login left. */
public class AppStartTest extends AppHarness {
    @Test
    public void restoredSessionOpensOnTheRootPage() throws Exception {
        startAsSalesperson();
        assertTrue(currentPage() instanceof HomePage);
        assertEquals("C1001", SessionManager.getShipToId());
        assertEquals("C1001", SessionManager.getShipTo().getCustomerId());

        // The account was fetched and a token requested (the login left none); the installation
        // is registered a few seconds after the start.
        assertEquals("acct-acme", com.welviro.sdk.SessionManager.getInstance().getAccount().getAccountId());
        assertFalse(StringUtils.isNullOrEmpty(NovoUser.getCurrentUser().getCurrentSessionToken().getAccessToken()));
        // Installation registration is delayed, so the looper is advanced five seconds and settle
        // lets the request be recorded.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        settle();
        // The first installation request recorded carries the user's id and the app's version.
        assertEquals("u-jsmith", recorded("installations").get(0).path("userId").getTextValue());
        assertEquals("1.0", recorded("installations").get(0).path("appVersion").getTextValue());
    }
}
