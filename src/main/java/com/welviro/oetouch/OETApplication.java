/*
 * Configures the shared SDK application base class for this app and relays session events to the
 * current screen. The configuration hooks supply the client id, the login-gated activity, a REST
 * setup built from a bundled keystore and the content authority, and session options read from
 * manifest metadata. SDK session callbacks start or check the app-level SessionManager, which in
 * turn reports back through the SessionListener methods. Those methods block or unblock the
 * current OETActivity, show login errors, or launch MainActivity commands once whenReady supplies
 * a context. The initialized flag starts false in onCreate and turns true only when onSessionError
 * receives a null exception.
 */
package com.welviro.oetouch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import com.welviro.oetouch.analytics.AnalyticsHelper;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.provider.ProviderContract;
import com.welviro.oetouch.scanner.ScannerManager;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OETActivity;
import com.welviro.oetouch.ui.intents.MainActivityIntents;
import com.welviro.sdk.ActivityAwareApplication;
import com.welviro.sdk.NovoSessionOptions;
import com.welviro.sdk.SessionState;
import com.welviro.sdk.analytics.AnalyticsTracker;
import com.welviro.sdk.rest.RestConfiguration;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.Completion;

import java.util.List;

public class OETApplication extends ActivityAwareApplication implements SessionManager.SessionListener {

    private boolean initialized;

    /**
     * Reports whether a session has completed without error. The context's application context is
     * cast to OETApplication, so the caller's context must belong to this application.
     */
    public static boolean isInitialized(Context ctx) {
        OETApplication app = (OETApplication) ctx.getApplicationContext();
        return app.initialized;
    }

    @Override
    protected String getClientId() {
        return "com.welviro.oetouch";
    }

    /**
     * Only MainActivity requires login; every other activity is let through without it.
     */
    @Override
    protected boolean isLoginRequired(final Activity activity) {
        return activity instanceof MainActivity;
    }

    @Override
    protected RestConfiguration createRestConfiguration() {
        RestConfiguration config = new RestConfiguration(R.raw.innovo_keystore);
        config.setAppContentAuthority(ProviderContract.contentUri);
        return config;
    }

    @Override
    protected NovoSessionOptions createSessionOptions() {
        // defaults used when the manifest metadata is not available
        String domainName = "orders.example";

        String signupUrl = "";

        boolean isSignUpAllowed = true,
                isAnonymousAllowed = false,
                isSignUpAddlRequired = false,
                isUseApiPwdReset = false,
                isAllowCrossDomain = false;
        try {
            // When metadata is present, each key overwrites its default. A missing boolean key
            // reads as false through Bundle.getBoolean, so sign-up becomes disallowed rather than
            // keeping its true default. A missing string key reads as null.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                domainName = appInfo.metaData.getString("com.welviro.oetouch.NovoDomainName");
                isAnonymousAllowed = appInfo.metaData.getBoolean("com.welviro.oetouch.NovoAnonymousLogin");
                isSignUpAllowed = appInfo.metaData.getBoolean("com.welviro.oetouch.NovoSignUpAllowed");
                isSignUpAddlRequired = appInfo.metaData.getBoolean("com.welviro.oetouch.NovoSignUpAddlRequired");
                signupUrl = appInfo.metaData.getString("com.welviro.oetouch.NovoSignUpUrl");
                isUseApiPwdReset = appInfo.metaData.getBoolean("com.welviro.oetouch.NovoUseApiPwdReset");
                isAllowCrossDomain = appInfo.metaData.getBoolean("com.welviro.oetouch.NovoCrossDomainAllowed");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        NovoSessionOptions options = new NovoSessionOptions();
        // The alias and remember-me settings are fixed here, while the remaining flags come from
        // the metadata read above.
        options.setAliasAllowed(true);
        options.setAnonymousAllowed(isAnonymousAllowed);
        options.setSignUpAllowed(isSignUpAllowed);
        options.setDomain(domainName);
        options.setSignUpAddlRequired(isSignUpAddlRequired);
        options.setSignUpUrl(signupUrl);
        options.setUseApiPasswordReset(isUseApiPwdReset);

        options.setLogoResourceId(R.drawable.ic_drawer_logo);
        options.setRememberMe(true);
        options.setCrossDomainAllowed(isAllowCrossDomain);
        options.setLoginPageColor(R.color.login_bg);
        options.setLoginButtonColor(R.color.login_btn);
        options.setLoginSignUpPromptColor(R.color.login_su_txt);
        options.setLoginSignUpBtnColor(R.color.login_su_btn);
        options.setLoginForgotPwdBtnColor(R.color.login_forgot);
        options.setLoginGuestBtnColor(R.color.login_guest);
        options.setSignupPageColor(R.color.signup_bg);
        options.setSignupButtonColor(R.color.signup_req);
        options.setPwdResetPageColor(R.color.pwd_bg);
        options.setPwdResetBtnColor(R.color.pwd_reset);

        return options;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initialized = false;

        // init scanner manager
        ScannerManager.init(this);
    }

    @Override
    public void onSessionCreated(final com.welviro.sdk.SessionManager sessionManager, final SessionState state) {
        super.onSessionCreated(sessionManager, state);

        // Only open states start the app-level session; the third argument is true only for a
        // recalled session (OpenRecalled) and false for any other open state.
        if (state.isOpen()) {
            SessionManager.startSession(this, this, state == SessionState.OpenRecalled);
        }
    }

    @Override
    protected void onSessionEstablished(final com.welviro.sdk.SessionManager manager) {
        super.onSessionEstablished(manager);

        // Expiry is checked against the app-level session every time the SDK reports an
        // established session.
        SessionManager.checkSessionExpiry(this);
    }

    @Override
    public void onSessionChanged() {
        // Session changes always block the current activity. The calls that pass false, and so
        // unblock it, are onSessionError, onShipToRequired and onShipTosAvailable.
        onLoginStateChanged(true, getCurrentActivity());
    }

    @Override
    public void onSessionAction(final SessionManager.SessionAction action) {
        Activity activity = getCurrentActivity();
        // Session actions reach only an OETActivity in the foreground; for any other activity, or
        // none, the action is dropped.
        if (activity instanceof OETActivity) {
            OETActivity oetActivity = (OETActivity) activity;
            oetActivity.handleSessionAction(action);
        }
    }

    @Override
    public void onSessionError(final Exception ex) {
        // The activity is unblocked before the error is inspected, so both success and failure
        // leave it usable.
        onLoginStateChanged(false, getCurrentActivity());

        // A null exception is how success is signalled. It marks the app initialized and starts
        // analytics when no login is pending. The login event is tracked only if tracking reports
        // success.
        if (ex == null) {
            initialized = true;

            if (!SessionManager.needsLogin()) {
                AnalyticsTracker.startTracking(this, new Completion<Boolean, Exception>() {
                    @Override
                    public void onComplete(Boolean success, Exception ex) {
                        if (success) {
                            AnalyticsHelper.trackLogin(OETApplication.this);
                        }
                    }
                });
            }
        }
        else {
            onLoginFailed(ex);
        }
    }

    /**
     * Waiting in whenReady keeps the error from being shown before a context is available.
     */
    @Override
    protected void onLoginFailed(final Exception ex) {
        // The dialog waits for whenReady so it is built on the context the ready listener supplies.
        whenReady(new SessionReadyListener() {
            @Override
            public void onReady(Context context) {
                // A FragmentActivity shows the error through OptionDialog. Any other context
                // gets a plain AlertDialog with the exception message.
                if (context instanceof FragmentActivity) {
                    FragmentActivity activity = ((FragmentActivity) context);
                    OptionDialog.showErrorMessage(activity.getSupportFragmentManager(), R.string.title_auth_error, ex);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.title_auth_error);
                    builder.setMessage(ex.getMessage());
                    builder.setPositiveButton(R.string.ok, null);
                    builder.create().show();
                }
            }
        });
    }

    @Override
    protected void onLoginStateChanged(boolean blocked, Activity activity) {
        if (activity instanceof OETActivity) {
            OETActivity oetActivity = (OETActivity) activity;
            // Non-OETActivity screens and a null activity are ignored, because instanceof is false
            // for both.
            oetActivity.setBlocked(blocked);
        }
    }

    /**
     * Unblocks the screen and sends MainActivity a SelectCustomer command once a context is ready.
     */
    @Override
    public void onShipToRequired() {
        onLoginStateChanged(false, getCurrentActivity());
        whenReady(new SessionReadyListener() {
            @Override
            public void onReady(Context context) {
                context.startActivity(MainActivityIntents.buildCommandIntent(MainActivityIntents.MainActivityCommand.SelectCustomer, context));
            }
        });
    }

    /**
     * The ship-to list is captured in a final parameter so that the deferred listener can put it
     * into the SelectShipTo intent later.
     */
    @Override
    public void onShipTosAvailable(final List<Customer> shipTos) {
        onLoginStateChanged(false, getCurrentActivity());
        whenReady(new SessionReadyListener() {
            @Override
            public void onReady(Context context) {
                Intent intent = MainActivityIntents.buildCommandIntent(MainActivityIntents.MainActivityCommand.SelectShipTo, context);
                MainActivityIntents.putShipToList(intent, shipTos);

                context.startActivity(intent);
            }
        });
    }
}
