/*
 * Prompts for a follow-up date and notes, then reports either onSchedule with both values or
 * onDontSchedule to a FollowupListener. The date button opens a DatePickerFragment with this
 * dialog as its listener, and onDatePicked writes the chosen day back into date and onto the
 * button. A TextWatcher copies each edit of the notes box into notes, so the saved state and the
 * scheduled result follow the current text. Both fields are saved as epoch millis and a string,
 * and are restored at the start of onCreateDialog.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.views.RuledEditText;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.Calendar;
import java.util.Date;

public class FollowupDialog extends ListenerDialogFragment implements View.OnClickListener,
        DatePickerFragment.DateSelectionListener, TextWatcher {

    /**
     * Stays null until onCreateDialog, which falls back to the current time.
     */
    private Date date;
    private String notes;

    @UIOutlet(R.id.date_btn)
    private Button dateButton;

    @UIOutlet(R.id.notes_input)
    private RuledEditText notesInput;

    private FollowupListener listener;

    public interface FollowupListener {

        void onSchedule(Date followupDate, String notes);

        void onDontSchedule();
    }

    public static void show(FragmentManager fm, Date followupDate, String notes,
                            FollowupListener listener) {
        FollowupDialog dlg = new FollowupDialog();
        dlg.date = followupDate;
        dlg.notes = notes;
        dlg.setListener(listener);
        dlg.show(fm, "followup_dt_dialog");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.listener = getListener(FollowupListener.class);
    }

    @Override
    public void onClick(View view) {
        // This dialog is passed as the DateSelectionListener, so the picked day comes back through
        // onDatePicked.
        DatePickerFragment.showForDate(getFragmentManager(), this.date,
                "date_dialog", this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        restoreState(savedInstanceState);

        Activity ctx = getActivity();
        View contents =
                ctx.getLayoutInflater().inflate(R.layout.view_followup_dialog,
                        null);
        // Fills the @UIOutlet fields from the inflated view; dateButton and notesInput are null
        // before this runs.
        UIUtils.connectUIOutlets(contents, this);

        if (this.date == null) {
            this.date = new Date();
        }

        this.dateButton.setText(DateFormatter.format(this.date));
        this.dateButton.setOnClickListener(this);

        // The text is set before the watcher is attached, so loading the saved notes does not pass
        // through afterTextChanged.
        this.notesInput.setText(this.notes);
        this.notesInput.addTextChangedListener(this);

        InputUtils.configureInputs(ctx, this.notesInput);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.title_followup_prompt)
                .setView(contents)
                .setPositiveButton(R.string.label_schedule,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dispatchSchedule();
                            }
                        })
                .setNegativeButton(R.string.label_dont_schedule,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dispatchDontSchedule();
                            }
                        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.date != null) {
            outState.putLong("followup_date", this.date.getTime());
        }

        if (this.notes != null) {
            outState.putString("followup_notes", this.notes);
        }
    }

    @Override
    public void onDatePicked(String tag, Calendar dateTime) {
        if (dateTime != null) {
            // The picker's Calendar carries the current time of day, so the stored date keeps that
            // time along with the picked day.
            this.date = dateTime.getTime();
            this.dateButton.setText(DateFormatter.format(this.date));
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // 0 means "not saved", because onSaveInstanceState skips the key when date is null;
            // the date then stays null and becomes now in onCreateDialog.
            long dttm = savedInstanceState.getLong("followup_date", 0);
            if (dttm > 0) {
                this.date = new Date(dttm);
            }
            this.notes = savedInstanceState.getString("followup_notes");
        }
    }

    private void dispatchSchedule() {
        if (this.listener != null) {
            // Sends the fields as last updated by onDatePicked and afterTextChanged; notes can
            // still be null if it was never set or edited.
            this.listener.onSchedule(date, notes);
        }
    }

    private void dispatchDontSchedule() {
        if (this.listener != null) {
            this.listener.onDontSchedule();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the final text is needed, so the other two watcher callbacks are left empty.
        this.notes = s.toString();
    }
}
