package com.welviro.oetouch.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;

import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;
import com.welviro.sdk.util.CollectionUtils;

import java.util.List;

/**
 * Shows a list of options and reports the tapped row index together with the tag. Options come
 * from an array resource or from a list of strings.
 */
public class SingleChoiceDialog extends ListenerDialogFragment implements DialogInterface.OnClickListener {

    public interface OptionSelectedListener {
        void onOptionSelected(String tag, int index);
    }

    private int titleRes;
    private int optionsRes;
    private List<String> options;
    private int selectedIndex;
    private String tag;

    private OptionSelectedListener listener;

    /**
     * Creates a new instance of this dialog and shows it on screen.
     *
     * @param fm the FragmentManager used to show the dialog
     * @param titleRes the string resource with the dialog title
     * @param optionsRes the array resource containing the possible options
     * @param selectedIndex the dialog row currently selected <br>
     *                      OR -2 to indicate no radio bullets should be shown
     * @param tag a tag for identifying this instance to external listeners
     * @param listener the object that will be notified when an option is selected
     *
     * @return the newly created dialog instance
     *
     */
    public static SingleChoiceDialog showWithArrayRes(FragmentManager fm, @StringRes int titleRes, @ArrayRes int optionsRes, int selectedIndex,
                                                      String tag, OptionSelectedListener listener) {
        return showInternal(fm, titleRes, optionsRes, null, selectedIndex, tag, listener);
    }

    /**
     * Creates a new instance of this dialog and shows it on screen.
     *
     * @param fm the FragmentManager used to show the dialog
     * @param titleRes the string resource with the dialog title
     * @param options the list of options
     * @param selectedIndex the dialog row currently selected
     *                      OR -2 to indicate no radio bullets should be shown
     * @param tag a tag for identifying this instance to external listeners
     * @param listener the object that will be notified when an option is selected
     *
     * @return the newly created dialog instance
     *
     */
    public static SingleChoiceDialog showWithOptions(FragmentManager fm, @StringRes int titleRes, final List<String> options,
                                                      int selectedIndex, String tag, OptionSelectedListener listener) {
        // An optionsRes of 0 means "no array resource", so onCreateDialog falls back to the list.
        return showInternal(fm, titleRes, 0, options, selectedIndex, tag, listener);
    }

    private static SingleChoiceDialog showInternal(FragmentManager fm, @StringRes int titleRes, @ArrayRes int optionsRes, final List<String> options,
                                                   int selectedIndex, String tag, OptionSelectedListener listener) {

        SingleChoiceDialog dialog = new SingleChoiceDialog();
        dialog.tag = tag;
        dialog.titleRes = titleRes;
        // -2 selects a plain list without radio bullets. Any other value is passed to
        // setSingleChoiceItems as the checked row, where -1 checks nothing.
        dialog.selectedIndex = selectedIndex;
        dialog.optionsRes = optionsRes;
        dialog.options = options;
        dialog.setListener(listener);
        dialog.show(fm, tag);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listener = getListener(OptionSelectedListener.class);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any tap closes the dialog, in radio mode too, so one tap both picks and confirms. The
        // listener receives the row index, not the option text.
        dialog.dismiss();
        if (listener != null) {
            listener.onOptionSelected(tag, which);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // All fields are set only by showInternal, so after recreation they are rebuilt from the
        // saved bundle.
        if (savedInstanceState != null) {
            tag = savedInstanceState.getString("single-sel-tag");
            titleRes = savedInstanceState.getInt("single-sel-title");
            selectedIndex = savedInstanceState.getInt("single-sel-index");
            // Defaults to 0 because the resource id is only saved when it is non-zero.
            optionsRes = savedInstanceState.getInt("single-sel-options-res", 0);
            options = savedInstanceState.getStringArrayList("single-sel-options-lst");
        }

        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleRes);
        // An array resource takes precedence over the list. With neither, the dialog shows only
        // its title.
        if (optionsRes != 0) {
            if (selectedIndex == -2) {
                builder.setItems(optionsRes, this);
            } else {
                builder.setSingleChoiceItems(optionsRes, selectedIndex, this);
            }
        } else if (CollectionUtils.hasItems(options)) {
            final String[] opts = options.toArray(new String[options.size()]);
            if (selectedIndex == -2) {
                builder.setItems(opts, this);
            } else {
                builder.setSingleChoiceItems(opts, selectedIndex, this);
            }
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("single-sel-tag", tag);
        outState.putInt("single-sel-title", titleRes);
        outState.putInt("single-sel-index", selectedIndex);
        if (optionsRes != 0) {
            outState.putInt("single-sel-options-res", optionsRes);
        }
        // The list is copied into an ArrayList because Bundle only stores string lists of that
        // type.
        if (options != null) {
            outState.putStringArrayList("single-sel-options-lst", CollectionUtils.asArrayList(options));
        }
    }
}
