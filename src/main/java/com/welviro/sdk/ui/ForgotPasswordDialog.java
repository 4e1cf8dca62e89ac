package com.welviro.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.welviro.sdk.LayoutIds;
import com.welviro.sdk.StringIds;
import com.welviro.sdk.ViewIds;
import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;
import com.welviro.sdk.util.StringUtils;

/**
 * Dialog to prompt for an email address for requesting a password reset.
 *
 */
public class ForgotPasswordDialog extends ListenerDialogFragment
        implements DialogInterface.OnClickListener, DialogInterface.OnShowListener {
    private EditText emailInput;
    /**
     * Resolved from the base class in onActivityCreated. Until then it is null, and clicks are
     * ignored.
     */
    private ForgotPasswordListener listener;

    /**
     * Listener registered via {@link #setListener(Object)} that
     * receives the update to start the password reset.
     */
    public interface ForgotPasswordListener {
        /**
         * Called in response to an attempt to reset the password by pressing the OK button.
         * 
         * @param email Email address for starting the password reset.
         */
        void requestPasswordReset(String email);
    }

    /**
     * Registers a listener to receive the callback. This is identical to calling
     * {@link ListenerDialogFragment#setListener(Object)}
     * @param listener The listener instance.
     */
    public void setListener(ForgotPasswordListener listener) {
        setListener((Object) listener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listener = getListener(ForgotPasswordListener.class);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both buttons hide the keyboard. HIDE_IMPLICIT_ONLY matches the SHOW_IMPLICIT request
        // made in onShow.
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(emailInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        // Only the OK button passes the text on; cancel leaves the email null.
        String email = null;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            email = emailInput.getText().toString();
        }

        // An empty entry is dropped here; the listener repeats the check and also validates the
        // format.
        if (!StringUtils.isNullOrEmpty(email) && listener != null) {
            listener.requestPasswordReset(email);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // The root is null because AlertDialog supplies the parent for the custom view.
        View layout = inflater.inflate(LayoutIds.dialog_forgot_password, null);
        emailInput = layout.findViewById(ViewIds.email_input);

        AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout)
                .setTitle(StringIds.title_forgot_pwd_dialog)
                .setPositiveButton(StringIds.ok, this)
                .setNegativeButton(StringIds.cancel, this)
                .create();

        // The keyboard is requested on show, once the input is attached to a window.
        dialog.setOnShowListener(this);

        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // ensure the keyboard shows
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(emailInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

}
