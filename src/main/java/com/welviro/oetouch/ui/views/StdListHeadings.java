/*
 * Builds or reuses a section heading row for list adapters and sets its title through
 * TextIconHolder.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.holders.TextIconHolder;

/**
 * The section headings shared by the grouped lists.
 */
public abstract class StdListHeadings {

    /**
     * Returns convertView, or a new heading row, showing the text.
     */
    public static View cardHeading(Context context, View convertView, String text) {
        View view = convertView;
        if (view == null) {
            // Inflated without a parent, so the layout params of the XML root are not applied; the
            // list supplies its own.
            view = LayoutInflater.from(context).inflate(R.layout.list_item_section_header, null);
        }
        TextIconHolder.fromView(view).titleView.setText(text);
        return view;
    }
}
