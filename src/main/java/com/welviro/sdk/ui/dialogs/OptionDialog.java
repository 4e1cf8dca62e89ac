/*
 * Builds and shows alert dialogs with a title, a message and up to two buttons, each bound to an
 * Option value, and reports the chosen Option to a listener. Every static helper funnels into
 * createDialog, which copies its arguments into fields and shows the dialog under a tag.
 * onCreateDialog turns those fields into an AlertDialog, resolving default button labels from each
 * Option. The fields go to and come back from the saved-state bundle, and the listener is found
 * again through the inherited tag mechanism, so the dialog can be rebuilt after recreation.
 */
package com.welviro.sdk.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.welviro.sdk.StringIds;
import com.welviro.sdk.rest.ResourceError;

public class OptionDialog extends ListenerDialogFragment {

  /**
   * Sentinel for "no resource id" used for titles, messages and button labels. A title or message
   * set to this is left out; a button label set to this is replaced by the Option's default label.
   */
  public static final int NO_TEXT = -1;

  /**
   * The tag the dialog was shown under, passed back to the listener so one listener can tell
   * several dialogs apart.
   */
  private String tag;

  private int titleResId;
  private int messageResId;
  private CharSequence messageText;

  private OptionDialog.Option positiveOption;
  private int positiveTextResId;
  private OptionDialog.Option negativeOption;
  private int negativeTextResId;

  /**
   * Caller-supplied data kept with the dialog and restored with it, so the listener can read it
   * back in onOptionSelected.
   */
  private Bundle extraData;

  private OptionDialog.OnOptionSelectedListener listener;

  public enum Option {
    OK,
    CONTINUE,
    CANCEL,
    DISCARD_CHANGES,
    KEEP_EDITING,
    YES,
    NO,
    /**
     * NO_OPTION has no default label, so a button given it with NO_TEXT is not added; the error
     * dialogs use it to show only an OK button.
     */
    NO_OPTION
  }

  private class ButtonClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dlg, int id) {
      if (listener != null) {
        // Any button other than the positive one maps to negativeOption, since at most a positive
        // and a negative button are added.
        OptionDialog.Option option =
            (id == DialogInterface.BUTTON_POSITIVE) ? positiveOption : negativeOption;
        listener.onOptionSelected(OptionDialog.this, tag, option);
      }
    }
  }

  public OptionDialog() {
    super();
  }

  /**
   * Confirm dialogs pair YES and NO with their default labels; for example, showConfirmDialog(f,
   * NO_TEXT, id, "del") shows no title, the message id, and yes and no buttons.
   */
  public static OptionDialog showConfirmDialog(
      FragmentManager f, int titleId, int messageId, String tag) {
    return createDialog(
        f, titleId, messageId, null, Option.YES, NO_TEXT, Option.NO, NO_TEXT, tag);
  }

  public static OptionDialog showConfirmDialog(
      FragmentManager f, int titleId, CharSequence message, String tag) {
    return createDialog(
        f, titleId, NO_TEXT, message, Option.YES, NO_TEXT, Option.NO, NO_TEXT, tag);
  }

  /**
   * Keeping editing is the positive button and discarding is the negative one.
   */
  public static OptionDialog showConfirmDiscardChangesDialog(FragmentManager f, String tag) {
    return showOptionDialog(
        f, NO_TEXT, StringIds.msg_discard_changes, Option.KEEP_EDITING, Option.DISCARD_CHANGES, tag);
  }

  /**
   * Continue dialogs pair CONTINUE, labelled with the proceed string, with CANCEL.
   */
  public static OptionDialog showContinueDialog(
      FragmentManager f, int titleId, int messageId, String tag) {
    return createDialog(
        f, titleId, messageId, null, Option.CONTINUE, NO_TEXT, Option.CANCEL, NO_TEXT, tag);
  }

  public static OptionDialog showContinueDialog(
      FragmentManager f, int titleId, CharSequence message, String tag) {
    return createDialog(
        f, titleId, NO_TEXT, message, Option.CONTINUE, NO_TEXT, Option.CANCEL, NO_TEXT, tag);
  }

  public static OptionDialog showOptionDialog(
      FragmentManager f,
      int titleId,
      CharSequence message,
      Option positiveOption,
      Option negativeOption,
      String tag) {
    return createDialog(
        f, titleId, NO_TEXT, message, positiveOption, NO_TEXT, negativeOption, NO_TEXT, tag);
  }

  public static OptionDialog showOptionDialog(
      FragmentManager f,
      int titleId,
      int messageId,
      Option positiveOption,
      Option negativeOption,
      String tag) {
    return createDialog(
        f, titleId, messageId, null, positiveOption, NO_TEXT, negativeOption, NO_TEXT, tag);
  }

  /**
   * These overloads let a caller relabel a button while it still reports its Option; passing
   * NO_TEXT keeps the default label.
   */
  public static OptionDialog showOptionDialog(
      FragmentManager f,
      int titleId,
      CharSequence message,
      Option positiveOption,
      int posButtonTextId,
      Option negativeOption,
      int negButtonTextId,
      String tag) {
    return createDialog(
        f,
        titleId,
        NO_TEXT,
        message,
        positiveOption,
        posButtonTextId,
        negativeOption,
        negButtonTextId,
        tag);
  }

  public static OptionDialog showOptionDialog(
      FragmentManager f,
      int titleId,
      int messageId,
      Option positiveOption,
      int posButtonTextId,
      Option negativeOption,
      int negButtonTextId,
      String tag) {
    return createDialog(
        f,
        titleId,
        messageId,
        null,
        positiveOption,
        posButtonTextId,
        negativeOption,
        negButtonTextId,
        tag);
  }

  /**
   * Shows an error dialog with an OK button and the message of the given error, or a generic
   * message if there is none.
   *
   * @param f The FragmentManager to use for showing the dialog.
   * @param titleId Resource id for the dialog's title.
   * @param message The error whose message is to be shown.
   * @return The dialog that was created.
   */
  public static OptionDialog showErrorMessage(FragmentManager f, int titleId, Throwable message) {

    // If the error or its message is null, the dialog falls back to the msg_unknown_error
    // resource; otherwise the text is shown as is.
    String msg = (message != null) ? message.getMessage() : null;

    return createDialog(
        f,
        titleId,
        (msg == null) ? StringIds.msg_unknown_error : NO_TEXT,
        msg,
        OptionDialog.Option.OK,
        NO_TEXT,
        OptionDialog.Option.NO_OPTION,
        NO_TEXT,
        "OptionDialog_err_msg");
  }

  /**
   * Shows an error dialog with an OK button and the given message.
   *
   * @param f The FragmentManager to use for showing the dialog.
   * @param titleId Resource id for the dialog's title.
   * @param messageId The resource id of the error message to be shown.
   * @return The dialog that was created.
   */
  public static OptionDialog showErrorMessage(FragmentManager f, int titleId, int messageId) {
    return createDialog(
        f,
        titleId,
        messageId,
        null,
        OptionDialog.Option.OK,
        NO_TEXT,
        OptionDialog.Option.NO_OPTION,
        NO_TEXT,
        "OptionDialog_err_msg");
  }

  /**
   * Shows an error dialog with an OK button and the given message.
   *
   * @param f The FragmentManager to use for showing the dialog.
   * @param titleId Resource id for the dialog's title.
   * @param message The error message to be shown.
   * @return The dialog that was created.
   */
  public static OptionDialog showErrorMessage(
      FragmentManager f, int titleId, CharSequence message) {
    return createDialog(
        f,
        titleId,
        NO_TEXT,
        message,
        OptionDialog.Option.OK,
        NO_TEXT,
        OptionDialog.Option.NO_OPTION,
        NO_TEXT,
        "OptionDialog_err_msg");
  }

  /**
   * Same fallback as the Throwable overload, with the text taken from the ResourceError. Every
   * error helper uses the tag "OptionDialog_err_msg", so a listener sees that tag for any of them.
   */
  public static OptionDialog showErrorMessage(
          FragmentManager f, int titleId, ResourceError error) {

    String msg = (error != null) ? error.getErrorMessage() : null;

    return createDialog(
            f,
            titleId,
            (msg == null) ? StringIds.msg_unknown_error : NO_TEXT,
            msg,
            Option.OK,
            NO_TEXT,
            Option.NO_OPTION,
            NO_TEXT,
            "OptionDialog_err_msg");
  }


  /**
   * Created lazily, so a caller can add entries right after showing; the same bundle is saved and
   * restored with the dialog.
   */
  public Bundle getExtraData() {

    if (extraData == null) {
      extraData = new Bundle();
    }

    return extraData;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The listener field is set only here, from the tag that setListener stored and that super has
    // already restored.
    listener = getListener(OptionDialog.OnOptionSelectedListener.class);
  }

  @Override
  public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

    // After recreation this replaces the values set by createDialog with the saved ones. On first
    // creation the bundle is null and the fields stay as createDialog set them.
    restoreState(savedInstanceState);

    FragmentActivity activity = getActivity();

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    if (titleResId != OptionDialog.NO_TEXT) {
      builder.setTitle(titleResId);
    }

    // A message resource id takes precedence over messageText; each helper passes NO_TEXT or null
    // for one of the two.
    if (messageResId != OptionDialog.NO_TEXT) {
      builder.setMessage(messageResId);
    } else if (messageText != null) {
      builder.setMessage(messageText);
    }

    ButtonClickListener clickListener = new ButtonClickListener();

    // The resolved default label is written back into the field, so saved state carries the
    // concrete id; for example, CANCEL stores StringIds.cancel rather than NO_TEXT.
    if (positiveTextResId == OptionDialog.NO_TEXT) {
      positiveTextResId = getButtonTextResId(positiveOption);
    }
    if (positiveTextResId != OptionDialog.NO_TEXT) {
      builder.setPositiveButton(positiveTextResId, clickListener);
    }

    if (negativeTextResId == OptionDialog.NO_TEXT) {
      negativeTextResId = getButtonTextResId(negativeOption);
    }
    if (negativeTextResId != OptionDialog.NO_TEXT) {
      builder.setNegativeButton(negativeTextResId, clickListener);
    }

    return builder.create();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    saveState(outState);
  }

  /**
   * Delegates to setListener, which accepts only the parent activity or a fragment added with a
   * tag and throws IllegalArgumentException otherwise.
   */
  public void setOnOptionSelectedListener(OptionDialog.OnOptionSelectedListener l) {

    setListener(l);
  }

  private static OptionDialog createDialog(
      FragmentManager f,
      int titleId,
      int messageId,
      CharSequence message,
      Option positiveOption,
      int posButtonTextId,
      Option negativeOption,
      int negButtonTextId,
      String tag) {

    // The fields are filled before show, so they are in place when the fragment later runs
    // onCreateDialog.
    OptionDialog dlg = new OptionDialog();
    dlg.titleResId = titleId;
    dlg.messageResId = messageId;
    dlg.messageText = message;
    dlg.positiveOption = positiveOption;
    dlg.positiveTextResId = posButtonTextId;
    dlg.negativeOption = negativeOption;
    dlg.negativeTextResId = negButtonTextId;
    dlg.tag = tag;
    // The same string serves as the fragment manager tag and as the tag reported to the listener.
    dlg.show(f, tag);

    return dlg;
  }

  /**
   * Maps each Option to its default label; NO_OPTION falls through to NO_TEXT, which makes
   * onCreateDialog skip that button.
   */
  private int getButtonTextResId(Option option) {
    int res = OptionDialog.NO_TEXT;

    switch (option) {
      case CANCEL:
        res = StringIds.cancel;
        break;
      case CONTINUE:
        res = StringIds.proceed;
        break;
      case NO:
        res = StringIds.no;
        break;
      case YES:
        res = StringIds.yes;
        break;
      case OK:
        res = StringIds.ok;
        break;
      case DISCARD_CHANGES:
        res = StringIds.discard;
        break;
      case KEEP_EDITING:
        res = StringIds.keep_editing;
        break;
      default:
        break;
    }
    return res;
  }

  private void restoreState(Bundle savedInstanceState) {

    if (savedInstanceState == null) {
      return;
    }

    tag = savedInstanceState.getString("OptionDialog_tag");
    titleResId = savedInstanceState.getInt("OptionDialog_tid");
    messageResId = savedInstanceState.getInt("OptionDialog_mid");
    messageText = savedInstanceState.getCharSequence("OptionDialog_mtxt");
    // Options are stored by enum name and rebuilt with valueOf, so renaming a constant stops older
    // saved states from restoring.
    positiveOption = OptionDialog.Option.valueOf(savedInstanceState.getString("OptionDialog_popt"));
    // Button label ids default to NO_TEXT when absent, so onCreateDialog resolves them from the
    // Option again.
    positiveTextResId = savedInstanceState.getInt("OptionDialog_ptxt", OptionDialog.NO_TEXT);
    negativeOption = OptionDialog.Option.valueOf(savedInstanceState.getString("OptionDialog_nopt"));
    negativeTextResId = savedInstanceState.getInt("OptionDialog_ntxt", OptionDialog.NO_TEXT);
    extraData = savedInstanceState.getBundle("OptionDialog_extra");
  }

  private void saveState(Bundle outState) {

    if (outState == null) {
      return;
    }

    // tag, messageText and extraData are written only when non-null; restoring an absent key reads
    // null, which matches the unset state.
    if (tag != null) {
      outState.putString("OptionDialog_tag", tag);
    }
    outState.putInt("OptionDialog_tid", titleResId);
    outState.putInt("OptionDialog_mid", messageResId);
    if (messageText != null) {
      outState.putCharSequence("OptionDialog_mtxt", messageText);
    }
    outState.putString("OptionDialog_popt", positiveOption.toString());
    outState.putInt("OptionDialog_ptxt", positiveTextResId);
    outState.putString("OptionDialog_nopt", negativeOption.toString());
    outState.putInt("OptionDialog_ntxt", negativeTextResId);

    if (extraData != null) {
      outState.putBundle("OptionDialog_extra", extraData);
    }
  }

  public interface OnOptionSelectedListener {

    void onOptionSelected(OptionDialog dlg, String tag, OptionDialog.Option option);
  }
}
