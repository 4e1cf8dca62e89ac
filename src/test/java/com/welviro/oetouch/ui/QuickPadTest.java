/*
 * Drives the QuickPad screen through the PadsHarness helpers. A search term is typed and the
 * resulting rows are checked. Quantities are set through each row's picker dialog, and the pad is
 * moved into the cart, whose stored rows are read back through CartManager. openPicker and setQty
 * wrap the picker so a test can step through it. Each test starts its own salesperson session and
 * opens the pad fresh, but within a test the steps must run in order, since every count depends on
 * the rows left by the step before.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.ui.navigation.PageId;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The QuickPad: collect parts by search, set their quantities, and move them to the cart. */
public class QuickPadTest extends PadsHarness {

    /** Opens the picker of a row and returns its dialog. */
    private AlertDialog openPicker(int position) throws Exception {
        // The picker is a dialog opened by clicking the row's quantity view; settle runs between
        // the click and dialog() so the dialog is fetched only after the click has been handled.
        row(position).findViewById(R.id.qty_picker).performClick();
        settle();
        return dialog();
    }

    /**
     * Only writes the text field; the tests always press a picker button afterwards, since that
     * press is what moves the value onto the row.
     */
    private void setQty(AlertDialog picker, String qty) {
        ((EditText) picker.findViewById(R.id.qty_input)).setText(qty);
    }

    @Test
    public void collectsPartsAndAddsThemToTheCart() throws Exception {
        startAsSalesperson();
        open(PageId.QuickPad, QuickPadFragment.class);

        // one hit goes straight onto the pad
        typeAndSearch("CT-075");
        // A single search hit skips the pick list, so the pad holds exactly one row.
        assertEquals(1, list().getCount());
        assertEquals("1 item on the QuickPad", ShadowToast.getTextOfLatestToast());

        // several hits open the pick list; the picked one joins the pad, newest first
        typeAndSearch("ball valve");
        assertTrue(currentPage() instanceof QuickPadSearchPage);
        assertTrue(pageText(), pageText().contains("2 products found"));
        // Row 1 of the pick list is the second of the two hits; the order check below shows this
        // threaded item landed above the earlier Copper Tee.
        tapRow(1);
        assertTrue(currentPage() instanceof QuickPadFragment);
        assertEquals(2, list().getCount());
        assertTrue(pageText(), pageText().indexOf("Threaded") < pageText().indexOf("Copper Tee"));

        // zero quantities are refused
        clickMenu(R.id.menu_add_to_cart);
        // Both rows still have quantity zero, so the add is refused with a dialog, and the cart
        // read after it stays empty.
        assertTrue(dialogText(dialog()).contains("quantity of zero"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(CartManager.loadCartRows(app.getContentResolver()).isEmpty());

        // quantity and unit of each row through the picker
        AlertDialog picker = openPicker(0);
        setQty(picker, "3");
        // NEUTRAL saves 3 on row 0 and steps to row 1 with the picker still open, so the 2 and the
        // unit at spinner position 1 apply to row 1; POSITIVE then saves and closes, giving 3 ea
        // and 2 bx.
        press(picker, DialogInterface.BUTTON_NEUTRAL);
        setQty(picker, "2");
        ((Spinner) picker.findViewById(R.id.uom_picker)).setSelection(1);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertTrue(pageText(), pageText().contains("3 ea") && pageText().contains("2 bx"));

        // a third part, then deleted again through the checked rows
        typeAndSearch("PVC cement");
        assertEquals(3, list().getCount());
        // The new part is newest, so it sits at position 0; long-pressing that row checks it for
        // the action-mode Delete.
        longPressRow(0);
        clickActionMode("Delete");
        assertEquals(2, list().getCount());
        assertTrue(!pageText().contains("PVC Cement"));

        // With two rows whose quantities are set, the add succeeds, both rows reach the cart and
        // the pad is emptied.
        clickMenu(R.id.menu_add_to_cart);
        List<CartManager.CartRow> cart = CartManager.loadCartRows(app.getContentResolver());
        assertEquals(2, cart.size());
        assertEquals("2 items added to the cart", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list().getCount());

        // a scanned part is searched as typed; clear asks first
        pageView().findViewById(R.id.scan_button).performClick();
        // The scanned code is searched like typed text, and its single hit adds one row.
        scan(main.get(), "070001000049");
        assertEquals(1, list().getCount());
        clickMenu(R.id.menu_clear_quickpad);
        // NEGATIVE cancels the clear and the row survives; only POSITIVE empties the pad.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list().getCount());
        clickMenu(R.id.menu_clear_quickpad);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list().getCount());
    }

    @Test
    public void pickerStepsThroughTheRowsAndStopsAtTheEnds() throws Exception {
        startAsSalesperson();
        open(PageId.QuickPad, QuickPadFragment.class);
        // Searched in this order, the pad reads newest first: Tubing Cutter at 0, PVC Primer at 1,
        // PVC Cement at 2.
        typeAndSearch("PVC cement");
        typeAndSearch("PVC primer");
        typeAndSearch("tubing cutter");

        AlertDialog picker = openPicker(1);
        TextView desc = picker.findViewById(R.id.prod_desc_view);
        assertEquals("PVC Primer, Purple, 8 oz", desc.getText().toString());
        // NEGATIVE steps toward position 0, so from row 1 the picker now describes the Tubing
        // Cutter row.
        press(picker, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(desc.getText().toString().startsWith("Tubing Cutter"));
        setQty(picker, "4");
        // There is no row before position 0, so NEGATIVE leaves the picker open on the same row;
        // the 4 typed here still ends up on row 0, as the final checks show.
        press(picker, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(picker.isShowing());
        assertTrue(desc.getText().toString().startsWith("Tubing Cutter"));
        // Two NEUTRAL presses step from position 0 down to the last row, 2.
        press(picker, DialogInterface.BUTTON_NEUTRAL);
        press(picker, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("PVC Cement, Medium Body, 8 oz", desc.getText().toString());
        setQty(picker, "7");
        // At the last row NEUTRAL also stops: the description and the typed 7 both stay.
        press(picker, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("PVC Cement, Medium Body, 8 oz", desc.getText().toString());
        assertEquals("7", ((EditText) picker.findViewById(R.id.qty_input)).getText().toString());
        press(picker, DialogInterface.BUTTON_POSITIVE);

        // Row 1 was passed through without an entry and keeps 0; 4 and 7 were saved on the rows
        // they were typed on.
        assertEquals("4 ea", ((TextView) row(0).findViewById(R.id.qty_picker)).getText().toString());
        assertEquals("0 ea", ((TextView) row(1).findViewById(R.id.qty_picker)).getText().toString());
        assertEquals("7 ea", ((TextView) row(2).findViewById(R.id.qty_picker)).getText().toString());
    }
}
