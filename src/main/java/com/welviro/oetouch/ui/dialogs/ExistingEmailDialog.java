/*
 * Asks the user whether an email address should be added to or should replace existing ones, and
 * reports the answer with the address to an EmailChoiceListener. show stores the address in the
 * email field. onSaveInstanceState writes it under "email_addr", and onCreateDialog reads it back
 * before building the two-button dialog. Both button clicks go through dispatchChoice.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import com.welviro.oetouch.R;
import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;

public class ExistingEmailDialog extends ListenerDialogFragment {

    private String email;

    public interface EmailChoiceListener {
        void onChoiceMade(String email, boolean replace);
    }

    private EmailChoiceListener listener;

    public static void show(FragmentManager fm, String email,
                                           EmailChoiceListener listener) {
        ExistingEmailDialog dlg = new ExistingEmailDialog();
        dlg.email = email;
        dlg.setListener(listener);
        dlg.show(fm, "email_addr");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.listener = this.getListener(EmailChoiceListener.class);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // After recreation the email field starts out null, so it must be reloaded here before a
        // button can report it.
        if (savedInstanceState != null) {
            this.email = savedInstanceState.getString("email_addr");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_existing_email)
                .setMessage(R.string.msg_existing_email)
                .setPositiveButton(R.string.choice_add_to,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dispatchChoice(false);
                            }
                        }).setNegativeButton(R.string.choice_replace,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dispatchChoice(true);
                    }
                });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written even when null, in which case the restore also yields null.
        outState.putString("email_addr", this.email);
    }

    private void dispatchChoice(boolean replace) {
        // Clicks are dropped silently if onActivityCreated found no listener.
        if (this.listener != null) {
            this.listener.onChoiceMade(this.email, replace);
        }
    }
}
