/*
 * Binds two optional values into a row with inside and outside title/value pairs and hides each
 * pair whose value is empty. fromView caches the holder in the view's tag so recycled views reuse
 * it.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;

/**
 * Holds an inside and an outside title/value pair; the separator shows only
 * when both values are present.
 */
public class SplitFieldHolder extends BaseRowHolder {

    @UIOutlet(R.id.inside_title)
    public TextView insideTitleView;

    @UIOutlet(R.id.inside_value)
    public TextView insideValueView;

    @UIOutlet(R.id.outside_title)
    public TextView outsideTitleView;

    @UIOutlet(R.id.outside_value)
    public TextView outsideValueView;

    @UIOutlet(R.id.separator)
    public View separatorView;

    public SplitFieldHolder(View view) {
        super(view);
    }

    public static SplitFieldHolder fromView(View view) {
        SplitFieldHolder holder;
        // The tag must be null or a SplitFieldHolder; any other tag object makes this cast throw
        // ClassCastException.
        holder = (SplitFieldHolder) view.getTag();

        if (null == holder) {
            holder = new SplitFieldHolder(view);
            view.setTag(holder);
        }

        return holder;
    }

    /**
     * Null and empty values both count as missing. Titles are only shown or hidden here, never
     * given text, so their text comes from the layout or the caller.
     */
    public void bind(String insideValue, String outsideValue) {

        boolean showLeft = !StringUtils.isNullOrEmpty(insideValue);
        boolean showRight = !StringUtils.isNullOrEmpty(outsideValue);

        if (showLeft) {
            insideTitleView.setVisibility(View.VISIBLE);
            insideValueView.setVisibility(View.VISIBLE);
            insideValueView.setText(insideValue);
        } else {
            insideTitleView.setVisibility(View.GONE);
            insideValueView.setVisibility(View.GONE);
            // Clearing the hidden value keeps a recycled row from carrying the old value.
            insideValueView.setText("");
        }

        if (showRight) {
            outsideTitleView.setVisibility(View.VISIBLE);
            outsideValueView.setVisibility(View.VISIBLE);
            outsideValueView.setText(outsideValue);
        } else {
            outsideTitleView.setVisibility(View.GONE);
            outsideValueView.setVisibility(View.GONE);
            outsideValueView.setText("");
        }

        // e.g. inside "A" with outside "" shows only the inside pair and hides the separator.
        if (showLeft && showRight) {
            separatorView.setVisibility(View.VISIBLE);
        } else {
            separatorView.setVisibility(View.GONE);
        }
    }
}
