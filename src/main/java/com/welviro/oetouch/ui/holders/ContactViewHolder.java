/*
 * Holds a contact row's views, keeping the phone and e-mail rows as whole views next to their text
 * and button, and caches itself in the row's tag through fromView.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.sdk.util.UIOutlet;

/**
 * Contact row: a name, and a phone row and an e-mail row, each with its button.
 */
public class ContactViewHolder extends BaseRowHolder {

    @UIOutlet(R.id.name_view)
    public TextView nameView;

    @UIOutlet(R.id.phone_row)
    public View phoneRow;

    @UIOutlet(R.id.phone_view)
    public TextView phoneView;

    @UIOutlet(R.id.phone_button)
    public View phoneButton;

    @UIOutlet(R.id.email_row)
    public View emailRow;

    @UIOutlet(R.id.email_view)
    public TextView emailView;

    @UIOutlet(R.id.email_button)
    public View emailButton;

    public ContactViewHolder(View view) {
        super(view);
    }

    /**
     * Caches the holder in the view's tag on first use.
     */
    public static ContactViewHolder fromView(View view) {
        // The tag must be empty or already hold this holder type, otherwise the cast throws.
        ContactViewHolder holder = (ContactViewHolder) view.getTag();
        if (holder == null) {
            holder = new ContactViewHolder(view);
            view.setTag(holder);
        }
        return holder;
    }
}
