/*
 * Holds the description, label and note button views of a comment or subtotal row, cached in the
 * row view's tag by fromView.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.sdk.util.UIOutlet;

/**
 * Row of an order comment or subtotal line.
 */
public class CommentHolder extends BaseRowHolder {

    @UIOutlet(R.id.desc_view)
    public TextView descView;

    @UIOutlet(R.id.label_view)
    public TextView labelView;

    @UIOutlet(R.id.note_button)
    public View noteButton;

    public CommentHolder(View view) {
        super(view);
    }

    /**
     * Caches the holder in the view's tag on first use.
     */
    public static CommentHolder fromView(View view) {
        // The cast assumes the tag holds nothing or a CommentHolder.
        CommentHolder holder = (CommentHolder) view.getTag();
        if (holder == null) {
            holder = new CommentHolder(view);
            view.setTag(holder);
        }
        return holder;
    }
}
