/*
 * Drives the SDK's LoginActivity as reached from a cold start: every test first calls openLogin(),
 * which sets up MainActivity, lets it settle and keeps the LoginActivity it starts in the login
 * field. Helpers type into fields by ViewIds and click buttons, and each resulting AlertDialog is
 * read through nextMessage(previous), given the last dialog already seen. Effects outside the
 * screen are checked through recorded(...) request lists and the SDK session cache.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.EditText;

import com.welviro.oetouch.AppHarness;
import com.welviro.oetouch.OETApplication;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.StringIds;
import com.welviro.sdk.ViewIds;
import com.welviro.sdk.security.FingerprintHelper;
import com.welviro.sdk.security.SecureCredentials;
import com.welviro.sdk.ui.LoginActivity;
import com.welviro.sdk.ui.ResetPasswordFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * The login screen's jobs from the program's start: a fresh install launches MainActivity, which
 * needs a login, so the app shows LoginActivity. The stand-in refuses every licence seat, so a
 * sign-in with the right password ends in that refusal.
 */
public class LoginScreenTest extends AppHarness {

    /**
     * Kept so a test can hand the login screen back to returnToMain after it finishes.
     */
    private ActivityController<LoginActivity> login;

    @Test
    public void signInChecksThePasswordThenTheLicenceSeat() throws Exception {
        LoginActivity screen = openLogin();
        // previous is null because no dialog has been seen yet in this test.
        AlertDialog shown = signIn(screen, "jsmith", "wrong", null);
        assertEquals(app.getString(StringIds.msg_invalid_login), message(shown));

        // The first dialog is passed as previous so the message read is the one this second tap
        // produced.
        String refusal = message(signIn(screen, "jsmith", "counter42", shown));
        assertTrue(refusal, refusal.startsWith("No licence seat is available"));
        // A refused seat leaves no signed-in user, no cached NovoUser and the login screen still
        // open.
        assertFalse(NovoUser.isLoggedIn());
        assertNull(NovoSdk.getSessionManager().readCachedObject(NovoUser.class));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void passwordChangeLiesBehindTheSeatCheck() throws Exception {
        // tnguyen must change the password, but the page comes only after an accepted seat check.
        LoginActivity screen = openLogin();
        Dialog shown = signIn(screen, "tnguyen", "welcome1", null);
        assertTrue(message(shown).startsWith("No licence seat is available"));
        // The tag checked here is the one used below to add the page by hand.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("RESET_PWD"));

        // The page's own rules, on the page the login screen would show.
        screen.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new ResetPasswordFragment(), "RESET_PWD").commitNow();
        // Only the new field is filled, and the length rule is reported rather than the empty
        // confirmation, so the length check comes first.
        type(screen, ViewIds.new_pwd_input, "short");
        screen.findViewById(ViewIds.reset_pwd_button).performClick();
        // shown is reassigned so the next nextMessage call looks past this dialog.
        assertEquals("The password must be at least 8 characters long.", message(shown = nextMessage(shown)));
        // Both values now pass the length rule, so only their mismatch is left to report.
        type(screen, ViewIds.new_pwd_input, "longer-one");
        type(screen, ViewIds.conf_pwd_input, "longer-two");
        screen.findViewById(ViewIds.reset_pwd_button).performClick();
        assertEquals(app.getString(StringIds.reset_pwd_mismatch), message(nextMessage(shown)));
    }

    @Test
    public void requestAccessValidatesAndSendsTheForm() throws Exception {
        LoginActivity screen = openLogin();
        // The sign-up button switches to the access-request form; settle() lets that finish before
        // request_button is looked up.
        screen.findViewById(ViewIds.signup_button).performClick();
        settle();
        screen.findViewById(ViewIds.request_button).performClick();
        AlertDialog shown = nextMessage(null);
        // An empty form reports the missing name first.
        assertEquals(app.getString(StringIds.msg_name_reqd), message(shown));
        type(screen, ViewIds.name_input, "Ann Lee");
        type(screen, ViewIds.company_input, "Lee Plumbing");
        type(screen, ViewIds.email_input, "ann@lee.example");
        screen.findViewById(ViewIds.request_button).performClick();
        // With name, company and e-mail filled, the phone is the next required field reported.
        assertEquals(app.getString(StringIds.msg_phone_reqd), message(shown = nextMessage(shown)));
        type(screen, ViewIds.phone_input, "555-0142");
        screen.findViewById(ViewIds.request_button).performClick();
        assertEquals(app.getString(StringIds.msg_signup_success), message(shown = nextMessage(shown)));
        // The sent request is read back from the recorded accessRequests list, and its company
        // field must match what was typed.
        assertEquals("Lee Plumbing", recorded("accessRequests").get(0).path("company").getTextValue());

        // Confirming the success dialog returns to the sign-in form, which shows again when
        // login_button is visible.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(screen.findViewById(ViewIds.login_button).isShown());
    }

    @Test
    public void forgotPasswordChecksTheAddress() throws Exception {
        LoginActivity screen = openLogin();
        Dialog shown = null;
        // Three cases in order: text that is not an e-mail address, a registered address and an
        // unregistered one, each in a freshly opened prompt.
        String[][] cases = {
                {"jsmith", "jsmith is not a valid e-mail address."},
                {"jsmith@acme-supply.example", "A link to reset your password was sent to jsmith@acme-supply.example."},
                {"nobody@example.com", "nobody@example.com is not registered."}};
        for (String[] c : cases) {
            screen.findViewById(ViewIds.forgot_pwd_button).performClick();
            // The prompt must be newer than the previous case's result dialog.
            AlertDialog ask = nextMessage(shown);
            ((EditText) ask.findViewById(ViewIds.email_input)).setText(c[0]);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The result dialog must be newer than the prompt it answers.
            assertEquals(c[1], message(shown = nextMessage(ask)));
        }
        // Only the registered address produces a recorded reset; invalid and unknown addresses
        // send nothing.
        assertEquals(1, recorded("passwordResets").size());
    }

    @Test
    public void guestBrowsesTheDomain() throws Exception {
        LoginActivity screen = openLogin();
        // The guest button finishes the login screen; the test waits for that before returning to
        // MainActivity.
        screen.findViewById(ViewIds.anon_button).performClick();
        await(screen::isFinishing);
        returnToMain(login);
        // The application must finish initialising before the guest session and the home page are
        // checked.
        await(() -> OETApplication.isInitialized(app));
        settle();
        assertTrue(NovoUser.getCurrentUser().isAnonymousUser());
        // Two SessionManager classes are in play: the SDK's holds the account and the app's holds
        // the ship-to id, so the full name keeps them apart.
        assertEquals("acct-acme", com.welviro.sdk.SessionManager.getInstance().getAccount().getAccountId());
        assertTrue(currentPage() instanceof HomePage);
        assertEquals("C9001", SessionManager.getShipToId());
    }

    @Test
    public void fingerprintLoginRunsUntilTheKeyStore() throws Exception {
        // A device with an enrolled finger, fingerprint login turned on (the settings switch), and
        // what an earlier sign-in stored (its key would be in the AndroidKeyStore, absent here).
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Hardware detected and one enrolled finger make the shadowed device fingerprint-capable.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // Asserted so that a refused setting fails here, not later when the fingerprint fragment
        // is looked for.
        assertTrue(FingerprintHelper.setFingerprintLoginEnabled(app, true));
        SecureCredentials stored = new SecureCredentials();
        stored.setEncIv("AAAAAAAAAAAAAAAA");
        stored.setEncCreds("AAAAAAAAAAAAAAAAAAAAAAAA");
        // Cached through the SDK session manager, where getCachedCredentials reads it back at the
        // end of the test.
        NovoSdk.getSessionManager().cacheObject(stored);

        // The login screen offers the fingerprint; a scan signs in with what it can decrypt: nothing.
        LoginActivity screen = openLogin();
        // The fragment's presence shows the screen offered fingerprint login as soon as it opened.
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("TAG_FINGERPRINT") != null);
        // Captured before the scan so nextMessage returns the dialog the scan causes.
        Dialog before = latestDialog();
        sensor.authenticationSucceeds();
        AlertDialog shown = nextMessage(before);
        assertEquals(app.getString(StringIds.msg_username_reqd), message(shown));

        // A password sign-in tries to store the credentials again; without the key store it can't.
        signIn(screen, "jsmith", "counter42", shown);
        // The cached encrypted credentials are unchanged, so the failed store left the earlier
        // entry in place.
        assertEquals(stored.getEncCreds(), SecureCredentials.getCachedCredentials().getEncCreds());
    }

    /** A fresh install: MainActivity needs a login, so the app shows the login screen. */
    private LoginActivity openLogin() throws Exception {
        // setup() brings MainActivity to resumed; settle() lets it react to the missing login
        // before launchNext takes the LoginActivity it started.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        login = launchNext(main.get(), LoginActivity.class);
        return login.get();
    }

    /** Types the credentials, taps Sign In and returns the next message shown. */
    private static AlertDialog signIn(LoginActivity screen, String username, String password, Dialog previous) throws Exception {
        // Both fields are overwritten on every call, so no earlier text carries into the next
        // attempt.
        type(screen, ViewIds.username_input, username);
        type(screen, ViewIds.password_input, password);
        screen.findViewById(ViewIds.login_button).performClick();
        return nextMessage(previous);
    }

    /**
     * setText replaces the field's whole text at once, without key events.
     */
    private static void type(LoginActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
