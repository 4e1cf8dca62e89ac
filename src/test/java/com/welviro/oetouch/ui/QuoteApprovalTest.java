/*
 * Follows a quote approval from an order's detail page into OrderEditActivity and back. The intent
 * started by the approve button is replayed into two editor instances, so one approves first and
 * the other then meets the conflict. approvalPage reads an editor's current page as a
 * ShipInfoFragment, and pickShipVia sets that page's ship-via spinner; both assume that page is
 * showing. The steps must run in order, because the second editor's conflict arises only after the
 * first has finished with RESULT_OK.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.ui.orderedit.OrderEditActivity;
import com.welviro.oetouch.ui.orderedit.ShipInfoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A customer approves a quote: ship via required, the bid becomes an order, conflicts reload. */
public class QuoteApprovalTest extends OrderSteps {

    /**
     * The cast holds only while the editor's navigator shows the ship info page, the page these
     * editors open on here.
     */
    private static ShipInfoFragment approvalPage(OrderEditActivity editor) {
        return (ShipInfoFragment) editor.getNavigator().getCurrentPage();
    }

    private static void pickShipVia(ShipInfoFragment page, int position) {
        pick((Spinner) page.getView().findViewById(R.id.ship_via_picker), position);
    }

    @Test
    public void quoteIsApprovedWithAShipVia() throws Exception {
        startAs("dana", "lakeside1", "C1001");
        OrderDetailNav detail = openOrder("lm-q", OrderManager.OrderType.Bids);
        View approve = detail.getView().findViewById(R.id.approve_btn);
        assertEquals(View.VISIBLE, approve.getVisibility());
        approve.performClick();
        Intent approval = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Both editors are built from the same intent before either submits, so both start from
        // the same unapproved quote.
        OrderEditActivity first = Robolectric.buildActivity(OrderEditActivity.class, approval).setup().get();
        OrderEditActivity second = Robolectric.buildActivity(OrderEditActivity.class, approval).setup().get();
        settle();

        ShipInfoFragment page = approvalPage(first);
        assertTrue(screenText(page.getView()).contains("Approve Quote"));
        page.getView().findViewById(R.id.next_btn).performClick();
        settle();
        // Next with no ship via picked is refused with this dialog, which is dismissed before the
        // pick.
        assertTrue(dialogText(latestDialog()).contains("Fill in the required information."));
        latestDialog().dismiss();
        pickShipVia(page, 1);   // UPS Ground, below the prompt
        page.getView().findViewById(R.id.next_btn).performClick();
        // A successful approval finishes the editor; await polls until it is finishing, and only
        // then is the result code read.
        await(first::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());

        // approved elsewhere meanwhile: the second approval reloads the order and says so
        ShipInfoFragment stale = approvalPage(second);
        pickShipVia(stale, 2);
        stale.getView().findViewById(R.id.next_btn).performClick();
        await(() -> latestDialog() != null && latestDialog().isShowing()
                && dialogText(latestDialog()).contains("changed by someone else"));
        // The conflict keeps the second editor open rather than finishing it.
        assertTrue(!second.isFinishing());

        // Handing the first editor's RESULT_OK to the main activity makes the detail page reload,
        // and the reloaded order no longer shows the approve button.
        shadowOf(main.get()).receiveResult(approval, Activity.RESULT_OK, null);
        OrderDetailNav reloaded = awaitDetail();
        await(() -> reloaded.getView().findViewById(R.id.approve_btn).getVisibility() != View.VISIBLE);
    }
}
