/*
 * Collects a new password twice in a reset form, checks it, and hands it to the hosting login
 * activity. onCreateView inflates the layout, applies the session's page color and logo, keeps
 * both inputs, and wires the reset button and the confirm field's keyboard action to this object.
 * Both triggers end in submitNewPassword. It either shows an error dialog and refocuses the field
 * at fault, or calls resetPassword once every check passes.
 */
package com.welviro.sdk.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.sdk.LayoutIds;
import com.welviro.sdk.NovoSessionOptions;
import com.welviro.sdk.StringIds;
import com.welviro.sdk.ViewIds;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.StringUtils;

public class ResetPasswordFragment extends com.welviro.sdk.ui.BaseLoginFragment
    implements View.OnClickListener, TextView.OnEditorActionListener {

  private EditText newPasswordInput;
  private EditText confirmPasswordInput;

  private void showError(String message) {
    OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, message);
  }

  private void showErrorResource(int stringResId) {
    OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, stringResId);
  }

  /**
   * Checks run in the order empty, too short, mismatch, so only the first failure is reported. For
   * example, "abc1234" (7 characters) fails the length check even when the confirmation differs.
   */
  private void submitNewPassword() {
    final String pwd = newPasswordInput.getText().toString();
    final String confirm = confirmPasswordInput.getText().toString();

    // Passwords must be at least 8 characters long
    if (StringUtils.isNullOrEmpty(pwd)) {
      showErrorResource(StringIds.msg_password_reqd);
      newPasswordInput.requestFocus();
    } else if (pwd.length() < 8) {
      // The minimum of 8 is passed as a format argument, so the message names the same number the
      // check uses.
      showError(
          getResources()
              .getString(StringIds.reset_pwd_too_short, 8));
      newPasswordInput.requestFocus();
    } else if (!pwd.equals(confirm)) {
      showErrorResource(StringIds.reset_pwd_mismatch);
      confirmPasswordInput.requestFocus();
    } else {
      if (loginActivity != null) {
        // Only the first field is passed on; at this point it equals the confirmation.
        loginActivity.resetPassword(pwd);
      }
    }
  }

  @Override
  public void onClick(View view) {
    submitNewPassword();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(LayoutIds.fragment_reset_pwd, container, false);

    NovoSessionOptions options = getSessionOptions();

    setBackgroundColorById(view, options.getPwdResetPageColor());

    final ImageView image = view.findViewById(ViewIds.logo_view);
    final int imageResId = options.getLogoResourceId();
    // A logo id of 0 means no custom logo, so the image from the layout stays.
    if (imageResId != 0) {
      image.setImageResource(imageResId);
    }

    newPasswordInput = view.findViewById(ViewIds.new_pwd_input);
    confirmPasswordInput = view.findViewById(ViewIds.conf_pwd_input);
    // Only the confirm field gets the editor listener, so its keyboard action submits the form.
    confirmPasswordInput.setOnEditorActionListener(this);

    setupButton(view, ViewIds.reset_pwd_button, options.getPwdResetBtnColor(), 0, this);

    return view;
  }

  @Override
  public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    // Returning true consumes the editor action; any other view gets false and falls back to
    // default handling.
    if (view.getId() == ViewIds.conf_pwd_input) {
      submitNewPassword();
      return true;
    } else {
      return false;
    }
  }
}
