/*
 * Asks for single-line or multi-line text and passes it, with the caller's tag, to a
 * TextInputListener when OK is pressed. showTextInput sets the fields directly.
 * onSaveInstanceState writes them out, saving the current text in place of the initial text, and
 * restoreState reads them back before createInputView builds the editor, so a partial edit
 * survives recreation. In single-line mode the keyboard action triggers the OK button, so both
 * paths reach the listener the same way. The listener is resolved in onActivityCreated through
 * getListener.
 */
package com.welviro.oetouch.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;
import com.welviro.sdk.util.UIUtils;

public class TextInputDialog extends ListenerDialogFragment implements DialogInterface.OnShowListener, TextView.OnEditorActionListener {

    public interface TextInputListener {
        void onTextEntered(TextInputDialog dialog, String tag, String input);
    }

    public enum InputMode {
        SINGLE_LINE, MULTI_LINE
    }

    private int titleRes;
    private InputMode mode;
    private String initialText;
    private EditText inputView;
    private String tag;
    /**
     * Created lazily by getExtraData, saved only when non-null, and replaced by the restored
     * bundle after recreation.
     */
    private Bundle extraData;
    private TextInputListener listener;

    /**
     * Retrieves any additional data associated with this text input. If none is found, an empty {@link Bundle} is created and returned.
     */
    public Bundle getExtraData() {
        // Created on demand so that callers can attach values at any time. The same bundle is then
        // saved with the dialog and reachable from the listener through the dialog argument.
        if (extraData == null) {
            extraData = new Bundle();
        }
        return extraData;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listener = getListener(TextInputListener.class);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        restoreState(savedInstanceState);

        // pair.first is the view placed in the dialog and pair.second the editor. In single-line
        // mode they are the same EditText.
        final Pair<View,EditText> pair = createInputView(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(titleRes)
                .setView(pair.first)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Focus is cleared before the listener runs so the keyboard state is
                        // settled when the dialog closes.
                        UIUtils.clearFocus(pair.second, getContext());
                        if (listener != null) {
                            // The dialog itself is passed so that the listener can read
                            // getExtraData alongside the text.
                            listener.onTextEntered(TextInputDialog.this, tag, pair.second.getText().toString());
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UIUtils.clearFocus(pair.second, getContext());
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(this);
        // Kept for onShow, which focuses it, and onSaveInstanceState, which reads its current
        // text.
        inputView = pair.second;

        return alertDialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // if text is input in a single-line view the "accept" action must dismiss the dialog
        AlertDialog alert = (AlertDialog) getDialog();
        // performClick runs the OK handler, so the listener receives the text and AlertDialog
        // dismisses, exactly as for a tap. Every action id takes this path.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("textinput_title", titleRes);
        // The enum is stored by name and turned back by valueOf in restoreState.
        outState.putString("textinput_mode", mode.toString());
        // The current text is saved, not initialText, so after recreation the user's edit becomes
        // the initial text.
        outState.putString("textinput_text", inputView.getText().toString());
        outState.putString("textinput_tag", tag);
        if (extraData != null) {
            outState.putBundle("textinput_extra", extraData);
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        UIUtils.requestFocus(inputView, getContext());
    }

    /**
     * Creates a new instance of this dialog and shows it on screen.
     *
     * @param titleRes the string resource with the dialog title
     * @param mode the type of text input to be created
     * @param initText any text that will be initially shown
     * @param tag a tag that will sent to the listener callback
     * @param listener the object that will be notified when the user accepts the input
     */
    public static TextInputDialog showTextInput(FragmentManager fm, int titleRes, InputMode mode, String initText,
                                                String tag, TextInputListener listener) {

        TextInputDialog dialog = new TextInputDialog();
        dialog.titleRes = titleRes;
        dialog.mode = mode;
        dialog.initialText = initText;
        dialog.tag = tag;
        dialog.setListener(listener);
        dialog.show(fm, tag);
        return dialog;
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            titleRes = savedInstanceState.getInt("textinput_title");
            mode = InputMode.valueOf(savedInstanceState.getString("textinput_mode"));
            initialText = savedInstanceState.getString("textinput_text");
            tag = savedInstanceState.getString("textinput_tag");
            extraData = savedInstanceState.getBundle("textinput_extra");
        }
    }

    @SuppressLint("InflateParams")
    private Pair<View,EditText> createInputView(Activity activity) {
        EditText textInput;
        View view;
        // Single-line mode uses a bare EditText as the whole dialog view and listens for its
        // editor action. Multi-line mode inflates a layout whose android.R.id.text1 is the editor
        // and attaches no action listener, so only OK submits.
        if (mode == InputMode.SINGLE_LINE) {
            textInput = new EditText(activity);
            textInput.setSingleLine(true);
            textInput.setOnEditorActionListener(this);
            view = textInput;
        }
        else {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.view_textpad_dialog, null);
            textInput = view.findViewById(android.R.id.text1);
        }

        // A null initial text leaves the editor as it was created.
        if (initialText != null) {
            textInput.setText(initialText);
        }
        InputUtils.configureInputs(activity, textInput);

        return Pair.create(view, textInput);
    }
}
