/*
 * Exercises the Groups list and a group's detail page through PadsHarness helpers that read the
 * current page's list, rows, dialogs and text. Rows are found by their text with rowOf, because
 * positions shift as groups are created, renamed, sorted and filtered. The list adapters hold one
 * row more than the items shown, so item counts subtract one. Changes are confirmed through
 * toasts, the page text and the cart rows in the content resolver. Each test depends on the
 * fixture groups it opens by name.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.ui.navigation.PageId;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Product groups: the list and its changes, a group's items, and copying a view-only group. */
public class ProductGroupsTest extends PadsHarness {

    /**
     * Rows that come back null are skipped, and -1 means no row's text matched. The first match
     * wins, so the text should pick out one row.
     */
    private int rowOf(String text) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (row(i) != null && screenText(row(i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private String countLabel() {
        return ((TextView) pageView().findViewById(R.id.search_count_label)).getText().toString();
    }

    @Test
    public void listsCreatesRenamesAndDeletesGroups() throws Exception {
        startAsSalesperson();
        open(PageId.Groups, ProductGroupListFragment.class);
        // Three groups show at first, and the toggle menu widens the list to four.
        assertEquals("3 groups", countLabel());
        clickMenu(R.id.menu_toggle);
        assertEquals("4 groups", countLabel());

        ((EditText) pageView().findViewById(R.id.search_text_input)).setText("shop");
        settle();
        // Only one group matches shop; the extra row is left out of the count.
        assertEquals(1, list().getAdapter().getCount() - 1);
        ((EditText) pageView().findViewById(R.id.search_text_input)).setText("");

        // a reserved character is refused with a message, then the name can be corrected
        pageView().findViewById(R.id.add_grp_btn).performClick();
        settle();
        // enterText fills the open name prompt and confirms it. The reserved _ draws a refusal
        // dialog naming both characters.
        enterText("Job_1");
        AlertDialog refusal = dialog();
        assertTrue(dialogText(refusal), dialogText(refusal).contains("_ or ~"));
        press(refusal, DialogInterface.BUTTON_POSITIVE);
        // After OK the prompt comes back holding the refused name so it can be corrected.
        assertEquals("Job_1", dialogInput().getText().toString());
        enterText("Job 1");
        assertEquals("Group created", ShadowToast.getTextOfLatestToast());
        settle();
        int job = rowOf("Job 1");
        // The page text is the message, so a missing row prints what the list did show.
        assertTrue(pageText(), job >= 0);

        // Rename acts on one group: two checked rows hide it, one shows it again
        longPressRow(job);
        tapRow(rowOf("Shop restock"));
        // findText searches the whole window and returns null when no view shows the text, so a
        // null here means the action mode has no Rename item.
        assertNull(findText(main.get().getWindow().getDecorView(), "Rename Group"));
        tapRow(rowOf("Shop restock"));
        clickActionMode("Rename Group");
        enterText("Job 2");
        assertEquals("Group renamed", ShadowToast.getTextOfLatestToast());
        settle();
        job = rowOf("Job 2");
        assertTrue(pageText(), job >= 0);

        longPressRow(job);
        clickActionMode("Delete");
        assertEquals("Groups deleted", ShadowToast.getTextOfLatestToast());
        settle();
        // -1 from rowOf shows the renamed group is gone from the list.
        assertEquals(-1, rowOf("Job 2"));
    }

    /**
     * qty_picker is a TextView showing the row's current quantity; tapping it opens the quantity
     * dialog.
     */
    private String qtyOf(int position) {
        return ((TextView) row(position).findViewById(R.id.qty_picker)).getText().toString();
    }

    /**
     * Types the quantity into the dialog's qty_input and confirms with the positive button.
     */
    private void pickQty(int position, String qty) throws Exception {
        row(position).findViewById(R.id.qty_picker).performClick();
        settle();
        AlertDialog picker = dialog();
        ((EditText) picker.findViewById(R.id.qty_input)).setText(qty);
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    private int cartLines() {
        return CartManager.loadCartRows(app.getContentResolver()).size();
    }

    @Test
    public void groupItemsAreSortedFilteredEditedAndSentToTheCart() throws Exception {
        startAsSalesperson();
        open(PageId.Groups, ProductGroupListFragment.class);
        tapRow(rowOf("Shop restock"));
        assertTrue(currentPage() instanceof ProductGroupDetailFragment);
        assertTrue(pageText(), pageText().startsWith("Shop restock"));
        // Four items in the group, plus the adapter's extra row.
        assertEquals(4, list().getAdapter().getCount() - 1);

        clickMenu(R.id.menu_sort);
        // Picks row 2 of the sort dialog. The check only looks at which item comes first.
        tap(dialog().getListView(), 2);
        assertTrue(screenText(row(0)), screenText(row(0)).startsWith("Soldering Flux"));
        ((EditText) pageView().findViewById(R.id.search_text_input)).setText("copper");
        settle();
        // The filter copper narrows the list to two items, with the copper pipe first under the
        // chosen sort.
        assertEquals(2, list().getAdapter().getCount() - 1);
        assertTrue(screenText(row(0)), screenText(row(0)).contains("Copper Pipe"));

        // an edited quantity is saved before the checked rows go to the cart
        pickQty(0, "12");
        assertEquals("12", qtyOf(0));
        // The long press checks row 1 only, so one line goes to the cart.
        longPressRow(1);
        clickActionMode("Add to Cart");
        assertEquals(1, cartLines());
        assertEquals("1 item added to the cart", ShadowToast.getTextOfLatestToast());

        // the button sends every row shown
        pageView().findViewById(R.id.add_to_cart_button).performClick();
        settle();
        // The button sends both filtered rows. Only the toast is checked here, not the number of
        // cart lines.
        assertEquals("2 items added to the cart", ShadowToast.getTextOfLatestToast());

        longPressRow(1);
        clickActionMode("Delete");
        assertEquals("Items deleted from the group", ShadowToast.getTextOfLatestToast());
        // Deleting row 1 leaves one shown item under the copper filter.
        assertEquals(1, list().getAdapter().getCount() - 1);

        // leaving the page saves a pending edit
        pickQty(0, "15");
        // back leaves the detail page right after the quantity 15 was confirmed.
        back();
        assertTrue(currentPage() instanceof ProductGroupListFragment);
        // Four products less the one deleted leaves three.
        assertTrue(pageText(), pageText().contains("Shop restock\n3 products"));
        tapRow(rowOf("Shop restock"));
        ((EditText) pageView().findViewById(R.id.search_text_input)).setText("copper");
        settle();
        // Filtering again puts the same copper item at row 0, and it shows 15 as read back from
        // the group.
        assertEquals("15", qtyOf(0));
    }

    @Test
    public void viewOnlyGroupIsCopiedUnderANewName() throws Exception {
        // Signs in as a user who sees a view-only group, whose quantity pickers are disabled.
        startAs("mlopez", "inside77", "C2001");
        open(PageId.Groups, ProductGroupListFragment.class);
        tapRow(rowOf("Featured: valve sale"));
        assertFalse(row(0).findViewById(R.id.qty_picker).isEnabled());

        clickMenu(R.id.menu_copy);
        enterText("maintenance BASICS");
        // A name already in use is refused with a dialog saying so.
        assertTrue(dialogText(dialog()), dialogText(dialog()).contains("already exists"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        clickMenu(R.id.menu_copy);
        enterText("Valve sale copy");
        // The copy becomes the shown group: it is editable and holds the same three items.
        assertEquals("Group copied", ShadowToast.getTextOfLatestToast());
        assertTrue(pageText(), pageText().startsWith("Valve sale copy"));
        assertTrue(row(0).findViewById(R.id.qty_picker).isEnabled());
        assertEquals(3, list().getAdapter().getCount() - 1);
    }
}
