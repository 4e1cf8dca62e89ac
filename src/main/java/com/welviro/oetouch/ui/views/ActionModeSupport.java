/*
 * Drives a contextual action mode from the checked rows of a CheckableActionListView and forwards
 * its events to a listener. setListView stores the list and calls update; update starts the mode
 * when at least one row is checked, retitles it with the count and invalidates it, or finishes it
 * when no row is checked. The mode's menu comes from the given menu resource. Preparing and
 * clicking hand the current checked indexes to the listener, and destroying the mode resets the
 * reference, clears the list's choices and reports the dismissal. The list must be set before
 * update or any mode callback runs, because each reads it without a null check.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.support.annotation.MenuRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welviro.oetouch.R;
import com.welviro.sdk.util.CollectionUtils;

import java.util.List;

public class ActionModeSupport implements ActionMode.Callback {

    protected final CheckableActionListView.OnCheckableActionListener actionListener;
    protected final Context context;
    protected final int menuResId;
    protected ActionMode actionMode;
    protected CheckableActionListView listView;

    public ActionModeSupport(Context context,
                             @MenuRes int menuRes,
                             CheckableActionListView.OnCheckableActionListener listener) {
        this.context = context;
        menuResId = menuRes;
        this.actionListener = listener;
    }

    public void clear() {
        // finish() leads to onDestroyActionMode, which nulls actionMode, so a later update can
        // start a new mode.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Checked indexes are captured before mode.finish(), so the listener receives them even if the
        // list's choices are cleared afterwards.
        List<Integer> checked = listView.getCheckedIndexes();
        mode.finish();
        return actionListener.onCheckableActionClick(item.getItemId(), checked);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(menuResId, menu);
        // Returning true lets the mode start with the inflated menu.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Nulling the reference first lets the next update start a fresh mode; clearing choices
        // brings the list's checked count back to zero.
        actionMode = null;
        listView.clearChoices();
        actionListener.onCheckableActionsDismissed();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return actionListener.onPrepareCheckableAction(menu,
                listView.getCheckedIndexes());
    }

    public void setListView(CheckableActionListView listView) {
        this.listView = listView;
        update();
    }

    /**
     * Returns null when the context is not an AppCompatActivity. update() then shows no label and tries again on
     * its next call.
     */
    protected ActionMode startActionMode() {
        ActionMode mode = null;
        if (context instanceof AppCompatActivity) {
            mode = ((AppCompatActivity) context).startSupportActionMode(this);
        }
        return mode;
    }

    /**
     * A count above zero starts a mode once, then relabels and re-prepares it on each call. Zero calls clear().
     */
    public void update() {
        int checkedCount = CollectionUtils.itemCount(listView.getCheckedIndexes());

        if (checkedCount > 0) {
            if (actionMode == null) {
                actionMode = startActionMode();
            }
            if (actionMode != null) {
                // Example: three checked rows give the selected_ct string formatted with 3.
                // invalidate makes onPrepareActionMode run again, so the listener can adjust the
                // menu for the new selection.
                String label = context.getResources().getString(R.string.selected_ct,
                        checkedCount);
                actionMode.setTitle(label);
                actionMode.invalidate();
            }
        } else {
            clear();
        }
    }
}
