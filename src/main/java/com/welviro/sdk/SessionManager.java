/*
 * Keeps one process-wide session for the current user: initialize builds the singleton once and
 * then opens it or, if it is already open, just reports its state. Opening with a logged-in user
 * fetches the account, refreshes or reuses the access token, reports to the listener and registers
 * the installation five seconds later. Without a logged-in user it starts LoginActivity, whose
 * result comes back through LoginResultHandler. That handler finds the manager through
 * getInstance, so initialize must run first. isSessionActive re-checks the token and the
 * once-a-day license seat, and a failed seat check logs out and reopens the login screen. The
 * token, expiry, account, license date and refreshing flag are shared by these callbacks.
 */
package com.welviro.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.ui.LoginActivity;
import com.welviro.sdk.util.Completion;
import com.welviro.sdk.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SessionManager is the sole manager of session state, and therefore
 * controls the opening/closing of a session.  Valid sessions grant
 * data access and can be retrieved (when needed), closed and restarted.
 */
public class SessionManager {

    /**
     * May be null; every use checks it first. It is also handed to the login screen as an extra.
     */
    private NovoSessionOptions options;
    /**
     * Replaced on each initialize call, so the login screen and the bundle id header use the most
     * recent context.
     */
    private Context           context;
    private String            applicationId;
    /**
     * Whether this state is open decides what initialize does: report the current state, or open
     * the session.
     */
    private SessionState      state = SessionState.Created;
    private SessionListener   listener;
    /**
     * Set while a token refresh is being handled. refreshSessionToken returns false at once if the
     * flag is already set, so overlapping callers never start a second token request.
     */
    private AtomicBoolean refreshing;
    /**
     * Time of the last successful seat check. Null counts as stale. It is loaded from the token
     * cache, set by saveSessionState and cleared by logOut.
     */
    private Date              licenseCheckDate;
    private String            accessToken;
    /**
     * The remembered user name or alias. It is passed to the login screen when rememberMe is on,
     * and logOut does not clear it.
     */
    private String            cachedUserId;
    private Date              tokenExpiry;
    /**
     * Null until the first fetch. While it is null, refreshSessionToken only applies headers and
     * never requests a new token.
     */
    private NovoAccount account;
    /**
     * Null means installation was never registered in this instance, which isSessionActive treats
     * as infinitely old.
     */
    private Date              lastInstallCheck;

    /**
     * returns the current application Id
     * @return an application id
     */
    public String getApplicationId() {
        return applicationId;
    }

    // only an open session of a logged in user is checked; anything else reports true
    public boolean isSessionActive(){
        // Starts true, so the method returns true without checking anything when no user is logged
        // in or the state is not open.
        boolean isActive = true;

        if(NovoUser.isLoggedIn() && state.isOpen()) {

            // Because of the && short-circuit, the license is checked only when
            // refreshSessionToken returns true. A refresh already in progress, or a new token
            // being requested, makes the session report inactive and skips the license check on
            // this call.
            if (!(refreshSessionToken(accessToken, tokenExpiry)
                    && isLicenseFresh()))
                isActive = false;

            // check the cached install info's age, only update if stale

            Date today   = new Date();
            // The difference is in milliseconds and is compared with TimeUnit.DAYS.toMillis(1),
            // which is 86,400,000. A check 25 hours ago gives 90,000,000, so registration runs
            // again.
            long secDiff = lastInstallCheck != null
                    ? today.getTime() - lastInstallCheck.getTime()
                    : Long.MAX_VALUE;

            // registerInstallation resets lastInstallCheck, so later calls within the same day
            // skip it.
            if (secDiff >= TimeUnit.DAYS.toMillis(1))
                registerInstallation();
        }
        return isActive;
    }

    /**
     * attempts to open a session for the given (cached) user.
     * @param allowActivation whether the login screen may be shown
     * @param listener callback for session status changes
     */
    public void open(boolean allowActivation, SessionListener listener) {
        // Passes no initial error text, so the login screen, if shown, opens without an INIT_ERR
        // extra.
        openSession(allowActivation, null, listener);
    }

    //region Instance Members
    private SessionManager(Context context, String applicationId, NovoSessionOptions options) {
        // Fails before any field is set, so a null or empty id never yields a half-built manager.
        if (StringUtils.isNullOrEmpty(applicationId))
            throw new IllegalStateException("Application ID is required!");

        this.applicationId = applicationId;
        this.context = context;
        this.options = options;
        this.refreshing = new AtomicBoolean(false);

        //try to recall an existing session
        this.state = SessionState.Created;

        // The current user's session token is dereferenced without a null check, so a logged-in
        // user is expected to carry one.
        if (NovoUser.isLoggedIn()) {

            SessionToken sessionToken = NovoUser.getCurrentUser().getCurrentSessionToken();

            this.accessToken = sessionToken.getAccessToken();
            this.tokenExpiry = sessionToken.getExpiresOn();
        }


        // retrieve (possibly) valid cached token info

        CachedTokenInfo tokenCache = CachedTokenInfo.recallToken();

        // Only a valid cached token restores the account, license date and remembered user id.
        // Otherwise they stay null, and the first license check counts as stale.
        if (tokenCache.isValidToken()) {

            this.account = NovoAccount.loadStoredAccount();
            this.licenseCheckDate = tokenCache.getLicenseCheckDate();
            this.cachedUserId = tokenCache.getCachedUserId();
        }
    }

    /**
     * Builds the header map from the current token, locale, ids and user classification. The map
     * takes effect only through the account's setHttpHeaders, so it has to be rebuilt after the
     * token or the account changes.
     */
    private void applyHeaders() {

        Map<String, String> headers = new HashMap<>();

        headers.put("Authorization",          String.format("Bearer %s", this.accessToken));
        // Locale.toString gives forms such as en_US, with an underscore.
        headers.put("Accept-Language",        Locale.getDefault().toString());
        headers.put("INNOVO-APPLICATION-ID",  this.applicationId);
        headers.put("INNOVO-DEVICE-ID",       NovoInstallation.getCachedInstallationId(this.applicationId));
        headers.put("INNOVO-USER-TYPE",       NovoUser.getCurrentUser().getUserClassification());
        headers.put("INNOVO-BUNDLE-ID",       this.context.getPackageName());

        if (this.account != null)
            this.getAccount().setHttpHeaders(headers);
    }

    private void registerInstallation() {

        // The time is stamped before the call, so even a registration that fails waits a full day
        // before isSessionActive tries again.
        this.lastInstallCheck = new Date();

        NovoInstallation.registerInstallation(context, applicationId, NovoUser.getCurrentUser());
    }

    /**
     * Fresh means a seat check less than 24 hours ago. For example, a check 30 hours ago is
     * 108,000,000 ms, which is not below 86,400,000, so it is stale. A stale license starts an
     * asynchronous verifySubscription, and this call still returns false whatever that check later
     * finds.
     */
    private boolean isLicenseFresh() {

        boolean isFresh       = true;
        Calendar today        = Calendar.getInstance();

        isFresh = this.licenseCheckDate != null &&
                (today.getTime().getTime() - this.licenseCheckDate.getTime())
                        < TimeUnit.DAYS.toMillis(1);

        if (!isFresh) {
            this.verifySubscription();
        }
        return isFresh;
    }

    /**
     * The listener is stored first, so every callback started below reports to the caller's
     * listener.
     */
    private void openSession(boolean allowActivation, String initErr, SessionListener listener) {

        this.listener = listener;

        if (NovoUser.isLoggedIn()) {

            // State becomes open before the account fetch finishes, so isSessionActive already
            // runs its checks during the fetch.
            this.state = SessionState.OpenRecalled;

            this.fetchAccount(new Completion<NovoAccount, Exception>() {
                @Override
                public void onComplete(NovoAccount result, Exception error) {

                    if (result != null) {
                        account = result;

                        // Notify here only when the token was usable right away. If a new token
                        // was requested, that request's callback notifies instead. If another
                        // refresh held the flag, this path sends no notification.
                        if (refreshSessionToken(accessToken, tokenExpiry))
                            notifyListener(error);

                    } else {
                        // OpenDisconnected still counts as open, because 517 carries the open flag
                        // bit.
                        state = SessionState.OpenDisconnected;

                        notifyListener(error);
                    }
                }
            });

            // Registration is posted to the SDK handler and runs 5,000 ms later on that handler's
            // thread, after the account fetch has had time to start.
            NovoSdk.getHandler().postDelayed(new Runnable() {
                public void run() {

                    registerInstallation();
                }
            }, 5 * 1000);
        }
        else if (allowActivation && context != null) {

            // The login screen opens only when activation is allowed and a context exists.
            // Otherwise nothing happens and the listener is not notified.
            Intent loginScreen = new Intent(context, LoginActivity.class);

            loginScreen.putExtra("com.welviro.sdk.APPID", this.applicationId);
            loginScreen.putExtra("com.welviro.sdk.SESSION_OPTS", this.options);
            // The handler is passed through the Intent as a Parcelable that carries no fields. On
            // completion it reaches this manager through getInstance.
            loginScreen.putExtra("com.welviro.sdk.LOGIN_COMPLETION", new LoginResultHandler());

            // cachedUserId may still be null here, for example when no valid token cache existed.
            if (this.options != null && this.options.rememberMe())
                loginScreen.putExtra("com.welviro.sdk.REM_ME", cachedUserId);

            if (!StringUtils.isNullOrEmpty(initErr))
                loginScreen.putExtra("com.welviro.sdk.INIT_ERR", initErr);

            context.startActivity(loginScreen);
        }
    }

    /**
     * log out manually or on session error (will cause auth activity to present)
     */
    public void logOut() {

        // Clears the token, the license date and the cached token info, then marks the session
        // Closed. The account, token expiry and remembered user id are kept, and the listener is
        // not notified.
        NovoUser.logOut();

        this.accessToken = null;
        this.licenseCheckDate = null;

        CachedTokenInfo.clearToken();

        this.state = SessionState.Closed;
    }

    /**
     * After logOut, openSession runs with activation allowed. If no user is logged in by then, the
     * login screen opens with errorText as INIT_ERR, unless errorText is null or empty.
     */
    public void restartWithError(String errorText) {

        this.logOut();

        this.openSession(true, errorText, this.listener);
    }


    //endregion

    //region Static Members
    private static SessionManager instance;

    /**
     * creates and initializes the SessionManager singleton
     * @param context the hosting context
     * @param applicationId the assigned id for this application
     * @param options special instructions for logging in, optional
     * @param listener callback for session status changes
     */
    public static void initialize(Context context, String applicationId, NovoSessionOptions options, SessionListener listener) {
        //region Auto Init
        synchronized (SessionManager.class){
            // The lock lets only one instance be built when callers race, and the applicationId
            // from that first call is kept. The context, listener and options assigned below are
            // replaced on every call.
            if(SessionManager.instance == null)
                SessionManager.instance = new SessionManager(context, applicationId, options);
        }
        instance.context    = context;
        instance.listener = listener;
        instance.options = options;
        // An already open session is only reported again. Anything else is opened with the login
        // screen allowed.
        if(instance.state.isOpen()){
            instance.notifyListener(null);
        }else instance.open(true, listener);
        //endregion

    }
    /**
     * determines if the singleton has been initialized
     * @return true/false
     */
    public static boolean isInitialized() {
        // False until initialize has run once. Nothing here resets the instance.
        return instance != null;
    }

    /**
     * registers/associates a device token for push notifications, if supported
     * @param context the hosting context
     * @param deviceToken the device(push notifications) token
     */
    public void registerDevice(Context context, String deviceToken) {
        // Uses the applicationId kept from the first initialize call.
        NovoInstallation.onDeviceTokenChanged(context, deviceToken, this.applicationId);
    }

    /**
     * Returns null before initialize, and LoginResultHandler depends on it being set by then.
     */
    public static synchronized SessionManager getInstance() {
        return instance;
    }
    //endregion

    public void reconnect() {
        // Same as restartWithError with no text, so the user is logged out and the login screen,
        // if shown, carries no error.
        this.restartWithError(null);
    }

    //region Helper Methods

    public NovoAccount getAccount() {
        return this.account;
    }

    /**
     * With no account yet, the lookup goes by domain: the options domain, overridden by the user's
     * subdomain whenever that is non-empty. For example, options domain a and subdomain b look up
     * b. With an account, it is fetched again by its id and no domain is passed.
     */
    private void fetchAccount(final Completion<NovoAccount, Exception> handler) {

        if (this.account == null) {
            String domain = this.options != null ? this.options.getDomain() : null;
            String subdomain = NovoUser.getCurrentUser().getSubDomain();

            if (!StringUtils.isNullOrEmpty(subdomain))
                domain = subdomain;

            NovoAccount.fetchAccountOrDefault(
                    this.context,
                    null,
                    domain, handler);
        }
        else {
            NovoAccount.fetchAccountOrDefault(this.context, this.account.getAccountId(), null, handler);
        }
    }

    /**
     * Returns true when the current token can be used now and the headers were applied
     * synchronously. It returns false when a new token was requested (its callback notifies) or
     * when another refresh already held the flag.
     */
    private boolean refreshSessionToken(String accessToken, Date expiresOn) {

        if (this.refreshing.getAndSet(true))
            return false;

        boolean isValid = true;
        long days = daysUntil(expiresOn);

        // For example, an expiry 36 hours away gives 1 day, so the token is kept, while 20 hours
        // gives 0 and a new token is requested. Without an account no token request is made and
        // only the headers are applied.
        if ((!StringUtils.isNullOrEmpty(accessToken) && days > 0) || this.account == null) {
            //just apply headers
            this.applyHeaders();
            this.refreshing.set(false);
        }
        else {
            NovoUser currentUser = NovoUser.getCurrentUser();

            String username = currentUser != null ? currentUser.getAlias() : null;

            SessionToken.requestToken(this.context, this.account, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", username, new Completion<SessionToken, Exception>() {
                @Override
                public void onComplete(SessionToken result, Exception error) {

                    // On success the new token is stored before the headers are rebuilt, so the
                    // headers carry it. A closed state becomes Open, and the listener gets no
                    // error.
                    if (result != null) {
                        storeToken(result);
                        applyHeaders();

                        if (!state.isOpen())
                            state = SessionState.Open;

                        notifyListener(null);
                    } else {
                        state = SessionState.OpenDisconnected;

                        notifyListener(error);
                    }
                    // The flag is cleared only after the state change and notification, so an
                    // overlapping refresh cannot start mid-update.
                    refreshing.set(false);
                }
            });
            isValid = false;
        }
        return isValid;
    }

    /**
     * Whole days left until later. Integer division truncates toward zero, so 47 hours gives 1,
     * less than 24 hours gives 0, and past dates give 0 or less. A null date gives 0, which
     * refreshSessionToken treats as expired.
     */
    private long daysUntil(Date later) {

        if (later == null)
            return 0;

        Calendar now = Calendar.getInstance();
        long diffDays = (later.getTime() - now.getTimeInMillis()) / (1000 * 60 * 60 * 24);

        return diffDays;
    }

    /**
     * Updates the in-memory token and expiry, then caches them with the current user so a later
     * constructor can recall them.
     */
    private void storeToken(SessionToken token) {

        this.accessToken = token.getAccessToken();
        this.tokenExpiry = token.getExpiresOn();

        NovoUser currentUser = NovoUser.getCurrentUser();

        NovoUser.cacheUserAndToken(currentUser, token);
    }

    /**
     * Stamps the license as checked now, which keeps isLicenseFresh true for the next 24 hours. It
     * also caches the account id, the subscriber id and the remembered user id together with that
     * date. It runs after a successful seat check and after the account fetch that follows login,
     * and it dereferences the current user, so it needs a logged-in user.
     */
    private void saveSessionState() {

        CachedTokenInfo tokenCache = CachedTokenInfo.recallToken();

        //save session related elements
        this.licenseCheckDate = Calendar.getInstance().getTime();

        if (this.account != null) {
            this.account.cache();

            tokenCache.setAccountId(this.account.getAccountId());
        }


        NovoUser currentUser = NovoUser.getCurrentUser();

        if (!StringUtils.isNullOrEmpty(currentUser.getSubscriberId()))
            tokenCache.setSubscriberId(currentUser.getSubscriberId());

        // Anonymous users are never remembered. API users are remembered by alias and all others
        // by username.
        if (this.options != null && this.options.rememberMe() && !currentUser.isAnonymousUser()) {

            if (currentUser.isApiUser())
                this.cachedUserId = currentUser.getAlias();
            else
                this.cachedUserId = currentUser.getUsername();

            tokenCache.setCachedUserId(this.cachedUserId);
        }

        tokenCache.setLicenseCheckDate(this.licenseCheckDate);

        tokenCache.cache();
    }

    private void notifyListener(Exception error) {
        // Reports the state as it is at the time of the call. A missing listener is ignored.
        if (this.listener != null)
            this.listener.onSessionChanged(this, this.state, error);
    }

    //endregion

    private void verifySubscription() {

        // Offline, nothing happens and licenseCheckDate stays stale, so the next isSessionActive
        // tries again. A failed seat check restarts the session with the error's message, and a
        // passing one saves the session state.
        if (NovoSubscription.isOnline(this.context)) {
            NovoSubscription.checkLicenseSeat(NovoUser.getCurrentUser(), this.applicationId)
                    .execute(this.context, new NovoTask.OnTaskCompleteListener() {
                        @Override
                        public void onTaskComplete(NovoTask sender, NovoTaskResult result) {

                            if (result.failed()) {
                                restartWithError(result.getError().getMessage());
                            }
                            else {
                                //save session related elements
                                saveSessionState();
                            }
                        }
                    });
        }
    }

    //region LoginResultHandler
    private static class LoginResultHandler implements LoginActivity.LoginCompletion {

        /**
         * A failed login (error or no user) ends in ClosedLoginFailed. Otherwise the state becomes
         * OpenActivated when the login was stored or no license check was ever saved, and Open in
         * the other cases. The token is copied from the user, the account is fetched again, and
         * installation registration runs at once without waiting for the fetch.
         */
        @Override
        public void complete(final LoginActivity activity, NovoUser user, boolean isStored, Exception error) {

            final SessionManager manager = SessionManager.getInstance();

            if (error != null || user == null) {

                manager.state = SessionState.ClosedLoginFailed;

                if (manager.listener != null)
                    manager.listener.onSessionChanged(manager, manager.state, error);
            }
            else {
                manager.state = isStored || manager.licenseCheckDate == null ? SessionState.OpenActivated : SessionState.Open;

                //region Open session state

                if (NovoUser.isLoggedIn()) {

                    NovoUser currentUser       = NovoUser.getCurrentUser();
                    SessionToken sessionToken  = currentUser.getCurrentSessionToken();

                    manager.accessToken = sessionToken.getAccessToken();
                    manager.tokenExpiry = sessionToken.getExpiresOn();
                }

                // fetch (or recall) account

                manager.account = null;
                // The account is cleared first so that fetchAccount looks the account up by domain
                // rather than reusing the previous account's id.
                manager.fetchAccount(new Completion<NovoAccount, Exception>() {
                    @Override
                    public void onComplete(NovoAccount result, Exception error) {

                        // The login activity is finished before the result is checked, so it
                        // closes on success and failure alike.
                        activity.finishLogin();

                        if (result != null) {
                            // Session state is saved before the token refresh, so licenseCheckDate
                            // is already current when isSessionActive next runs.
                            manager.account = result;

                            //cache necessary session artifacts (account, license verified date)
                            manager.saveSessionState();

                            if (manager.refreshSessionToken(manager.accessToken, manager.tokenExpiry))
                                manager.notifyListener(error);
                        }
                        else {
                            manager.state = SessionState.OpenDisconnected;

                            manager.notifyListener(error);
                        }
                    }
                });

                // register this installation, post-setup

                manager.registerInstallation();

                //endregion
            }
        }

        /**
         * The handler holds no state: writeToParcel writes nothing and CREATOR builds a fresh
         * handler, which is why complete looks the manager up instead of keeping a reference.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // for Parcelable support only; nothing to do here
        }

        public static final Parcelable.Creator<LoginResultHandler> CREATOR = new Parcelable.Creator<LoginResultHandler>() {
            public LoginResultHandler createFromParcel(Parcel in) {
                return new LoginResultHandler();
            }

            public LoginResultHandler[] newArray(int size) {
                return new LoginResultHandler[0];
            }
        };
    }
    //endregion

    //region SessionListener
    public interface SessionListener {

        /**
         * Called with the manager, its state at the time of the call and an error that is null on
         * success paths.
         */
        void onSessionChanged(SessionManager manager, SessionState state, Exception error);
    }

    //endregion

}
