/*
 * Shows a fingerprint prompt while it is on screen and reports a successful scan to a listener. A
 * scan starts in onStart and is cancelled in onStop or when either button is pressed.
 * FingerprintHelper calls back onResult, onHelp or onFailed. On success the listener is notified
 * and the dialog dismisses; otherwise the reason appears in the status text. The listener is
 * stored as a tag by setListener and resolved again in onActivityCreated, so it survives
 * recreation.
 */
package com.welviro.sdk.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welviro.sdk.LayoutIds;
import com.welviro.sdk.StringIds;
import com.welviro.sdk.ViewIds;
import com.welviro.sdk.security.FingerprintHelper;

public class FingerprintDialog extends ListenerDialogFragment
    implements DialogInterface.OnClickListener, FingerprintHelper.AuthListener {

  private TextView statusView;

  /**
   * Set while a scan is in progress and cleared once it is cancelled or has succeeded; cancelling
   * goes through it.
   */
  private FingerprintHelper.FingerprintCallback fingerprintHandle;

  private FingerprintDialog.FingerprintListener listener;

  /**
   * setListener throws IllegalArgumentException unless the listener is the parent activity or a
   * fragment added with a tag.
   */
  public static void showFingerprintDialog(
      FragmentManager f, FingerprintDialog.FingerprintListener listener) {
    FingerprintDialog dlg = new FingerprintDialog();
    dlg.setListener(listener);
    dlg.show(f, "TAG_FINGERPRINT");
  }

  private void startFingerprint() {
    fingerprintHandle = FingerprintHelper.authenticateFingerprint(getContext(), this);
  }

  private void stopFingerprint() {
    if (fingerprintHandle != null) {
      fingerprintHandle.cancel();
      fingerprintHandle = null;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    listener = getListener(FingerprintDialog.FingerprintListener.class);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Both buttons only cancel the scan; AlertDialog closes itself after a button click, and
    // neither button calls the listener.
    stopFingerprint();
  }

  @Override
  public @NonNull Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

    LayoutInflater inflater = LayoutInflater.from(getContext());
    View view = inflater.inflate(LayoutIds.dialog_fingerprint, null, false);

    statusView = view.findViewById(ViewIds.status_view);

    return new AlertDialog.Builder(getActivity())
        .setView(view)
        .setPositiveButton(StringIds.cancel, this)
        .setNegativeButton(StringIds.fingerprint_use_pwd, this)
        .create();
  }

  @Override
  public void onStart() {
    super.onStart();

    startFingerprint();
  }

  @Override
  public void onStop() {
    super.onStop();

    stopFingerprint();
  }

  @Override
  public void onResult(boolean result, CharSequence message) {
    if (result) {
      // Cleared before dismiss, so the later onStop does not cancel an authentication that has
      // already finished.
      fingerprintHandle = null;
      if (listener != null) {
        listener.onAuthenticated();
      }
      dismiss();
    } else {
      // The status view is revealed on demand and reused for failure, help and invalid-finger
      // messages.
      statusView.setVisibility(View.VISIBLE);
      statusView.setText(message);
    }
  }

  @Override
  public void onHelp(CharSequence message) {
    statusView.setVisibility(View.VISIBLE);
    statusView.setText(message);
  }

  @Override
  public void onFailed() {
    statusView.setVisibility(View.VISIBLE);
    statusView.setText(StringIds.fingerprint_invalid);
  }

  public interface FingerprintListener {

    void onAuthenticated();
  }
}
