/*
 * Inflates the tab indicator layout, whose root has to be a TextView because it is cast to one,
 * and sets the tab title from a string resource.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.R;

/**
 * Builds the indicator view of a TabHost tab: its title on the app's tab background.
 */
public abstract class TabViewFactory {

    public static View newTabView(Context context, @StringRes int titleRes) {
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.tab_indicator, null);
        view.setText(titleRes);
        return view;
    }
}
