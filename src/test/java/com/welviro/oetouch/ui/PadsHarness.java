/*
 * Base for the pads tests. It reads the current page's view, its search field and list, and the
 * latest dialog, and acts on them as a user would. The @Before empties the ProductCart static
 * before each test. row turns an adapter position into a child view, and the dialog helpers assert
 * that a dialog is showing before using it.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.welviro.oetouch.AppHarness;
import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.ProductCart;

import org.junit.Before;

/**
 * What the pads tests do as a user does: open a page, type a search, tap rows, menu items and
 * dialog buttons, and read the screen.
 */
public abstract class PadsHarness extends AppHarness {

    /** The QuickPad lives in a static: each test starts with it empty, as a new process does. */
    @Before
    public void emptyQuickPad() {
        // ProductCart.clear() runs before every test, so one test's pad contents never reach the
        // next.
        ProductCart.clear();
    }

    protected View pageView() {
        return currentPage().getView();
    }

    protected String pageText() {
        return screenText(pageView());
    }

    protected void typeAndSearch(String text) throws Exception {
        EditText input = pageView().findViewById(R.id.search_text_input);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    protected ListView list() {
        return pageView().findViewById(R.id.list_view);
    }

    /** The row view of an adapter position, laid out. */
    protected View row(int position) {
        ListView list = layOut(list());
        // Child index = position − first visible position: with row 4 first on screen, position 6
        // is child 2. A position off screen gives null, since getChildAt returns null out of
        // range.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected void tapRow(int position) throws Exception {
        tap(list(), position);
    }

    protected void longPressRow(int position) throws Exception {
        ListView list = list();
        // The long-click listener is called directly with the row's view and the position as the
        // id, so the list must have that listener set.
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
        settle();
    }

    /** Taps the action-mode item with this title or description (the mode of checked rows). */
    protected void clickActionMode(String title) throws Exception {
        // Searched from the window's decor view rather than the page's view, so views outside the
        // page, such as the action mode's, are reached too.
        View button = findText(main.get().getWindow().getDecorView(), title);
        assertNotNull("no action " + title, button);
        button.performClick();
        settle();
    }

    protected AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) latestDialog();
        // Fails both when no dialog was shown and when the latest one has been dismissed.
        assertTrue("no dialog showing", dialog != null && dialog.isShowing());
        return dialog;
    }

    protected void press(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        settle();
    }

    /** The input of the text-input dialog showing. */
    protected EditText dialogInput() {
        return findEditText(dialog().getWindow().getDecorView());
    }

    /** Types into a text-input dialog and presses OK. */
    protected void enterText(String text) throws Exception {
        // The dialog is taken before the text is set, so the same dialog gets the text and the
        // button press.
        AlertDialog dialog = dialog();
        dialogInput().setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first, with children in order. The first EditText found wins, and null means there is
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
