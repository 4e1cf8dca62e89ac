package com.welviro.oetouch.ui.views.recyclers;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Static setup methods for Google RecyclerViews.
 *
 * Nota Bene:
 * These methods do not setup adapters.
 *
 */

public abstract class Recyclers {

    /**
     * Requires a layout manager already set, for example by styleAsList; getLayoutManager returns
     * null otherwise.
     */
    public static void scrollToListPosition(RecyclerView recycler, int listPosition) {
        recycler.getLayoutManager().scrollToPosition(listPosition);
    }

    /**
     * Style the given recycler as a LIST.
     * Sets a linear layout manager and list dividers.
     */
    public static void styleAsList(Context context, RecyclerView recycler) {

        recycler.setLayoutManager(new LinearLayoutManager(context));

        // Each call adds another decoration, so styling the same recycler twice draws doubled
        // dividers.
        recycler.addItemDecoration(
                new ListDividerItemDecoration(context)
        );

        // adapter provided separately.

    }

}
