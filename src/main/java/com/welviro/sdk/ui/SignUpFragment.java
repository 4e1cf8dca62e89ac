/*
 * Gathers name, company, email and phone for an access request and checks them in order. It posts
 * them, with the app id, domain and package name, to /requestAccess as a task. The fragment
 * registers for task callbacks and shows each outcome in an OK dialog. Only the success dialog
 * carries the SIGNUP_SUCCEEDED tag, so acknowledging it pops back to the login page. A missing
 * domain in the session options stops the request early through the activity's failure message.
 */
package com.welviro.sdk.ui;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.welviro.sdk.LayoutIds;
import com.welviro.sdk.NovoSessionOptions;
import com.welviro.sdk.StringIds;
import com.welviro.sdk.ViewIds;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIUtils;

/**
 * Signup fragment.
 *
 */
public class SignUpFragment extends BaseLoginFragment
        implements View.OnClickListener, OptionDialog.OnOptionSelectedListener,
            TaskManager.TaskManagerCallbacks {
    /**
     * Tag of the success dialog. onOptionSelected acts only on this tag, so OK on validation or
     * failure messages leaves the form open.
     */
    private static final String SIGNUP_SUCCEEDED = "signup_success";

    /**
     * Compared in onTaskFinished; any other id is ignored.
     */
    private static final int TASK_SIGNUP = 1;

    private EditText nameInput;
    private EditText companyInput;
    private EditText emailInput;
    private EditText phoneInput;

    private void showSendingProgress() {
        showMessageDialog(StringIds.msg_sending_request);
    }

    @Override
    public void onOptionSelected(OptionDialog dialog, String fragmentTag, OptionDialog.Option option) {
        // Any option chosen in the success dialog returns to the login page through the activity's
        // back stack.
        if (SIGNUP_SUCCEEDED.equals(fragmentTag)) {
            if (loginActivity != null) {
                loginActivity.popBackStack();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment so that the signup task's result reaches onTaskFinished.
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    public void onClick(View v) {
        // Only a null domain stops here; an empty string is sent on as is.
        String domain = getSessionOptions().getDomain();
        if (domain == null) {
            if (loginActivity != null) {
                loginActivity.showSignUpFailed();
            }
            return;
        }

        SignupRequest request = new SignupRequest();
        // The app id is null when the fragment isn't attached to a LoginActivity.
        request.appId = loginActivity != null ? loginActivity.getAppId() : null;
        request.domain = domain;
        request.name = nameInput.getText().toString();
        request.company = companyInput.getText().toString();
        request.email = emailInput.getText().toString();
        request.phone = phoneInput.getText().toString();
        // The host app's package name identifies the requesting app.
        request.bundleId = getActivity().getPackageName();

        // Fields are checked in order: name, company, email, then phone. The first failure shows
        // its message, focuses the field and returns, so an empty name and company report only the
        // name.
        if (StringUtils.isNullOrEmpty(request.name)) {
            showSignUpMessage(StringIds.msg_name_reqd, null);
            nameInput.requestFocus();
            return;
        }

        if (StringUtils.isNullOrEmpty(request.company)) {
            showSignUpMessage(StringIds.msg_company_reqd, null);
            companyInput.requestFocus();
            return;
        }

        if (StringUtils.isNullOrEmpty(request.email)) {
            showSignUpMessage(StringIds.msg_email_reqd, null);
            emailInput.requestFocus();
            return;
        }

        // A phone number is required only when the options ask for additional details.
        if (getSessionOptions().isSignUpAddlRequired() &&
                (StringUtils.isNullOrEmpty(request.phone))) {
            showSignUpMessage(StringIds.msg_phone_reqd, null);
            phoneInput.requestFocus();
            return;
        }

        // A non-empty phone must match Patterns.PHONE even when it is optional, so an invalid
        // optional number still blocks the request.
        if (!StringUtils.isNullOrEmpty(request.phone) &&  !Patterns.PHONE.matcher(request.phone).matches()) {
            showSignUpMessage(StringIds.msg_phone_invalid, null);
            phoneInput.requestFocus();
            return;
        }

        // The keyboard is hidden before the progress dialog appears.
        UIUtils.hideKeyboard(this);
        showSendingProgress();

        ObjectRequest<Void> objectRequest = ObjectRequest.POST("/requestAccess", Void.class)
                .setRequestObject(request);
        // No extra data is attached because the handler only looks at success or failure.
        NovoRestTask<Void> task = new NovoRestTask<>(new PlatformCall<>(objectRequest));
        getTaskManager().startTask(task, TASK_SIGNUP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_signup, container, false);

        NovoSessionOptions options = getSessionOptions();
        setBackgroundColorById(view, options.getSignupPageColor());

        // try to set the logo
        int logoId = options.getLogoResourceId();
        ImageView logoView = view.findViewById(ViewIds.logo_view);
        if (logoId != 0) {
            logoView.setImageResource(logoId);
        }

        // init the text fields
        nameInput = view.findViewById(ViewIds.name_input);
        companyInput = view.findViewById(ViewIds.company_input);
        emailInput = view.findViewById(ViewIds.email_input);
        phoneInput = view.findViewById(ViewIds.phone_input);
        // Formats the number as it is typed.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // setup the request button
        setupButton(view, ViewIds.request_button, options.getSignupButtonColor(), 0, this);
        return view;
    }

    @Override
    public void onTaskFinished(int id, NovoTaskResult result) {
        if (id == TASK_SIGNUP) {
            handleSignUpResult(result);
        }
    }

    /**
     * Hides the progress first. Only success passes the SIGNUP_SUCCEEDED tag.
     */
    public void handleSignUpResult(NovoTaskResult result) {
        hideProgressDialog();
        if (result.succeeded()) {
            showSignUpMessage(StringIds.msg_signup_success, SIGNUP_SUCCEEDED);
        } else {
            showSignUpMessage(StringIds.msg_signup_fail, null);
        }
    }

    /**
     * Every message registers this fragment as the option listener. The tag is what tells
     * onOptionSelected the success dialog apart from the others.
     */
    private void showSignUpMessage(int resId, String tag) {
        OptionDialog.showOptionDialog(getFragmentManager(), OptionDialog.NO_TEXT, resId,
                OptionDialog.Option.OK, OptionDialog.Option.NO_OPTION, tag).setOnOptionSelectedListener(this);
    }

    /**
     * JSON body posted to /requestAccess.
     */
    @JsonModel
    public static class SignupRequest {
        public String appId;
        public String domain;
        public String name;
        public String company;
        public String email;
        public String phone;
        public String bundleId;
    }
}
