/*
 * Walks the approval pages for a login whose orders need approval. It covers the server's list and
 * a denied request's reason, a request's detail and one of its products, adding its items to the
 * cart, resending the denied request, and deleting requests, including one already removed on the
 * server. PadsHarness helpers act on the current page's list by position, and on its menu and
 * action mode. Each step relies on the server state the earlier steps left, so their order
 * matters.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.ObjectRequest;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Order approvals, from the program's start, for a customer whose orders need approval. */
public class ApprovalsTest extends PadsHarness {

    /** Checks the rows and taps Delete in the mode of checked rows. */
    private void deleteRows(int... positions) throws Exception {
        // A long press starts the checked-rows action mode on the first position; the taps that
        // follow check more rows while that mode is active.
        longPressRow(positions[0]);
        for (int i = 1; i < positions.length; i++) {
            tapRow(positions[i]);
        }
        clickActionMode("Delete");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);   // the content host shows its state after a moment
    }

    @Test
    public void listsOpensResendsAddsToCartAndDeletesApprovals() throws Exception {
        startAs("kevin", "bright22", "C2001");
        open(PageId.Approval, ApprovalListFragment.class);   // his drawer has the Approvals row

        // the list from the server, with its count and the reason of the denied request
        assertTrue(pageText(), pageText().contains("2 approval requests"));
        assertTrue(screenText(row(0)).startsWith("Approval #AP2001\nSent "));
        assertTrue(screenText(row(0)).contains(" at 9:40 AM"));
        // The icon is hidden on a request with no denial; on the denied request in row 1 it is
        // shown, and clicking it opens the reason.
        assertEquals(View.GONE, row(0).findViewById(android.R.id.icon1).getVisibility());
        row(1).findViewById(android.R.id.icon1).performClick();
        settle();
        assertTrue(dialogText(dialog()).contains("Over this month's maintenance budget"));
        dialog().dismiss();

        // the detail with its items, one of which opens its product
        tapRow(0);
        assertTrue(currentPage() instanceof ApprovalDetailPage);
        assertTrue(pageText(), pageText().contains("AP2001") && pageText().contains("1/2 in Brass Ball Valve")
                && pageText().contains("Soldering Flux Paste"));
        assertTrue(pageText(), pageText().contains("$100.80"));   // 6 ea at $16.80
        tapRow(0);
        assertTrue(currentPage() instanceof ProductDetailPage);
        back();

        // its items go into the cart, which opens
        clickMenu(R.id.menu_add_to_cart);
        assertTrue(currentPage() instanceof CartFragment);
        // The cart rows are read straight from the provider, so their order, ids and quantities
        // are checked apart from the cart page.
        List<CartManager.CartRow> cart = CartManager.loadCartRows(app.getContentResolver());
        assertEquals(2, cart.size());
        assertEquals("10011", cart.get(0).productId);
        assertEquals(6, cart.get(0).quantity);
        assertEquals("10033", cart.get(1).productId);
        open(PageId.Approval, ApprovalListFragment.class);

        // the denied request is sent again, which clears its denial
        tapRow(1);
        // Resend is a menu item of the request's detail page; back then returns to the list.
        clickMenu(R.id.menu_resend);
        assertEquals("The approval request was sent again.", ShadowToast.getTextOfLatestToast());
        back();
        // Refreshing reloads the list from the server, where the resent request no longer carries
        // a denial, so its icon is gone.
        clickMenu(R.id.menu_refresh);
        assertEquals(View.GONE, row(1).findViewById(android.R.id.icon1).getVisibility());

        // withdrawn elsewhere meanwhile, AP2001 fails first and the deleting stops there
        assertNull(new NovoRestCall<>(ObjectRequest.DELETE("/approvals/AP2001/approval")).execute(app).error);
        // AP2001 is row 0, so it fails first and the deleting stops; the refresh shows AP2002
        // still there.
        deleteRows(0, 1);
        assertTrue(pageText().contains("The approvals could not be deleted."));
        clickMenu(R.id.menu_refresh);
        assertEquals(1, list().getAdapter().getCount());
        assertTrue(screenText(row(0)).contains("AP2002"));

        deleteRows(0);
        // The toast counts the deleted requests; with none left, the page shows its empty message
        // instead of the count.
        assertEquals("1 approval deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list().getAdapter().getCount());
        assertFalse(pageText().contains("approval request"));
        assertTrue(pageText().contains("No orders are waiting for approval."));
    }
}
