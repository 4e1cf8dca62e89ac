/*
 * A plain view with list layout params of full width and a fixed 88 dp height converted to pixels,
 * meant to be added as a list footer; it draws nothing.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.welviro.sdk.util.UIUtils;

/**
 * An empty list footer as tall as a floating action button with its margins, so the last row can
 * scroll clear of the button.
 */
public class FabSpacerView extends View {

    public FabSpacerView(Context context) {
        super(context);
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                UIUtils.dpToPixels(88, context)));
    }
}
