/*
 * Row holder base whose constructor binds the subclass's annotated fields, so they are set before
 * the subclass constructor body runs.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;

import com.welviro.sdk.util.UIUtils;

/**
 * Base of the list row holders: connects the subclass's UIOutlet fields to the row's views.
 */
public class BaseRowHolder {

    public BaseRowHolder(View view) {
        UIUtils.connectUIOutlets(view, this);
    }
}
