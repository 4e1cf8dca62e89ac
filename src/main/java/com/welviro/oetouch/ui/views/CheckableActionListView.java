/*
 * Adds long-press multi-selection to a ListView and drives an action mode through
 * ActionModeSupport. configureCheckableActions must run first: it creates the support object,
 * gives it this list and installs the long-click listener. A long press switches to multiple
 * choice and checks the row, and later taps toggle rows; each change asks the support object to
 * update. clearChoices returns the list to plain taps.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.support.annotation.MenuRes;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView whose rows can be checked after a long press. While rows are checked, taps check or
 * uncheck them and an action mode shows the menu given to configureCheckableActions.
 */
public class CheckableActionListView extends ListView implements AdapterView.OnItemLongClickListener {

    public interface OnCheckableActionListener {
        boolean onCheckableActionClick(@MenuRes int id, List<Integer> checked);

        void onCheckableActionsDismissed();

        boolean onPrepareCheckableAction(Menu menu, List<Integer> checked);
    }

    /**
     * Null until configureCheckableActions runs; performItemClick checks for that, and the
     * long-click listener is only installed by that method.
     */
    private ActionModeSupport actionModeSupport;

    public CheckableActionListView(Context context) {
        super(context);
    }

    public CheckableActionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void configureCheckableActions(@MenuRes int menuRes, OnCheckableActionListener listener) {
        actionModeSupport = new ActionModeSupport(getContext(), menuRes, listener);
        actionModeSupport.setListView(this);
        setOnItemLongClickListener(this);
    }

    /**
     * Positions of the checked rows, in order.
     */
    public List<Integer> getCheckedIndexes() {
        List<Integer> checked = new ArrayList<>();
        // Null in choice mode none. The keys of a SparseBooleanArray come out ascending, and rows
        // that were unchecked stay as false entries, so they are filtered out.
        SparseBooleanArray states = getCheckedItemPositions();
        if (states != null) {
            for (int i = 0; i < states.size(); i++) {
                if (states.valueAt(i)) {
                    checked.add(states.keyAt(i));
                }
            }
        }
        return checked;
    }

    @Override
    public void clearChoices() {
        super.clearChoices();
        // Without checked rows, taps go to the item click listener again.
        setChoiceMode(CHOICE_MODE_NONE);
        requestLayout();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        setChoiceMode(CHOICE_MODE_MULTIPLE);
        setItemChecked(position, true);
        actionModeSupport.update();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // Taps toggle rows only after a long press has set multiple choice; otherwise the normal
        // item click runs.
        if (getChoiceMode() == CHOICE_MODE_MULTIPLE && actionModeSupport != null) {
            setItemChecked(position, !isItemChecked(position));
            actionModeSupport.update();
            return true;
        }
        return super.performItemClick(view, position, id);
    }
}
