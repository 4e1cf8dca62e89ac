package com.welviro.sdk.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * A single spinner dialog per FragmentManager, found by a fixed tag. Show and hide are posted to
 * the main thread, so callers on any thread get them run in call order.
 */
public class LoadingDialog extends DialogFragment {

  private ProgressDialog progressDialog;

  private int messageId;

  /**
   * Static so every task goes through one main-looper queue and keeps its order.
   */
  private static Handler handler;

  @Override
  public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

    if (savedInstanceState != null) {
      messageId = savedInstanceState.getInt("message_id");
    }

    // Back cannot dismiss it; only hideLoading closes it.
    setCancelable(false);

    Activity activity = getActivity();

    progressDialog =
        ProgressDialog.show(activity, null, activity.getResources().getString(messageId), true,
            false);

    return progressDialog;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The message id is saved so a recreated dialog shows the same text.
    outState.putInt("message_id", messageId);
  }

  /**
   * Shows a "loading" style dialog with a spinner and a message. Only one loading dialog can be
   * displayed at any one time and calling this method will update the existing loading dialog with
   * the new message.
   *
   * @param f The FragmentManager to use for showing the dialog.
   * @param messageId The resource id of the message to be shown.
   */
  public static void showLoading(FragmentManager f, int messageId) {

    postTask(new LoadingDialog.ShowMessageTask(f, messageId));
  }

  /**
   * Dismisses the loading dialog.
   *
   * @param f The FragmentManager the dialog was shown with.
   */
  public static void hideLoading(FragmentManager f) {

    postTask(new LoadingDialog.DismissTask(f));
  }

  private static void postTask(LoadingDialog.LoadingTask task) {

    if (LoadingDialog.handler == null) {
      LoadingDialog.handler = new Handler(Looper.getMainLooper());
    }
    LoadingDialog.handler.post(task);
  }

  private abstract static class LoadingTask implements Runnable {

    protected FragmentManager fragmentManager;

    public LoadingTask(FragmentManager fragmentManager) {
      this.fragmentManager = fragmentManager;
    }

    @Override
    public void run() {

      if (fragmentManager == null) {
        return;
      }
      try {
        // Flushes a show still pending from an earlier task, so a show then hide finds the
        // fragment, and two shows don't add two dialogs. Exceptions are ignored and the lookup
        // still runs.
        fragmentManager.executePendingTransactions();
      } catch (Exception e) {
        // Failures here are ignored; the lookup below still runs.
      }

      // The fixed tag is what limits this to one loading dialog per FragmentManager.
      onDialogReady((LoadingDialog) fragmentManager.findFragmentByTag("LoadingDialog_Fragment"));
    }

    protected abstract void onDialogReady(LoadingDialog dlg);
  }

  private static class DismissTask extends LoadingTask {

    public DismissTask(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    @Override
    protected void onDialogReady(LoadingDialog dlg) {
      if (dlg != null) {
        // State loss is allowed because the task may run after the host has saved its state.
        dlg.dismissAllowingStateLoss();
      }
    }
  }

  private static class ShowMessageTask extends LoadingTask {

    private int messageId;

    public ShowMessageTask(FragmentManager f, int messageId) {
      super(f);
      this.messageId = messageId;
    }

    @Override
    protected void onDialogReady(LoadingDialog dlg) {

      // An existing dialog gets its message updated in place instead of a second dialog being
      // shown.
      if (dlg != null) {
        CharSequence message = dlg.getResources().getText(messageId);
        dlg.progressDialog.setMessage(message);
      } else {
        LoadingDialog d = new LoadingDialog();
        d.messageId = messageId;
        d.show(fragmentManager, "LoadingDialog_Fragment");
      }
    }
  }
}
