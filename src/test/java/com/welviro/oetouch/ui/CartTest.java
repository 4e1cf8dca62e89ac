package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.util.DateFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The cart jobs, from the drawer's Cart. */
public class CartTest extends CartFixture {

    @Test
    public void viewCart() throws Exception {
        startAsSalesperson();
        addToCart("10021", 1);
        addToCart("10001", 2);
        List<CartRow> rows = cartRows();
        // The kit 10021 is stored as one top row carrying two child rows, its required products;
        // the pipe is the second top row.
        assertEquals(2, rows.get(0).children.size());

        CartFragment cart = openCart();
        RecyclerView list = cartList(cart);
        String text = screenText(cart.getView());
        assertTrue(text, text.contains("40 Gal Gas Water Heater") && text.contains("1/2 in Copper Pipe")
                && text.contains("Show required products"));
        // Required products start folded away, so the connector's name is not yet on screen
        // although it is in the cart.
        assertFalse(text.contains("Water Heater Flex Connector"));
        // the total counts every line, children too, each rounded to cents
        double total = 0;
        // COGS is summed alongside the total for the totals dialog checked at the end.
        double cogs = 0;
        // allRows includes the child rows, unlike cartRows, so the required products' prices count
        // towards both sums.
        for (CartRow row : allRows()) {
            // Each line is rounded to cents before adding, so the sum matches the page's total;
            // for example, 2 × 1 × 18.95 gives 3789.99… cents, which rounds to 3790 and adds
            // 37.90.
            total += Math.round(row.quantity * row.uomQty * row.unitPrice * 100) / 100.0;
            cogs += Math.round(row.quantity * row.uomQty * row.unitCogsCost * 100) / 100.0;
        }
        assertTrue(text, text.contains("Total: " + DateFormatter.formatCurrency(total)));

        // the footer expands the required products
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The list is read again so the freshly bound rows after the click are the ones collected.
        text = screenText(cartList(cart));
        assertTrue(text, text.contains("Water Heater Flex Connector") && text.contains("Hide required products"));

        // another order view shows COGS and GP; the totals button shows the cost totals
        pickOrderView(cart, 1);
        text = screenText(cartList(cart));
        assertTrue(text, text.contains("COGS") && text.contains("GP%"));
        cart.getView().findViewById(R.id.cart_total_btn).performClick();
        settle();
        // The totals dialog's text is gathered from the root of one of its views, so every label
        // in the dialog is included.
        text = screenText(latestDialog().findViewById(R.id.ord_subtol_view).getRootView());
        assertTrue(text, text.contains(DateFormatter.formatCurrency(cogs)) && text.contains("Commission"));
    }

    @Test
    public void changeQuantity() throws Exception {
        startAsSalesperson();
        addToCart("10021", 1);
        addToCart("10001", 2);
        List<CartRow> rows = cartRows();
        // The child quantities and the pipe price are captured first, as the later checks compare
        // against their values before the change.
        int[] childQuantities = {rows.get(0).children.get(0).quantity, rows.get(0).children.get(1).quantity};
        double pipePrice = rows.get(1).unitPrice;

        CartFragment cart = openCart();
        // Edit mode puts the quantity buttons and inputs on each row.
        clickMenu(R.id.menu_edit);
        // the up button on the kit: its required products follow
        rowView(cart, 0, R.id.qty_up_btn).performClick();
        // Raising the kit from 1 to 2 scales each required product with it, so a child at 1
        // becomes 2; the wait is on the second child.
        await(() -> cartRows().get(0).children.get(1).quantity == 2 * childQuantities[1]);
        rows = cartRows();
        assertEquals(2, rows.get(0).quantity);
        assertEquals(2 * childQuantities[0], rows.get(0).children.get(0).quantity);
        assertEquals(2 * childQuantities[1], rows.get(0).children.get(1).quantity);
        // a quantity past the price break is repriced by the server
        enter(cart, 2, R.id.qty_input, "20");
        await(() -> cartRows().get(1).quantity == 20);
        await(() -> cartRows().get(1).unitPrice < pipePrice);
    }

    @Test
    public void overridePrices() throws Exception {
        startAsSalesperson();
        addToCart("10001", 1);
        CartFragment cart = openCart();
        clickMenu(R.id.menu_edit);

        // by unit price, in the COGS view
        pickOrderView(cart, 1);
        // In order view 1, input1 is the row's unit price.
        enter(cart, 0, R.id.input1, "25");
        await(() -> cartRows().get(0).hasPriceOverride);
        // This snapshot's cogsCost is used below for the GP check, since cost does not follow the
        // price.
        CartRow row = cartRows().get(0);
        assertEquals(25.0, row.price, 0.001);
        assertTrue(screenText(cartList(cart)).contains("25.00"));

        // a price under cost is refused and leaves the row
        enter(cart, 0, R.id.input1, "1");
        // The refusal comes as a message dialog, and the stored price stays at 25 afterwards.
        assertTrue(message(latestDialog()).contains("under cost"));
        latestDialog().dismiss();
        assertEquals(25.0, cartRows().get(0).price, 0.001);

        // GP% against COGS, then against commission cost
        enter(cart, 0, R.id.input3, "40");
        // A GP of 40% against COGS sets price = cost / (1 − 0.40); a cost of 12.00 would give
        // 20.00.
        await(() -> cartRows().get(0).cogsGp == 40.0);
        assertEquals(Math.round(row.cogsCost / 0.6 * 100) / 100.0, cartRows().get(0).price, 0.001);
        // Order view 2 measures GP against commission cost instead of COGS.
        pickOrderView(cart, 2);
        enter(cart, 0, R.id.input3, "30");
        await(() -> cartRows().get(0).commGp == 30.0);

        // basis and formula
        pickOrderView(cart, 3);
        // In order view 3, button1 picks the pricing basis; list item 0 is List, and the button
        // then shows it.
        rowView(cart, 0, R.id.button1).performClick();
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> "List".equals(((TextView) rowView(cart, 0, R.id.button1)).getText().toString()));
        enter(cart, 0, R.id.input2, "-10%");
        await(() -> "-10%".equals(cartRows().get(0).currentFormula));
        // The formula works from the list price: 24.80 × 0.9 = 22.32.
        assertEquals(Math.round(24.8 * 0.9 * 100) / 100.0, cartRows().get(0).price, 0.001);

        // clearing the price brings the server's price back
        enter(cart, 0, R.id.input3, "");
        await(() -> !cartRows().get(0).hasPriceOverride);
        await(() -> cartRows().get(0).price == 18.95);
    }

    @Test
    public void editComments() throws Exception {
        startAsSalesperson();
        addToCart("10001", 1);
        // The custom comment item is stored after the pipe; the pipe has no children, so the
        // comment sits at adapter position 1.
        run(CartManager.addCustomItem("Call on arrival"));
        CartFragment cart = openCart();

        // the order comment row opens the order comment
        cartList(cart).findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        CommentEditFragment page = currentPage();
        assertTrue(screenText(page.getView()).contains("Order Comment"));
        ((EditText) page.getView().findViewById(R.id.cmt_input)).setText("Gate code 4411");
        clickMenu(R.id.menu_done);
        assertTrue(currentPage() instanceof CartFragment);
        // The order comment is stored both as the row's comment and as its description.
        assertEquals("Gate code 4411", cartRows().get(1).comment);
        assertEquals("Gate code 4411", cartRows().get(1).productDesc);

        // a product's note button opens its item comment
        cart = currentPage();
        // Returning from the comment page ends edit mode, so it is entered again to reach the note
        // button.
        clickMenu(R.id.menu_edit);
        rowView(cart, 0, R.id.note_button).performClick();
        settle();
        page = currentPage();
        assertTrue(screenText(page.getView()).contains("1/2 in Copper Pipe"));
        ((EditText) page.getView().findViewById(R.id.cmt_input)).setText("Cut to 5 ft");
        clickMenu(R.id.menu_done);
        assertEquals("Cut to 5 ft", cartRows().get(0).comment);
        // An item comment goes to its own row and leaves the order comment untouched.
        assertEquals("Gate code 4411", cartRows().get(1).comment);
    }

    @Test
    public void deleteSelectedRowsAndClearCart() throws Exception {
        startAsSalesperson();
        addToCart("10021", 1);
        addToCart("10001", 1);
        addToCart("10004", 3);
        CartFragment cart = openCart();
        clickMenu(R.id.menu_edit);
        // the kit (with its required products) and the tee
        rowView(cart, 0, R.id.checked_indicator).performClick();
        rowView(cart, 3, R.id.checked_indicator).performClick();
        // Delete lives in the edit mode's action bar, so it is found through the window's view
        // tree rather than through clickMenu.
        main.get().getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        await(() -> allRows().size() == 1);
        assertEquals("10001", cartRows().get(0).productId);
        await(() -> !screenText(cart.getView()).contains("40 Gal Gas Water Heater"));

        // clearing asks first
        clickMenu(R.id.menu_clear_cart);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // Cancelling the confirmation leaves the cart as it was.
        assertEquals(1, cartRows().size());
        clickMenu(R.id.menu_clear_cart);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> cartRows().isEmpty());
        await(() -> screenText(cart.getView()).contains("Your cart is empty"));
    }

    @Test
    public void leavingEditModeOnAnEmptyCartOffersNoCheckout() throws Exception {
        startAsSalesperson();
        CartFragment cart = openCart();
        clickMenu(R.id.menu_edit);
        // Closing the action mode leaves edit mode on a cart with no rows.
        main.get().getWindow().getDecorView().findViewById(R.id.action_mode_close_button).performClick();
        settle();
        assertFalse(cart.getView().findViewById(R.id.checkout_btn).isShown());
    }

    @Test
    public void opensAfterTheUserFailedToLoad() throws Exception {
        // the remembered customer is unknown, so the user's fetch fails and says so
        seedLogin("jsmith", "counter42", "C9999", 1);
        // The activity is built directly because startAs would first wait for the session to come
        // up.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // nextMessage(null) accepts any message dialog; confirming the error must still leave the
        // drawer usable.
        nextMessage(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CartFragment cart = openCart();
        assertTrue(screenText(cart.getView()).contains("Your cart is empty"));
    }

    @Test
    public void saveCartToGroup() throws Exception {
        startAsSalesperson();
        addToCart("10001", 3);
        addToCart("10034", 10);
        openCart();
        clickMenu(R.id.menu_add_to_group);
        // Adding to a group starts the picker activity, which the harness launches in the host's
        // place.
        ActivityController<BasicModalActivity> picker = launchNext(main.get(), BasicModalActivity.class);
        settle();
        ListView groups = picker.get().findViewById(R.id.list_view);
        await(() -> groups.getCount() > 0);
        tapRow(groups, "Shop restock");
        // The chosen group is read from the picker's result before returnToMain destroys the
        // picker.
        ProductGroup group = shadowOf(picker.get()).getResultIntent().getParcelableExtra("selected_group");
        returnToMain(picker);
        await(() -> "Cart added to the group".equals(ShadowToast.getTextOfLatestToast()));

        // groupItems asks the server, not the app, and lists each item as id, "x", quantity, such
        // as "10001x3 ".
        String items = groupItems(group.getId());
        assertTrue(items, items.contains("10001x3") && items.contains("10034x10"));
    }
}
