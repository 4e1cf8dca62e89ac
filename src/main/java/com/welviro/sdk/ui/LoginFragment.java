/*
 * Collects a username and password and passes them to LoginActivity.login after checking that both
 * are non-empty. The values are either typed by the user or decrypted from the secure cache after
 * a fingerprint dialog succeeds. It also styles the page from the session options, prefills the
 * remembered username and forwards sign-up, forgot-password and guest clicks to the activity. The
 * fpShown flag, kept in saved state, stops the fingerprint prompt from opening again once it has
 * been shown.
 */
package com.welviro.sdk.ui;

import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.sdk.LayoutIds;
import com.welviro.sdk.NovoSessionOptions;
import com.welviro.sdk.StringIds;
import com.welviro.sdk.ViewIds;
import com.welviro.sdk.security.FingerprintHelper;
import com.welviro.sdk.security.SecureCredentials;
import com.welviro.sdk.ui.dialogs.FingerprintDialog;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.StringUtils;

/**
 * Fragment for performing login.
 *
 */
public class LoginFragment extends BaseLoginFragment
        implements View.OnClickListener, TextView.OnEditorActionListener, FingerprintDialog.FingerprintListener {
    private EditText usernameInput;
    private EditText passwordInput;
    /**
     * Saved as fp_shown and restored in onCreateView, before onStart reads it.
     */
    private boolean fpShown;

    private void attemptLogin(boolean useCached) {
        String username;
        String password;

        // With no cached credentials, or none that decrypt (their key is gone), both values stay
        // null, so the username error is shown.
        if (useCached) {
            username = null;
            password = null;
            SecureCredentials credentials = SecureCredentials.getCachedCredentials();
            Pair<String, String> pair = credentials != null ? credentials.getDecryptedCredentials() : null;
            if (pair != null) {
                username = pair.first;
                password = pair.second;
            }
        } else {
            // getText().toString() does not return null here, so the checks below catch empty
            // fields.
            username = usernameInput.getText().toString();
            password = passwordInput.getText().toString();
        }

        // The username is checked first, so with both values missing only the username error
        // shows. Focus goes to the username field even on the cached path.
        if (StringUtils.isNullOrEmpty(username)) {
            showErrorMessage(StringIds.msg_username_reqd);
            usernameInput.requestFocus();
            return;
        }

        if (StringUtils.isNullOrEmpty(password)) {
            showErrorMessage(StringIds.msg_password_reqd);
            passwordInput.requestFocus();
        } else if (loginActivity != null) {
            loginActivity.login(username, password);
        }
    }

    private void showErrorMessage(int resId) {
        OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, resId);
    }


    private void onAnonymousClick() {
        if (loginActivity != null) {
            loginActivity.startAnonymousLogin();
        }
    }

    private void onForgotPasswordClick() {
        if (loginActivity != null) {
            loginActivity.showForgotPasswordDialog();
        }
    }

    private void onSignUpClick() {
        if (loginActivity != null) {
            loginActivity.openSignUp();
        }
    }

    @Override
    public void onAuthenticated() {
        // Called by the fingerprint dialog after a successful scan. It logs in with the cached
        // credentials instead of the fields.
        attemptLogin(true);
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by view id. A click from any other view is ignored.
        int id = v.getId();
        if (id == ViewIds.login_button) {
            attemptLogin(false);
        } else if (id == ViewIds.signup_button) {
            onSignUpClick();
        } else if (id == ViewIds.forgot_pwd_button) {
            onForgotPasswordClick();
        } else if (id == ViewIds.anon_button) {
            onAnonymousClick();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(LayoutIds.fragment_login, container, false);

        if (savedInstanceState != null) {
            // Restored here so that onStart, which runs after view creation, won't show the
            // fingerprint prompt again.
            fpShown = savedInstanceState.getBoolean("fp_shown");
        }

        NovoSessionOptions options = getSessionOptions();
        setBackgroundColorById(view, options.getLoginPageColor());

        // pre-fill out the username field if requested
        String rememberMe = getRememberMe();
        ImageView logoView = view.findViewById(ViewIds.logo_view);
        int logoId = options.getLogoResourceId();
        // A logo id of 0 means no custom logo, so the layout's image stays.
        if (logoId != 0) {
            logoView.setImageResource(logoId);
        }

        usernameInput = view.findViewById(ViewIds.username_input);
        // A null remembered username leaves the field empty.
        usernameInput.setText(rememberMe);
        passwordInput = view.findViewById(ViewIds.password_input);
        passwordInput.setOnEditorActionListener(this);

        setupButton(view, ViewIds.login_button, options.getLoginButtonColor(), 0, this);
        setupButton(view, ViewIds.signup_button, options.getLoginSignUpBtnColor(), 0, this);
        // The forgot-password button gets a text color rather than a background.
        setupButton(view, ViewIds.forgot_pwd_button, 0,  options.getLoginForgotPwdBtnColor(), this);
        setupButton(view, ViewIds.anon_button, options.getLoginGuestBtnColor(), 0, this);
        setTextColorById(view, ViewIds.signup_desc_view, options.getLoginSignUpPromptColor());

        Button anonButton = view.findViewById(ViewIds.anon_button);
        // The guest button is made visible only when anonymous login is allowed. Otherwise it
        // keeps the visibility set in the layout.
        if (options.isAnonymousAllowed()) {
            anonButton.setVisibility(View.VISIBLE);
            anonButton.setOnClickListener(this);
        }

        // Hides both the prompt text and the button when sign-up is off.
        if (!options.isSignUpAllowed()) {
            view.findViewById(ViewIds.signup_desc_view).setVisibility(View.GONE);
            view.findViewById(ViewIds.signup_button).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        int id = view.getId();
        // The event is null for IME actions without a key event. For a hardware Enter only
        // ACTION_DOWN triggers, so the key-up doesn't start a second login. Returning true
        // consumes the action.
        if (id == ViewIds.password_input && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
            attemptLogin(false);
            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fp_shown", fpShown);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is set before the dialog is shown, so later starts of this page skip the
        // prompt.
        if (!fpShown && FingerprintHelper.isFingerprintLoginReady(getContext())) {
            fpShown = true;
            FingerprintDialog.showFingerprintDialog(getFragmentManager(), this);
        }
    }
}
