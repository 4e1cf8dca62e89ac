/*
 * Wraps a support ActionMode that an adapter opens while rows are selected. show() is called on
 * each selection change: it asks the callback for Updates, then starts or refreshes the mode, and
 * a tap on a menu item goes to the callback with the selected positions. Finishing the mode,
 * whether by dismiss(), a handled tap or the system, always runs onDestroyActionMode, which clears
 * the adapter's selection and reports the dismissal.
 */
package com.welviro.oetouch.ui.views.recyclers;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.MenuRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;

import com.welviro.oetouch.R;

import java.util.List;

/**
 * The action mode a BaseAdapter shows while rows are selected. Its menu acts on the selected
 * adapter positions; the callback may keep it open with no selection, retitle it and disable
 * items.
 */
public class MultiSelectMenu implements ActionMode.Callback {

    public interface Callback {
        void onMultiSelectMenuDismissed();

        void onMultiSelectMenuUpdate(Updates updates, List<Integer> itemsPositions);

        boolean onMutliSelectMenuItemSelected(@IdRes int menuItemId, List<Integer> itemsPositions);
    }

    /**
     * Changes the callback asks for on an update. By default the menu closes when nothing is
     * selected and its title is the selected count.
     */
    public static class Updates {
        private boolean dismissMenu;
        /**
         * 0 means no custom title, so show() uses the selected-count text.
         */
        private int menuTitle;
        /**
         * Only ids put here are touched; menu items never named keep their current enabled state.
         */
        private final SparseBooleanArray enabledItems = new SparseBooleanArray();

        public void setDismissMenu(boolean dismissMenu) {
            this.dismissMenu = dismissMenu;
        }

        public void setMenuTitle(@StringRes int menuTitle) {
            this.menuTitle = menuTitle;
        }

        public void setMenuItemEnabled(@IdRes int itemId, boolean enabled) {
            enabledItems.put(itemId, enabled);
        }
    }

    private final BaseAdapter<?> adapter;
    private final int menuRes;
    private final Callback callback;
    private ActionMode actionMode;

    MultiSelectMenu(BaseAdapter<?> adapter, @MenuRes int menuRes, Callback callback) {
        this.adapter = adapter;
        this.menuRes = menuRes;
        this.callback = callback;
    }

    public boolean isShowing() {
        return actionMode != null;
    }

    /**
     * Opens the menu, or refreshes it after the selection changed.
     */
    public void show() {
        List<Integer> selected = adapter.getSelectedPositions();
        Updates updates = new Updates();
        // Set before the callback runs, so the callback sees the default and may override it, for
        // example to keep the menu up with nothing selected.
        updates.dismissMenu = selected.isEmpty();
        callback.onMultiSelectMenuUpdate(updates, selected);
        if (updates.dismissMenu) {
            dismiss();
            return;
        }
        Context context = adapter.context;
        // The mode is started once and reused on later calls; a context that is not an
        // AppCompatActivity can't host it, so nothing is shown.
        if (actionMode == null && context instanceof AppCompatActivity) {
            actionMode = ((AppCompatActivity) context).startSupportActionMode(this);
        }
        if (actionMode == null) {
            return;
        }
        actionMode.setTitle(updates.menuTitle != 0 ? context.getString(updates.menuTitle)
                : context.getString(R.string.selected_ct, selected.size()));
        Menu menu = actionMode.getMenu();
        // Ids missing from the inflated menu are skipped.
        for (int i = 0; i < updates.enabledItems.size(); i++) {
            MenuItem item = menu.findItem(updates.enabledItems.keyAt(i));
            if (item != null) {
                item.setEnabled(updates.enabledItems.valueAt(i));
            }
        }
    }

    public void dismiss() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(menuRes, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the menu wasn't changed here; enabling is done directly in
        // show().
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (callback.onMutliSelectMenuItemSelected(item.getItemId(), adapter.getSelectedPositions())) {
            mode.finish();
        }
        // The tap always counts as handled; only a true from the callback finishes the mode.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared first so isShowing() is already false while the selection is cleared and the
        // callback runs.
        actionMode = null;
        adapter.clearSelection();
        callback.onMultiSelectMenuDismissed();
    }
}
