package com.welviro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.content.Loader;
import android.widget.EditText;

import com.welviro.oetouch.model.Product;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.ObjectListRequest;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.rest.ResourceErrorException;
import com.welviro.sdk.rest.RestConfiguration;
import com.welviro.sdk.security.FingerprintHelper;
import com.welviro.sdk.security.SecureCredentials;
import com.welviro.sdk.ui.LoginActivity;
import com.welviro.sdk.ui.LoginFragment;
import com.welviro.sdk.ui.dialogs.FingerprintDialog;
import com.welviro.sdk.ui.ResetPasswordFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The SDK against the stand-in server, which refuses every seat check: a fresh login ends in its
 * refusal, a restored session is checked again once its last check is 24 hours old, and data
 * calls page and report the server's errors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkSessionTest.App.class)
public class SdkSessionTest {

    /** The SDK's host application, as the app's own is; every activity needs a login. */
    public static class App extends ActivityAwareApplication {
        SessionState opened;
        boolean established;

        @Override
        protected boolean isLoginRequired(Activity activity) {
            return true;
        }

        @Override
        protected void onSessionCreated(SessionManager manager, SessionState state) {
            opened = state;
        }

        @Override
        protected void onSessionEstablished(SessionManager manager) {
            established = true;
        }

        @Override
        protected NovoSessionOptions createSessionOptions() {
            NovoSessionOptions options = new NovoSessionOptions();
            options.setDomain("acme");
            options.setRememberMe(true);
            options.setAnonymousAllowed(true);
            options.setSignUpAllowed(true);
            return options;
        }

        @Override
        protected String getClientId() {
            return "com.welviro.oetouch";
        }

        @Override
        protected void onLoginFailed(Exception error) {
        }

        @Override
        protected RestConfiguration createRestConfiguration() {
            return new RestConfiguration(R.raw.innovo_keystore);
        }
    }

    private StandInServer server;
    private App app;
    private Activity home;
    private ActivityController<LoginActivity> loginScreen;

    @Before
    public void setUp() throws Exception {
        // Other tests' activities may have opened the singleton session already.
        resetSession();
        server = StandInServer.start(0);
        app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(RestConfiguration.PLATFORM_BASE_URL_KEY, server.baseUrl());
        home = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (loginScreen != null) {
            loginScreen.get().finish();
            loginScreen.pause();
        }
        resetSession();
    }

    @Test
    public void freshLoginEndsInTheLicenceRefusal() throws Exception {
        LoginActivity login = showLogin();
        Dialog shown = signIn(login, "jsmith", "wrong", null);
        assertEquals(app.getString(StringIds.msg_invalid_login), message(shown));

        String refusal = message(signIn(login, "jsmith", "counter42", shown));
        assertTrue(refusal, refusal.startsWith("No licence seat is available"));
        assertFalse(NovoUser.isLoggedIn());
        assertNull(NovoSdk.getSessionManager().readCachedObject(NovoUser.class));
    }

    @Test
    public void licenceIsCheckedAgainOnce24HoursOld() throws Exception {
        restoreSession(23);
        app.onActivityResumed(home);
        assertTrue(app.established);
        settle();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(NovoUser.isLoggedIn());

        resetSession();
        app.established = false;
        restoreSession(25);
        app.onActivityResumed(home);
        assertFalse(app.established);
        final Intent[] login = new Intent[1];
        await(() -> (login[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), login[0].getComponent().getClassName());
        assertTrue(login[0].getStringExtra("com.welviro.sdk.INIT_ERR").startsWith("No licence seat is available"));
        assertFalse(NovoUser.isLoggedIn());
    }

    @Test
    public void loginScreenFormsCheckAndSendTheirInput() throws Exception {
        LoginActivity login = showLogin();
        login.requestPasswordReset("jsmith");
        Dialog shown = nextDialog(null);
        assertEquals("jsmith is not a valid e-mail address.", message(shown));
        login.requestPasswordReset("jsmith@acme-supply.example");
        assertEquals("A link to reset your password was sent to jsmith@acme-supply.example.", message(shown = nextDialog(shown)));
        login.requestPasswordReset("nobody@example.com");
        assertEquals("nobody@example.com is not registered.", message(shown = nextDialog(shown)));

        login.findViewById(ViewIds.signup_button).performClick();
        settle();
        login.findViewById(ViewIds.request_button).performClick();
        assertEquals(app.getString(StringIds.msg_name_reqd), message(shown = nextDialog(shown)));
        ((EditText) login.findViewById(ViewIds.name_input)).setText("Ann Lee");
        ((EditText) login.findViewById(ViewIds.company_input)).setText("Lee Plumbing");
        ((EditText) login.findViewById(ViewIds.email_input)).setText("ann@lee.example");
        login.findViewById(ViewIds.request_button).performClick();
        assertEquals(app.getString(StringIds.msg_signup_success), message(shown = nextDialog(shown)));
        ((AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(login.findViewById(ViewIds.login_button).isShown());

        login.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new ResetPasswordFragment(), "RESET_PWD").commitNow();
        ((EditText) login.findViewById(ViewIds.new_pwd_input)).setText("short");
        login.findViewById(ViewIds.reset_pwd_button).performClick();
        assertEquals("The password must be at least 8 characters long.", message(shown = nextDialog(shown)));
        ((EditText) login.findViewById(ViewIds.new_pwd_input)).setText("longer-one");
        ((EditText) login.findViewById(ViewIds.conf_pwd_input)).setText("longer-two");
        login.findViewById(ViewIds.reset_pwd_button).performClick();
        assertEquals(app.getString(StringIds.reset_pwd_mismatch), message(nextDialog(shown)));
    }

    @Test
    public void guestLoginOpensASessionForTheDomain() throws Exception {
        LoginActivity login = showLogin();
        login.findViewById(ViewIds.anon_button).performClick();
        await(() -> app.opened != null);
        assertEquals(SessionState.OpenActivated, app.opened);
        assertTrue(login.isFinishing());
        assertTrue(NovoUser.getCurrentUser().isAnonymousUser());
        assertEquals("acct-acme", SessionManager.getInstance().getAccount().getAccountId());
    }

    @Test
    public void fingerprintLoginRunsUntilTheCredentialStore() throws Exception {
        LoginActivity login = showLogin();
        ShadowFingerprintManager sensor = Shadow.extract(login.getSystemService(FingerprintManager.class));
        assertFalse(FingerprintHelper.setFingerprintLoginEnabled(login, true));
        sensor.setIsHardwareDetected(true);
        assertTrue(FingerprintHelper.setFingerprintLoginEnabled(login, true));
        // No AndroidKeyStore here: the credentials can't be stored, so sign-in never offers the
        // fingerprint and a scan finds nothing to sign in with.
        assertFalse(SecureCredentials.updateCachedCredentials("jsmith", "counter42"));
        FingerprintDialog.showFingerprintDialog(login.getSupportFragmentManager(),
                (LoginFragment) login.getSupportFragmentManager().findFragmentByTag("LOGIN"));
        settle();
        sensor.authenticationSucceeds();
        assertEquals(app.getString(StringIds.msg_username_reqd), message(nextDialog(null)));
    }

    @Test
    public void listLoaderPagesAndCallsReportServerErrors() throws Exception {
        restoreSession(1);
        Loader<List<Product>> loader = NovoLoader.loaderFor(app,
                ObjectListRequest.GET("/commerce/products", Product.class, Product.ProductList.class)
                        .addQueryParam("pns", "10001,10002,10003,10004,10005")
                        .addQueryParam("maxresults", "2"));
        final List<List<Product>> pages = new ArrayList<>();
        loader.registerListener(0, (l, data) -> pages.add(data));
        loader.startLoading();
        await(() -> pages.size() == 1);
        assertTrue(NovoLoader.loadMoreResults(loader));
        await(() -> pages.size() == 2);
        List<String> ids = new ArrayList<>();
        for (Product product : pages.get(1)) {
            ids.add(product.getProductId());
        }
        assertEquals(Arrays.asList("10001", "10002", "10003", "10004"), ids);
        assertTrue(NovoLoader.getPagingInfo(loader).areMoreResults());

        NovoRestCall.Response<NovoAccount> missing = new PlatformCall<>(
                ObjectRequest.GET("/accounts", NovoAccount.class).appendPathComponent("nope")).execute(app);
        assertEquals(404, ((ResourceErrorException) missing.error).getError().getStatusCode());
        assertEquals("No Account exists with id nope", missing.error.getMessage());
    }

    /** Opens the app with no session, which shows the login screen. */
    private LoginActivity showLogin() {
        app.onActivityResumed(home);
        Intent intent = shadowOf(home).getNextStartedActivity();
        loginScreen = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        return loginScreen.get();
    }

    /** Seeds what an accepted login left, licence checked hoursAgo, and lets the session open. */
    private void restoreSession(int hoursAgo) throws Exception {
        NovoUser.Alias alias = new NovoUser.Alias();
        alias.setType("ERP");
        alias.setUsername("JSMITH");
        alias.setUserId("SP01");
        NovoUser user = new NovoUser();
        user.setUserId("u-jsmith");
        user.setUsername("jsmith");
        user.setUserType(NovoUser.UserType.Employee);
        user.setSubscriberId("sub-acme");
        user.setSubDomain("acme");
        user.setAliases(Collections.singletonList(alias));
        NovoSdk.getSessionManager().cacheObject(user);
        CachedTokenInfo token = new CachedTokenInfo();
        token.setAccountId("acct-acme");
        token.setCachedUserId("jsmith");
        token.setLicenseCheckDate(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursAgo)));
        token.cache();

        app.opened = null;
        app.onActivityResumed(home);
        await(() -> app.opened != null);
        assertEquals(SessionState.OpenRecalled, app.opened);
    }

    /** Types the credentials, taps Sign In and returns the next message dialog shown. */
    private Dialog signIn(LoginActivity login, String username, String password, Dialog previous) throws Exception {
        ((EditText) login.findViewById(ViewIds.username_input)).setText(username);
        ((EditText) login.findViewById(ViewIds.password_input)).setText(password);
        login.findViewById(ViewIds.login_button).performClick();
        return nextDialog(previous);
    }

    /** Waits for a message dialog other than previous (progress dialogs aside). */
    private static Dialog nextDialog(Dialog previous) throws Exception {
        final Dialog[] shown = new Dialog[1];
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != previous && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                    && (shown[0] = d) != null;
        });
        return shown[0];
    }

    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Lets background calls started by now finish. */
    private static void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static void resetSession() throws Exception {
        NovoUser.logOut();
        Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
