/*
 * Shows a static scanner reset screen: it only sets the action bar title and inflates its layout,
 * with no state or actions.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;

/**
 * Page showing the scanner reset screen.
 */
public class ScannerResetPage extends PageFragment {

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.scanner_reset);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation goes through the PageFragment inflatePage helper, as other pages do.
        return inflatePage(inflater, container, R.layout.page_scanner_reset);
    }
}
