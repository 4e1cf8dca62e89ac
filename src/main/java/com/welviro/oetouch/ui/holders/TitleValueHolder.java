/*
 * Keeps a row's title and value text views; one holder is made per view and stored in its tag.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.sdk.util.UIOutlet;

/**
 * Generic 'title - value' view holder.
 */
public class TitleValueHolder extends BaseRowHolder {

    @UIOutlet(R.id.title_view)
    public TextView titleView;

    @UIOutlet(R.id.current_value)
    public TextView valueView;

    public TitleValueHolder(View view) {
        super(view);
    }

    /**
     * A view with no tag gets a new holder stored on it, and later calls return that same holder.
     */
    public static TitleValueHolder fromView(View view) {
        TitleValueHolder holder;
        holder = (TitleValueHolder) view.getTag();

        if (null == holder) {
            holder = new TitleValueHolder(view);
            view.setTag(holder);
        }

        return holder;
    }
}
