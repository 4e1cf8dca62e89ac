/*
 * A DividerItemDecoration fixed to vertical lists, so callers pass only a context and get the
 * theme's divider between rows.
 */
package com.welviro.oetouch.ui.views.recyclers;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * The theme's list divider between the rows of a vertical list.
 */
public class ListDividerItemDecoration extends DividerItemDecoration {

    public ListDividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
