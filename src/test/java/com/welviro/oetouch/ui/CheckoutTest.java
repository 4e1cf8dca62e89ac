/*
 * Covers checkout from the cart. Each test fills the cart with CartFixture's helpers, goes through
 * the reprice page to the review, and submits. The stored order, approval or recorded request is
 * then fetched and checked. Stored state that the app treats as left over from an earlier visit,
 * such as a stale cart price or a draft status or PO, is written straight into the content
 * provider before checkout. Several tests also change the session user's flags or the salesperson
 * settings between steps to take a different path through the same pages.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.loaders.OrderSubmittalLoader;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.managers.SettingsManager;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Approval;
import com.welviro.oetouch.model.ApprovalRequest;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.PriceOverride;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.provider.ProviderContract;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.ui.LoginActivity;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The checkout jobs, from the cart's checkout button. */
public class CheckoutTest extends CartFixture {

    private OrderRelease order(String orderId) throws Exception {
        // Fetches the order's first release, the id with ".001", under that order's releases.
        return new NovoRestCall<>(ObjectRequest.GET("/sales/orders", OrderRelease.class)
                .appendPathComponent(orderId).appendPathComponent("releases")
                .appendPathComponent(orderId + ".001")).execute(app).result;
    }

    /** Gets from the cart through the price changes to the review. */
    private CheckoutReviewPage review() throws Exception {
        // The cast to RepriceConfirmPage fails with ClassCastException if a dialog stops the
        // checkout.
        RepriceConfirmPage confirm = checkout(openCart());
        confirm.getView().findViewById(R.id.next_btn).performClick();
        settle();
        return currentPage();
    }

    @Test
    public void repriceReviewAndSubmitOrder() throws Exception {
        startAsSalesperson();
        addToCart("10001", 2);
        addToCart("10012", 10);
        CartFragment cart = openCart();
        // Ten of 10012 are ordered, but its availability comment starts with "Only 6".
        assertTrue(cartRows().get(1).availComment.startsWith("Only 6"));
        // the cart shows an older price than the server's
        ContentValues stale = new ContentValues();
        // Both the price and the unit price of the pipe row are lowered. The loader restart then
        // shows the stale values, so the reprice has a change to report.
        stale.put("price", 21.0);
        stale.put("unit_price", 21.0);
        app.getContentResolver().update(ProviderContract.CartItemsContract.contentUri, stale,
                "product_id = '10001'", null);
        cart.getLoaderManager().restartLoader(0, null, cart);
        settle();

        // the reprice changed that price
        RepriceConfirmPage confirm = checkout(cart);
        String text = screenText(confirm.getView());
        // The confirm page lists only the lines whose price changed, so the valve is absent.
        assertTrue(text, text.contains("1/2 in Copper Pipe Type L, 10 ft: $21.00 → $18.95"));
        assertFalse(text, text.contains("Ball Valve"));
        confirm.getView().findViewById(R.id.next_btn).performClick();
        settle();

        // the review: ship-to, lines with availability at the ship branch, the total
        CheckoutReviewPage review = currentPage();
        text = rowsText(review.getView().findViewById(R.id.list_view));
        assertTrue(text, text.contains("Lakeside Mechanical - Shop")
                && text.contains("Order Total: " + DateFormatter.formatCurrency(2 * 18.95 + 10 * cartRows().get(1).unitPrice))
                && text.contains("In stock at Main Street") && text.contains("Ships from"));

        // the lines' header puts the lines with less availability first
        tapRow(review.getView().findViewById(R.id.list_view), "Order Total");
        assertTrue(message(latestDialog()).contains("listed first"));
        latestDialog().dismiss();
        text = rowsText(review.getView().findViewById(R.id.list_view));
        assertTrue(text, text.indexOf("Ball Valve") < text.indexOf("Copper Pipe"));

        review.getView().findViewById(R.id.submit_btn).performClick();
        await(() -> currentPage() instanceof OrderDetailNav);
        // A submitted order empties the cart before the detail shows.
        assertTrue(cartRows().isEmpty());
        OrderDetailNav detail = currentPage();
        await(() -> screenText(detail.getView()).contains("S1"));
        // The order id is read from the detail page and used to fetch the stored release.
        String orderId = ((TextView) detail.getView().findViewById(R.id.oid_view)).getText().toString();
        OrderRelease stored = order(orderId);
        assertEquals(2, stored.getOrderLines().size());
        // jsmith's orders need a PO: his default is sent
        assertEquals("COUNTER SALE", stored.getOrder().getCustomerPo());
        assertEquals("10012", stored.getOrderLines().get(1).getProductId());
    }

    @Test
    public void editShipToAddressAndNotes() throws Exception {
        // This session is a customer login, not the salesperson, which matters for the notes tab
        // below.
        startAs("dana", "lakeside1", "C1001");
        addToCart("10001", 2);
        CheckoutReviewPage review = review();

        // the ship-to row opens the address; its required fields keep the page until filled
        tapRow(review.getView().findViewById(R.id.list_view), "Lakeside Mechanical - Shop");
        CheckoutAddressFragment address = currentPage();
        assertTrue(screenText(address.getView()).contains("1200 Lakeside Pkwy"));
        EditText city = address.getView().findViewById(R.id.city_input);
        city.setText("");
        // With the city empty, back is refused and the address page stays current behind the
        // message.
        back();
        assertEquals("Fill in the required information.", message(latestDialog()));
        assertTrue(currentPage() instanceof CheckoutAddressFragment);
        latestDialog().dismiss();
        ((EditText) address.getView().findViewById(R.id.addr_line1_input)).setText("9 Pier Rd");
        city.setText("Duluth");
        // several ship-tos: the change button picks another
        address.getView().findViewById(R.id.change_addr_btn).performClick();
        // The change button starts the customer search as a separate activity, which is only
        // checked here and not run.
        assertEquals(CustomerSearchActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        back();
        review = currentPage();
        await(() -> rowsText(currentPage().getView().findViewById(R.id.list_view)).contains("9 Pier Rd"));
        // a restricted ship-to can't be edited, and nothing is asked for
        SessionManager.getUser().setEditShipToRestricted(true);
        tapRow(review.getView().findViewById(R.id.list_view), "9 Pier Rd");
        assertFalse(currentPage().getView().findViewById(R.id.city_input).isEnabled());
        back();
        assertTrue(currentPage() instanceof CheckoutReviewPage);

        // shipping instructions; internal notes are not offered to a customer
        clickMenu(R.id.menu_ship_info);
        ShipInfoNotesFragment notes = currentPage();
        // The tab strip is hidden, so the customer sees only the instructions.
        assertEquals(View.GONE, notes.getView().findViewById(android.R.id.tabs).getVisibility());
        EditText instructions = notes.getView().findViewById(R.id.instrs_input);
        // The stored instructions load asynchronously, so the field is awaited before it is
        // edited.
        await(() -> "Deliver to the back dock".equals(instructions.getText().toString()));
        instructions.setText("Call from the gate");
        back();
        // The draft is given an empty Address first, and loadSubmittalFromDb reads the stored
        // address into it.
        OrderSubmittal draft = new OrderSubmittal();
        draft.setShippingAddress(new Address());
        OrderManager.loadSubmittalFromDb(app, draft);
        assertEquals("Call from the gate", draft.getShipInstr());
        assertEquals("Duluth", draft.getShippingAddress().getLocality());
    }

    @Test
    public void submitApprovalRequest() throws Exception {
        // This customer's orders go for approval instead of being placed.
        startAs("kevin", "bright22", "C2001");
        addToCart("10011", 2);
        review().getView().findViewById(R.id.submit_btn).performClick();
        await(() -> "The order was sent for approval.".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> currentPage() instanceof HomePage);
        assertTrue(cartRows().isEmpty());
        Approval.ApprovalList approvals = new NovoRestCall<>(ObjectRequest.GET("/approvals",
                Approval.ApprovalList.class)).execute(app).result;
        // The last approval in the list is taken as the one this submit created.
        Approval approval = approvals.getApprovals().get(approvals.getApprovals().size() - 1);
        ApprovalRequest request = new NovoRestCall<>(ObjectRequest.GET("/approvals/approvalrequest",
                ApprovalRequest.class).appendPathComponent(approval.getApprovalId())).execute(app).result;
        assertEquals("10011", request.getProducts().get(0).getProductId());
        assertEquals(2, request.getProducts().get(0).getQuantity());
    }

    @Test
    public void bidAsksForFollowup() throws Exception {
        startAs("mlopez", "inside77", "C2001");
        // Turning on the follow-up prompt and hiding pricing changes both the review and the
        // submit.
        SalespersonSettings settings = SettingsManager.loadSettings(app);
        settings.setPromptForFollowup(true);
        settings.setHidePricing(true);
        SettingsManager.saveSettings(app, settings);
        // the checkout draft an earlier visit left makes this order a bid
        ContentValues draft = new ContentValues();
        draft.put("order_status", "B-Bid");
        // The row inserted directly gives the order the "B-Bid" status that the submit sends.
        app.getContentResolver().insert(ProviderContract.OrderAddlContract.contentUri, draft);
        addToCart("10001", 4);

        CheckoutReviewPage review = review();
        assertTrue(rowsText(review.getView().findViewById(R.id.list_view)).contains("Price not shown"));
        review.getView().findViewById(R.id.submit_btn).performClick();
        settle();
        AlertDialog prompt = (AlertDialog) latestDialog();
        assertTrue(dialogText(prompt).contains("Schedule a Follow-up?"));
        ((EditText) prompt.findViewById(R.id.notes_input)).setText("Check on the pipe order");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> cartRows().isEmpty());
        // recorded("orders") holds the order bodies sent to the server. The last one is this
        // submit.
        JsonNode bid = recorded("orders").get(recorded("orders").size() - 1).get("order");
        assertEquals("B-Bid", bid.get("orderStatus").asText());
        assertEquals("Check on the pipe order", bid.get("_bidFollowupNotes").asText());
        // Only a positive follow-up date is checked, since the date the dialog picks depends on
        // the current time.
        assertTrue(bid.get("_bidFollowupDate").asLong() > 0);
    }

    @Test
    public void sellPackRuleAndLogin() throws Exception {
        startAsSalesperson();
        // Five of 10034 do not follow its sell pack, so the session's rule decides what the
        // checkout does.
        addToCart("10034", 5);
        CartFragment cart = openCart();

        // W (any other letter): asks, and goes on when told to
        checkout(cart);
        AlertDialog ask = (AlertDialog) latestDialog();
        assertTrue(message(ask).contains("Check out anyway?"));
        // Choosing the negative button leaves the cart as the current page.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(currentPage() instanceof CartFragment);
        // F: refuses
        SessionManager.getUser().setSellPackRule("F");
        checkout(cart);
        AlertDialog refusal = (AlertDialog) latestDialog();
        assertTrue(message(refusal).contains("Change the quantity to check out."));
        refusal.dismiss();
        assertTrue(currentPage() instanceof CartFragment);
        // N: no check
        SessionManager.getUser().setSellPackRule("N");
        // With rule N the checkout goes straight to the reprice page.
        assertTrue(checkout(cart) instanceof RepriceConfirmPage);

        // a session that needs a login goes to the login instead of checking out
        back();
        // After logging out, checkout starts LoginActivity and the cart stays the current page.
        NovoUser.logOut();
        checkout(cart);
        assertTrue(currentPage() instanceof CartFragment);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void submittalBuiltFromTheCart() throws Exception {
        startAsSalesperson();
        addToCart("10021", 1);
        addToCart("10001", 3);
        run(CartManager.addCustomItem("Call on arrival"));
        PriceOverride override = new PriceOverride();
        // Row 1 is the pipe, after the kit at row 0, whose children are inside it.
        override.setCartItemId(cartRows().get(1).id);
        override.setProductId("10001");
        override.setCustomerId("C1001");
        override.setQuantity(3);
        override.setPriceOverride(22.5);
        assertTrue(run(CartManager.applyPriceOverride(override)).succeeded());
        // the draft an earlier visit left: a PO, no required date
        ContentValues draft = new ContentValues();
        draft.put("customer_po", "PO-77");
        app.getContentResolver().insert(ProviderContract.OrderAddlContract.contentUri, draft);

        // loadInBackground is called directly, so the submittal is built on the test thread with
        // no loader manager.
        OrderSubmittal submittal = ((OrderSubmittalLoader) OrderManager.loadOrderSubmittal(app)).loadInBackground();
        assertEquals("C1001", submittal.getCustomerId());
        assertEquals("PO-77", submittal.getCustomerPo());
        assertEquals("Deliver to the back dock", submittal.getShipInstr());
        // No required date was stored, yet the built submittal has one in the future.
        assertTrue(submittal.getRequiredDate().getTime() > System.currentTimeMillis());
        String lines = "";
        double total = 0;
        for (OrderLine line : submittal.getOrderLines()) {
            lines += line.getLineItemId() + ":" + line.getProductId() + "^" + line.getParentLineItemId()
                    + "@" + line.getUnitPrice() + " ";
            total += line.getExtendedPrice();
        }
        assertEquals("1:10021^null@null 2:10022^1@null 3:10023^1@null 4:10001^null@22.5 5:C^null@null ", lines);
        assertEquals(total, submittal.getOrderTotal(), 0.001);
        // The pipe's extended price is 3 × 22.5 = 67.5.
        assertEquals(67.5, submittal.getOrderLines().get(3).getExtendedPrice(), 0.001);
    }
}
