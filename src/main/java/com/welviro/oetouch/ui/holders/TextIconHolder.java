/*
 * Wraps the platform's standard text1, text2 and icon1 views, each declared optional, and caches
 * itself in the row view's tag for reuse.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.sdk.util.UIOutlet;

public class TextIconHolder extends BaseRowHolder {

    @UIOutlet(value = android.R.id.text1, required = false)
    public TextView titleView;

    @UIOutlet(value = android.R.id.text2, required = false)
    public TextView subtitleView;

    @UIOutlet(value = android.R.id.icon1, required = false)
    public ImageView iconView;

    public TextIconHolder(View view) {
        super(view);
    }

    /**
     * Reuses the holder stored in the tag. A view whose tag holds an object of another type fails
     * the cast with ClassCastException.
     */
    public static TextIconHolder fromView(View view) {
        TextIconHolder holder;
        holder = (TextIconHolder) view.getTag();

        if (null == holder) {
            holder = new TextIconHolder(view);
            view.setTag(holder);
        }

        return holder;
    }
}
