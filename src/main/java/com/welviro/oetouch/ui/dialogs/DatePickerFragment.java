/*
 * Shows a date picker dialog and reports the picked day, together with the caller's tag, to a
 * DateSelectionListener. Callers go through showForDate or show, which fill the date and tag
 * fields before the fragment is shown. onCreateDialog restores state and then seeds the picker
 * from date. onSaveInstanceState and restoreState carry tag and date across recreation as a string
 * and as epoch millis.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;

import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends ListenerDialogFragment
        implements DatePickerDialog.OnDateSetListener {

    private String tag;
    private Calendar date;
    private DateSelectionListener listener;

    public interface DateSelectionListener {
        void onDatePicked(String tag, Calendar date);
    }

    /**
     * A null Date becomes the current moment in toCalendar, so the picker opens on today.
     */
    public static void showForDate(FragmentManager fm, Date date, String tag,
                                                 DateSelectionListener listener) {
        DatePickerFragment.show(fm, toCalendar(date), tag, listener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener passed to show is fetched back here; onDateSet calls it only when this
        // lookup returned non-null.
        this.listener = getListener(DateSelectionListener.class);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        restoreState(savedInstanceState);
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so no offset is
        // applied.
        return new DatePickerDialog(
                getActivity(), this, date.get(Calendar.YEAR),
                date.get(Calendar.MONTH), date.get(Calendar.DATE));
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        if (this.listener != null) {
            // Starts from the current instant, so the reported Calendar keeps today's time of day;
            // only year, month and day come from the picker.
            Calendar dt = Calendar.getInstance();
            dt.set(Calendar.YEAR, year);
            dt.set(Calendar.MONTH, month);
            dt.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            this.listener.onDatePicked(this.tag, dt);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.tag != null) {
            outState.putString("date_tag", this.tag);
        }

        if (this.date != null) {
            outState.putLong("date_time", this.date.getTimeInMillis());
        }
    }

    public static void show(FragmentManager fm, Calendar date, String tag,
                                           DateSelectionListener listener) {
        DatePickerFragment f = new DatePickerFragment();
        f.date = date;
        f.tag = tag;
        f.setListener(listener);
        // The same tag names the fragment and is the value handed back in onDatePicked.
        f.show(fm, tag);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.tag = savedInstanceState.getString("date_tag");
            long dttm = savedInstanceState.getLong("date_time");
            this.date = Calendar.getInstance();
            // A missing "date_time" key reads as 0, which leaves the date at the current moment.
            if (dttm > 0) {
                this.date.setTimeInMillis(dttm);
            }
        }
    }

    private static Calendar toCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        if (date != null) {
            cal.setTime(date);
        }
        return cal;
    }
}
