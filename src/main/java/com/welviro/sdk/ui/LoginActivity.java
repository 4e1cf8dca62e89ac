/*
 * Drives the login screen. It reads the app id, session options, a remembered username, a
 * Parcelable completion callback and an optional startup error from the launching intent, and it
 * hosts the login, sign-up and reset-password fragments. Each network step runs as a task whose
 * integer id makes onTaskFinished pick its handler. A credential login can fall back to a platform
 * API login, and any successful login then goes through a license-seat check. After that,
 * onLoginComplete either calls the completion callback, opens the reset-password page or shows an
 * error. Credentials and users pass between steps as task extra data, not as fields.
 */
package com.welviro.sdk.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.Patterns;

import com.welviro.sdk.NovoSessionOptions;
import com.welviro.sdk.NovoSubscription;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.StringIds;
import com.welviro.sdk.model.Subscriber;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.security.FingerprintHelper;
import com.welviro.sdk.security.SecureCredentials;
import com.welviro.sdk.taskui.RetainerFragment;
import com.welviro.sdk.taskui.TaskActivity;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

/**
 * Activity for performing login.
 *
 */
@SuppressLint("Registered")
public class LoginActivity extends TaskActivity
        implements ForgotPasswordDialog.ForgotPasswordListener, TaskManager.TaskManagerCallbacks {
    /**
     * Tag of the RetainerFragment that startPasswordReset stores the user in and that
     * resetPassword reads back and clears.
     */
    private static final String CACHED_USER = "CACHED_USER";
    /**
     * Fragment tags. onBackPressed looks up SIGNUP to decide whether the back key does anything.
     */
    private static final String LOGIN = "LOGIN";
    private static final String SIGNUP = "SIGNUP";

    /**
     * Username and password pair attached to login tasks as extra data, so a result handler can
     * retry them against the platform API or cache them for fingerprint login.
     */
    private static class Credentials {
        public final String username;
        public final String password;

        private Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Ids passed to startTask and switched on in onTaskFinished. They must stay distinct because
     * the id alone picks the handler.
     */
    private static final int TASK_LOGIN = 1;
    private static final int TASK_PLATFORM_LOGIN = 2;
    private static final int TASK_SUBSCRIPTION = 3;
    private static final int TASK_ANON_LOGIN = 4;
    private static final int TASK_PWD_RESET = 5;
    private static final int TASK_REQUEST_PWD_RESET = 6;

    /**
     * Intent extra key for the LoginCompletion Parcelable read in onCreate.
     */
    private static final String KEY_LOGIN_COMPLETION = "com.welviro.sdk.LOGIN_COMPLETION";

    private String appId;
    private NovoSessionOptions sessionOptions;
    /**
     * Username to prefill, taken from the intent. It is null when the extra is absent.
     */
    private String rememberMe;
    /**
     * Null when the intent carries none. onLoginComplete then skips the callback on success.
     */
    private LoginCompletion loginCompletion;
    /**
     * Startup error message from the intent. onResume shows it once and then nulls it.
     */
    private String initError;

    /**
     * Parcelable callback passed to the activity that is invoked once the login
     * finishes.
     */
    public interface LoginCompletion extends Parcelable {
        /**
         * Method to call in order to complete the login.
         *
         * @param activity Reference to the {@link LoginActivity}.
         * @param user Reference to the current user.
         * @param fingerprintLogin true if the login completed after fingerprint
         * auth.
         * @param error If non-null the login failed.
         */
        void complete(LoginActivity activity, NovoUser user, boolean fingerprintLogin,
                Exception error);
    }

    /**
     * Hides the progress dialog and closes the activity.
     */
    public void finishLogin() {
        // onLoginComplete leaves the progress dialog up on success and never finishes the
        // activity, so this is how the screen closes after the completion callback.
        hideProgressDialog();
        finish();
    }

    /**
     * Returns the app id passed in the intent.
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Returns the session options used, typically from the intent.
     *
     * @return The {@link NovoSessionOptions} object, or null if none was passed.
     */
    public NovoSessionOptions getSessionOptions() {
        // Null when the intent carried no options. BaseLoginFragment.getSessionOptions substitutes
        // a default instance in that case.
        return sessionOptions;
    }

    /**
     * Returns the username to prefill if the "remember me" option is used.
     *
     * @return Username to prefill, or null if "remember me" not used.
     */
    @Nullable
    public String getRememberMe() {
        return rememberMe;
    }

    @Override
    public void onBackPressed() {
        // Back only acts while the sign-up fragment is present, where it pops back to the login
        // page. On the login and reset-password pages the press does nothing.
        if(getSupportFragmentManager().findFragmentByTag(SIGNUP) != null) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // These extras are read on every creation, including recreation, so the fields come from
        // the intent rather than from saved state.
        appId = intent.getStringExtra("com.welviro.sdk.APPID");
        sessionOptions = intent.getParcelableExtra("com.welviro.sdk.SESSION_OPTS");
        rememberMe = intent.getStringExtra("com.welviro.sdk.REM_ME");
        loginCompletion = intent.getParcelableExtra(KEY_LOGIN_COMPLETION);
        initError = intent.getStringExtra("com.welviro.sdk.INIT_ERR");

        // Only on first creation. After recreation the fragment manager brings back the existing
        // page, and adding another would stack a second login fragment.
        if (savedInstanceState == null) {
            showLoginFragment(false);
        }
        // Registers this activity so that tasks started through getTaskManager report to
        // onTaskFinished.
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The error is shown from onResume and cleared, so further resumes of this instance don't
        // repeat it.
        if (!StringUtils.isNullOrEmpty(initError)) {
            OptionDialog.showErrorMessage(getSupportFragmentManager(), OptionDialog.NO_TEXT, initError);
            initError = null;
        }
    }

    @Override
    public void onTaskFinished(int id, NovoTaskResult result) {
        // Each id maps to exactly one handler, and an unknown id is ignored.
        switch (id) {
        case TASK_LOGIN:
           // Only the first credential login may fall back to the platform API. The fallback's
           // result goes to handleLoginResult, which makes no further retry.
           handleCredentialLoginResult(result);
            break;
        case TASK_PLATFORM_LOGIN:
            handleLoginResult(result);
            break;
        case TASK_SUBSCRIPTION:
            handleSubscriptionResult(result);
            break;
        case TASK_ANON_LOGIN:
            handleAnonymousResult(result);
            break;
        case TASK_PWD_RESET:
            handlePasswordChangeResult(result);
            break;
        case TASK_REQUEST_PWD_RESET:
            handleForgotPwdResult(result);
            break;
        }
    }

    /**
     * Result of the platform API fallback. Success caches the credentials when fingerprint
     * hardware exists and moves on to the license-seat check, and failure reports an invalid
     * login.
     */
    private void handleLoginResult(NovoTaskResult result) {
        if (result.succeeded()) {
            // store the credentials if fingerprint is available
            storeCredentials((Credentials) result.getExtraData());

            NovoUser user = result.getValue();
            NovoTask task = createSubscriptionTask(user);
            getTaskManager().startTask(task, TASK_SUBSCRIPTION);
        } else {
            onLoginComplete(null, false, buildInvalidLoginError());
        }
    }

    /**
     * The message comes from a string resource, so onLoginComplete shows it as is rather than the
     * exception details.
     */
    private Exception buildInvalidLoginError() {
        int resId = StringIds.msg_invalid_login;
        return new Exception(getResources().getString(resId));
    }

    private void handleCredentialLoginResult(NovoTaskResult result) {
        if (result.succeeded()) {
            // store the credentials if fingerprint is available
            storeCredentials((Credentials) result.getExtraData());

            NovoUser user = result.getValue();
            NovoTask task = createSubscriptionTask(user);
            getTaskManager().startTask(task, TASK_SUBSCRIPTION);
        } else {
            // if we have a domain, try to login with the platform API
            Credentials credentials = result.getExtraData();
            // Without a domain there is nothing to retry against, so the failure is reported as an
            // invalid login.
            if (!StringUtils.isNullOrEmpty(sessionOptions.getDomain())) {
                NovoTask task = NovoUser.createApiLoginTask(credentials.username,
                        credentials.password, sessionOptions.getDomain());
                // The same credentials are re-attached so that handleLoginResult can cache them if
                // the retry succeeds.
                task.setExtraData(credentials);
                getTaskManager().startTask(task, TASK_PLATFORM_LOGIN);
            } else {
                onLoginComplete(null, false, buildInvalidLoginError());
            }
        }
    }

    private void handleAnonymousResult(NovoTaskResult result) {
        Subscriber subscriber;
        // The assignment happens inside the condition. A succeeded result with a null subscriber
        // takes the else branch, which only hides the progress dialog and shows no message.
        if (result.succeeded() && (subscriber = result.getValue()) != null) {
            // The subscriber id becomes the anonymous current user, which is then passed on as a
            // normal, non-fingerprint login.
            NovoUser.loginAsAnonymous(subscriber.getSubscriberId());
            onLoginComplete(NovoUser.getCurrentUser(), false, null);
        } else {
            hideProgressDialog();
        }
    }

    /**
     * The task value is the Boolean seat result and the user is the extra data set in
     * createSubscriptionTask. For example, a value of true passes that user with the task's error,
     * and a value of false passes null.
     */
    private void handleSubscriptionResult(NovoTaskResult result) {
        NovoUser user = (Boolean) result.getValue() ? (NovoUser) result.getExtraData() : null;
        // A refused user must not stay the current user.
        if (user == null)
            NovoUser.logOut();
        onLoginComplete(user, false, result.getError());
    }

    /**
     * Runs after resetPassword's change-password call. The user attached there was already marked
     * as not needing a reset, so a success goes straight to the completion callback instead of
     * reopening the reset page.
     */
    private void handlePasswordChangeResult(NovoTaskResult result) {
        hideProgressDialog();
        NovoUser user = result.getExtraData();
        onLoginComplete(user, false, result.getError());
    }

    /**
     * Both outcomes go through the error dialog, and the email extra is the format argument of
     * either message.
     */
    private void handleForgotPwdResult(NovoTaskResult result) {
        hideProgressDialog();
        String email = result.getExtraData();
        int messageId = result.succeeded() ? StringIds.msg_forgot_pwd_success
                : StringIds.msg_email_not_registered;
        String errMsg = getResources().getString(messageId, email);

        showErrorMessage(errMsg);
    }

    /**
     * Builds the task for checking the license seat, login occurs
     * asynchronously after the task gets a response.
     */
    private NovoTask createSubscriptionTask(NovoUser platformUser) {
        // The user is attached so that handleSubscriptionResult can pick it back up once the seat
        // check answers.
        NovoTask task = NovoSubscription.checkLicenseSeat(platformUser, appId);
        task.setExtraData(platformUser);
        return task;
    }

    /**
     * Initiates login with a username/password.
     */
    public void login(String username, String password) {
        // Initiate the login task. The domain is only passed when
        // cross-domain login isn't allowed.
        String domain = sessionOptions.isCrossDomainAllowed() ? null : sessionOptions.getDomain();
        // The credentials travel as extra data so that handleCredentialLoginResult can retry or
        // cache the same username and password.
        NovoTask task = NovoUser.createLoginTask(username, password, domain);
        task.setExtraData(new Credentials(username, password));
        // The progress dialog stays up until an error, the password-reset path or finishLogin
        // hides it.
        showMessageDialog(StringIds.msg_signin);
        getTaskManager().startTask(task, TASK_LOGIN);
    }

    /**
     * Requests a password reset.
     */
    @Override
    public void requestPasswordReset(String email) {
        // Empty input is ignored silently. The method is public, so callers other than the dialog
        // can reach it.
        if (StringUtils.isNullOrEmpty(email)) {
            return;
        }

        // very simple email check
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showErrorMessage(getResources().getString(
                    StringIds.msg_invalid_email_addr, email));
            return;
        }

        NovoTask task;
        // The API reset always sends the domain, whatever the cross-domain setting.
        if (sessionOptions.useApiPasswordReset()) {
            task = NovoUser.createRequestAPIPasswordResetTask(email, sessionOptions.getDomain());
        } else {
            // The domain is only passed when cross-domain login isn't allowed.
            String domain = sessionOptions.isCrossDomainAllowed() ? null :
                    sessionOptions.getDomain();
            task = NovoUser.createRequestPasswordResetTask(email, domain);
        }

        // The email is kept as extra data so that handleForgotPwdResult can put it in the message.
        task.setExtraData(email);
        showMessageDialog(StringIds.msg_sending_request);
        getTaskManager().startTask(task, TASK_REQUEST_PWD_RESET);
    }


    /**
     * Resets the password using the cached platform user.
     * This should be called from the {@link ResetPasswordFragment},
     * and the fragment dismissed upon exit.
     */
    public void resetPassword(String newPwd) {
        // Precondition: startPasswordReset must already have stored the user. The retained value
        // is cleared right after it is read, so it is used once.
        RetainerFragment fragment = RetainerFragment.findOrCreate(
                CACHED_USER, getSupportFragmentManager());
        NovoUser user = fragment.getRetained();
        fragment.setRetained(null);
        // The flag is cleared before the request, so onLoginComplete treats this user as done once
        // handlePasswordChangeResult hands it back.
        user.setPasswordResetRequired(false);

        // return to the login page
        showLoginFragment(true);

        // The reset page is replaced before the request finishes, so any error later shows over
        // the login page.
        ResetPwdRequest request = new ResetPwdRequest();
        request.userId = user.getUserId();
        request.newPassword = newPwd;

        ObjectRequest<Void> objectRequest = ObjectRequest.POST("/changePassword",
                Void.class).setRequestObject(request);
        NovoRestTask<Void> task = new NovoRestTask<>(new PlatformCall<>(objectRequest));
        // The user is attached for handlePasswordChangeResult, which passes it to onLoginComplete.
        task.setExtraData(user);
        showMessageDialog(StringIds.msg_sending_request);
        getTaskManager().startTask(task, TASK_PWD_RESET);
    }

    /**
     * Begins the anonymous login process by fetching the subscriber information.
     */
    public void startAnonymousLogin() {
        String domain = sessionOptions.getDomain();
        // Anonymous login needs a domain. Without one the call does nothing and shows no message.
        if (!StringUtils.isNullOrEmpty(domain)) {
            showMessageDialog(StringIds.msg_signin);
            NovoTask task = NovoSubscription.fetchSubscriber(domain);
            getTaskManager().startTask(task, TASK_ANON_LOGIN);
        }
    }

    /**
     * Opens the forgot password dialog.
     */
    public void showForgotPasswordDialog() {
        ForgotPasswordDialog dialog = new ForgotPasswordDialog();
        // This activity receives requestPasswordReset when OK is pressed with a non-empty email.
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "FORGOT_PWD");
    }

    /**
     * Displays the signup page by either showing a modal fragment or launching
     * a website.
     */
    public void openSignUp() {
        // An empty sign-up URL opens the in-app form. Otherwise the URL is opened through an
        // ACTION_VIEW intent.
        if (StringUtils.isNullOrEmpty(sessionOptions.getSignUpUrl())) {
            SignUpFragment signUp = new SignUpFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(android.R.id.content, signUp, SIGNUP);
            // Putting the transaction on the back stack lets back, which onBackPressed allows only
            // while SIGNUP is present, return to the login page.
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sessionOptions.getSignUpUrl()));
            startActivity(intent);
        }
    }

    /**
     * Called by SignUpFragment when its success dialog is acknowledged.
     */
    public void popBackStack() {
        getSupportFragmentManager().popBackStack();
    }

    public void showSignUpFailed() {
        showErrorResId(StringIds.msg_signup_fail);
    }

    private void showErrorMessage(String message) {
        OptionDialog.showErrorMessage(getSupportFragmentManager(), OptionDialog.NO_TEXT, message);
    }

    /**
     * Caches the user and shows the password reset page.
     *
     * @param user The user whose password must be reset.
     */
    private void startPasswordReset(NovoUser user) {
        // Stores the user under CACHED_USER so that resetPassword can send its id.
        RetainerFragment fragment = RetainerFragment.findOrCreate(
                CACHED_USER, getSupportFragmentManager());
        fragment.setRetained(user);

        ResetPasswordFragment pwdChange = new ResetPasswordFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, pwdChange, "RESET_PWD");
        // This transaction is not on the back stack, so with onBackPressed the reset page can only
        // be left through resetPassword.
        transaction.commit();
    }

    private void showErrorResId(int resId) {
        OptionDialog.showErrorMessage(getSupportFragmentManager(), OptionDialog.NO_TEXT,
                resId);
    }

    /**
     * A success goes to the callback when the user is an API user or needs no reset; otherwise it
     * hides the progress and opens the reset page. An error hides the progress and shows its
     * message. A message-less error shows its toString plus its cause, for example a wrapped
     * IOException shows both class names and texts.
     */
    private void onLoginComplete(NovoUser user, boolean fingerprintLogin, Exception error) {
        if (error == null) {
            if (user.isApiUser() || !user.isPasswordResetRequired()) {
                if (loginCompletion != null) {
                    loginCompletion.complete(this, user, fingerprintLogin, null);
                }
            } else {
                hideProgressDialog();
                startPasswordReset(user);
            }
        } else {
            hideProgressDialog();
            if (StringUtils.isNullOrEmpty(error.getMessage())) {
                String details = error.toString();
                if (error.getCause() != null) {
                    details += " - cause: " + error.getCause().toString();
                }
                showErrorMessage(details);
            } else {
                showErrorMessage(error.getMessage());
            }
        }
    }

    /**
     * The fragment is added on first creation, when the container is empty, and replaces the reset
     * page when resetPassword returns to the login page.
     */
    private void showLoginFragment(boolean replace) {
        LoginFragment fragment = new LoginFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (replace) {
            transaction.replace(android.R.id.content, fragment, LOGIN);
        } else {
            transaction.add(android.R.id.content, fragment, LOGIN);
        }
        transaction.commit();
    }

    private void storeCredentials(Credentials credentials) {
        // Credentials are cached only on devices with fingerprint hardware. LoginFragment reads
        // them back through getCachedCredentials after fingerprint authentication.
        if (FingerprintHelper.isFingerprintHardwareDetected(this)) {
            SecureCredentials.updateCachedCredentials(credentials.username, credentials.password);
        }
    }

    /**
     * JSON body posted to /changePassword.
     */
    @JsonModel
    public static class ResetPwdRequest {
        public String userId;
        public String newPassword;
    }
}
