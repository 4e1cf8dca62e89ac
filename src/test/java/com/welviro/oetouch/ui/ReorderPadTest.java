/*
 * Exercises the ReorderPad list of the ship-to's past purchases. It checks the row text format,
 * sorting from the menu, and setting a row's quantity through its picker dialog. It then checks
 * that the quantity is kept across an activity recreate and that the row can be added to the cart.
 * Each step reads the rows left by the step before, so the steps must run in order.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.ui.navigation.PageId;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The ReorderPad: the ship-to's past purchases, sorted, with quantities to reorder. */
public class ReorderPadTest extends PadsHarness {

    /**
     * Returns all the visible text of a row; it serves both the pattern check and the
     * before-and-after comparison around the recreate.
     */
    private String rowText(int position) {
        return screenText(row(position));
    }

    @Test
    public void reordersPastPurchases() throws Exception {
        startAsSalesperson();
        open(PageId.ReorderPad, ReorderPadFragment.class);
        int count = list().getCount();
        assertTrue(count > 1);
        // Each row carries a last-sale line with a count, a unit word and a date of two, two and
        // four digits.
        assertTrue(rowText(0), rowText(0).matches("(?s).*Last sale: \\d+ \\w+ on \\d\\d/\\d\\d/\\d{4}.*"));

        clickMenu(R.id.menu_sort);
        // After option 2 of the sort list is chosen, the first row's text compares greater than
        // the second's.
        tap(dialog().getListView(), 2);
        String first = rowText(0), second = rowText(1);
        assertTrue(first + second, first.compareTo(second) > 0);

        row(1).findViewById(R.id.qty_picker).performClick();
        settle();
        AlertDialog picker = dialog();
        ((EditText) picker.findViewById(R.id.qty_input)).setText("2");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        String picked = ((TextView) row(1).findViewById(R.id.qty_picker)).getText().toString();
        // Only the leading quantity is checked, since the unit that follows comes from the row.
        assertTrue(picked, picked.startsWith("2 "));
        // The row text is read again after the quantity change, so the check after the recreate
        // includes the new quantity.
        second = rowText(1);

        // the quantities outlive a rotation
        main.recreate();
        settle();
        assertEquals(picked, ((TextView) row(1).findViewById(R.id.qty_picker)).getText().toString());
        assertEquals(second, rowText(1));

        clickMenu(R.id.menu_add_to_cart);
        List<CartManager.CartRow> cart = CartManager.loadCartRows(app.getContentResolver());
        assertEquals(1, cart.size());
        // Only the row given a quantity goes to the cart, and it keeps that quantity of 2.
        assertEquals(2, cart.get(0).quantity);
        assertEquals("1 item added to the cart", ShadowToast.getTextOfLatestToast());
    }
}
