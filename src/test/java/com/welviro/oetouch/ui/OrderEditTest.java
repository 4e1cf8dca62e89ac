/*
 * Drives the bid editor end to end under Robolectric. One test opens it from an order detail's
 * edit menu item, changes quantities, a price and a line comment, deletes a line, adds a comment
 * line and a product, and edits the header and note. It then finishes with done and checks what
 * the reloaded detail shows. The other test opens two editors on the same bid, so the second one's
 * save makes the first one's save meet a conflict, and then checks the discard prompt. The helpers
 * share editIntent: openEditor records the intent the detail started, and startEditor builds an
 * editor from it, so startEditor needs openEditor to have run first.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.ui.orderedit.EditNoteFragment;
import com.welviro.oetouch.ui.orderedit.OrderEditActivity;
import com.welviro.oetouch.ui.orderedit.OrderEditPage;
import com.welviro.oetouch.ui.orderedit.OrderLineAdapter;
import com.welviro.oetouch.ui.orderedit.ProductSearchPage;
import com.welviro.oetouch.ui.orderedit.ShipInfoFragment;
import com.welviro.oetouch.ui.orderedit.holders.OrderLineHolder;
import com.welviro.sdk.ui.dialogs.OptionDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Editing a bid: lines, header and note; done sends the changes; conflicts; discarding. */
public class OrderEditTest extends OrderSteps {

    /**
     * The intent the detail started for its result. It is kept so a second editor can be built
     * from it and so the result can be handed back to main under the same intent.
     */
    private Intent editIntent;

    /**
     * Taps the detail's edit item, takes the started-for-result intent from main's shadow and
     * starts an editor on it; getNextStartedActivityForResult consumes that entry, so each started
     * activity is taken only once.
     */
    private OrderEditActivity openEditor(OrderDetailNav detail) throws Exception {
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        editIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        return startEditor();
    }

    private OrderEditActivity startEditor() throws Exception {
        // setup() takes the activity through create, start and resume before settle() runs, so the
        // first page is in place when the caller reads it.
        ActivityController<OrderEditActivity> editor = Robolectric.buildActivity(OrderEditActivity.class, editIntent).setup();
        settle();
        return editor.get();
    }

    /**
     * The cast takes its type from the caller's assignment, so a wrong expected page fails with a
     * ClassCastException at the caller's line, not here.
     */
    @SuppressWarnings("unchecked")
    private static <T extends PageFragment> T page(OrderEditActivity editor) {
        return (T) editor.getNavigator().getCurrentPage();
    }

    private static OrderLineHolder line(OrderEditPage page, int position) {
        // The RecyclerView is laid out first because findViewHolderForAdapterPosition gives null
        // for a position with no bound holder.
        RecyclerView lines = layOut((RecyclerView) page.getView().findViewById(R.id.recycler_view));
        return (OrderLineHolder) lines.findViewHolderForAdapterPosition(position);
    }

    private static OrderLineAdapter lines(OrderEditPage page) {
        // Reads the adapter without any layout, so counts and line overrides can be checked
        // whatever is on screen.
        return (OrderLineAdapter) ((RecyclerView) page.getView().findViewById(R.id.recycler_view)).getAdapter();
    }

    private static void type(EditText input, String text) {
        // Focus, text, the Done action and loss of focus, in that order, so a field that commits
        // its value on either the editor action or on losing focus gets its value.
        input.requestFocus();
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        input.clearFocus();
    }

    @Test
    public void editedBidIsSentWhenDone() throws Exception {
        startAsSalesperson();
        OrderDetailNav detail = openOrder("lm-q", OrderManager.OrderType.Bids);
        OrderEditActivity editor = openEditor(detail);
        OrderEditPage items = page(editor);
        // The later positions 0, 1 and 2 depend on these three lines staying in this order.
        assertEquals(3, lines(items).getItemCount());

        // one more heater is priced by the ship-to's own formula, not the bid's price
        line(items, 0).itemView.findViewById(R.id.qty_up_btn).performClick();
        await(() -> lines(items).getLine(0).getLineOverrides().getQuantity() == 4);
        assertEquals(Double.valueOf(550.05), lines(items).getLine(0).getLineOverrides().getPrice());

        // one more of the flex connector, a new price for the relief valve, a comment on it
        line(items, 1).itemView.findViewById(R.id.qty_up_btn).performClick();
        await(() -> lines(items).getLine(1).getLineOverrides().getQuantity() == 4);
        // The view switch comes before typing, because the price is typed into price_input of the
        // line holder that is read after the switch; tap picks row 1 of the dialog's list.
        items.getView().findViewById(R.id.change_view_btn).performClick();
        settle();
        tap(((AlertDialog) latestDialog()).getListView(), 1);   // price and GP on COGS
        type(line(items, 2).itemView.findViewById(R.id.price_input), "30");
        // Written as Double.valueOf(30).equals(...) so that a null price, while the change is
        // pending, makes the condition false instead of throwing.
        await(() -> Double.valueOf(30).equals(lines(items).getLine(2).getLineOverrides().getPrice()));
        line(items, 2).itemView.findViewById(R.id.note_button).performClick();
        settle();
        // The comment page's done item brings the editor back; the test keeps using the same items
        // reference afterwards, so that page instance has to be the one shown again.
        CommentEditFragment comment = page(editor);
        ((EditText) comment.getView().findViewById(R.id.cmt_input)).setText("Brass, not plastic");
        comment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        settle();

        // the water heater goes
        line(items, 0).itemView.performLongClick();
        settle();
        findText(layOut(editor.getWindow().getDecorView()), "Delete").performClick();
        settle();
        assertEquals(2, lines(items).getItemCount());

        // a comment line is added: it is sent with the changes so far
        items.getView().findViewById(R.id.add_item_btn).performClick();
        settle();
        ProductSearchPage search = page(editor);
        AutoCompleteTextView text = search.getView().findViewById(R.id.search_text_input);
        text.setText("Deliver after 3 PM");
        settle();
        // The field's drop-down is never shown here. A ListView is given the field's adapter, and
        // the click listener is called with position 0 on it, as a tap on the first suggestion
        // would be.
        ListView suggestions = new ListView(editor);   // the drop-down's list: a tap on its one row
        suggestions.setAdapter(text.getAdapter());
        text.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        settle();
        // Both the third line and a line item id other than "N" are required before the
        // presenter's release is read.
        await(() -> lines(items).getItemCount() == 3 && !"N".equals(lines(items).getLine(2).getLineItemId()));
        OrderRelease sent = editor.getPresenter().getOrderRelease();
        // Indexes follow the deletion: 0 is the flex connector (quantity 4), 1 is the relief valve
        // (price 30 and the comment), and 2 is the new comment line.
        assertEquals(4, (int) sent.getOrderLines().get(0).getOrderQuantity());
        assertEquals(Double.valueOf(30), sent.getOrderLines().get(1).getUnitPrice());
        assertEquals("Brass, not plastic", sent.getOrderLines().get(1).getProductComment());
        assertEquals("Deliver after 3 PM", sent.getOrderLines().get(2).getProductDescription());

        // and a product, found and added from its detail page
        items.getView().findViewById(R.id.add_item_btn).performClick();
        settle();
        ProductSearchPage products = page(editor);
        AutoCompleteTextView find = products.getView().findViewById(R.id.search_text_input);
        find.setText("in");
        find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = products.getView().findViewById(R.id.list_view);
        // 11 rows are one page of 10 results plus the loading row.
        await(() -> found.getCount() == 11);   // a page and the loading row
        AbsListView.OnScrollListener scroll = shadowOf(found).getOnScrollListener();
        // A first visible row of 5 with 6 rows visible reaches row 11 of 11, the end of the list;
        // the idle state change that follows is what the await for 14 rows relies on.
        scroll.onScroll(found, 5, 6, 11);
        scroll.onScrollStateChanged(found, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> found.getCount() == 14);
        int row = 0;
        // Looks for product 10031's row among all the rows loaded so far.
        while (!"10031".equals(((Product) found.getItemAtPosition(row)).getProductId())) {
            row++;
        }
        tap(found, row);
        ProductDetailPage product = page(editor);
        await(() -> screenText(product.getView()).contains("Tubing Cutter"));
        // The product page's qtyField and addToCartButton fields are used directly; the quantity
        // of 2 is then checked on line index 3.
        product.qtyField.setText("2");
        product.addToCartButton.performClick();
        await(() -> lines(items).getItemCount() == 4 && !"N".equals(lines(items).getLine(3).getLineItemId()));
        OrderLine cutter = editor.getPresenter().getOrderRelease().getOrderLines().get(3);
        assertEquals("10031", cutter.getProductId());
        assertEquals(2, (int) cutter.getOrderQuantity());

        // the header and the note
        items.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        settle();
        ShipInfoFragment header = page(editor);
        EditText po = header.getView().findViewById(R.id.po_input);
        // The PO is set with a focus change only, without the editor action that type() sends.
        po.requestFocus();
        po.setText("LM-Q-56");
        po.clearFocus();
        pick((Spinner) header.getView().findViewById(R.id.ship_via_picker), 0);   // UPS Ground
        header.getView().findViewById(R.id.reqdt_btn).performClick();
        settle();
        // The date dialog is the latest dialog shown; it is given a date, and its positive button
        // applies it.
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        date.updateDate(2031, 4, 20);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
        header.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit_note));
        settle();
        EditNoteFragment note = page(editor);
        ((EditText) note.getView().findViewById(R.id.instrs_input)).setText("Use the side door");
        // Back from the note returns to the header. The header is read again as the current page,
        // and the PO check shows the typed value lasted through the visit to the note.
        editor.onBackPressed();
        settle();
        header = page(editor);
        assertEquals("LM-Q-56", ((EditText) header.getView().findViewById(R.id.po_input)).getText().toString());
        header.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        settle();

        OrderEditPage back = page(editor);
        // Done on the header returns to the items page, and done there finishes the editor with
        // RESULT_OK.
        back.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        await(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // the detail shows what the server now has (the result carries no data)
        shadowOf(main.get()).receiveResult(editIntent, Activity.RESULT_OK, null);
        detail = awaitDetail();
        // A separate final local, because detail is reassigned and a lambda can only capture
        // effectively final locals.
        OrderDetailNav shown = detail;
        await(() -> screenText(shown.getView()).contains("LM-Q-56"));
        ListView shownLines = detail.getView().findViewById(R.id.list_view);
        // The detail rows match the editor's order after the deletion: the relief valve is at 1
        // and the comment line at 2.
        assertEquals("Brass, not plastic", ((OrderLine) shownLines.getItemAtPosition(1)).getProductComment());
        assertEquals("Deliver after 3 PM", ((OrderLine) shownLines.getItemAtPosition(2)).getProductDescription());
        ((TabWidget) detail.getView().findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
        assertEquals("Use the side door", ((TextView) detail.getView().findViewById(R.id.ord_instrs_view)).getText().toString());
    }

    @Test
    public void conflictReloadsAndChangesAskToBeDiscarded() throws Exception {
        startAsSalesperson();
        OrderDetailNav detail = openOrder("lm-q", OrderManager.OrderType.Bids);
        // The second editor is built from the same editIntent, so both editors hold the bid as it
        // was before either one saves.
        OrderEditActivity first = openEditor(detail);
        OrderEditActivity second = startEditor();

        // someone else changes the bid first
        OrderEditPage other = page(second);
        line(other, 0).itemView.findViewById(R.id.qty_up_btn).performClick();
        await(() -> lines(other).getLine(0).getLineOverrides().getQuantity() == 4);
        other.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        await(second::isFinishing);

        OrderEditPage items = page(first);
        // The first editor still holds the older bid, so its own change and done run into the
        // conflict dialog.
        line(items, 2).itemView.findViewById(R.id.qty_down_btn).performClick();
        await(() -> lines(items).getLine(2).getLineOverrides().getQuantity() == 2);
        items.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        await(() -> latestDialog() != null && latestDialog().isShowing()
                && dialogText(latestDialog()).contains("changed by someone else"));
        assertEquals(4, lines(items).getLine(0).getLineOverrides().getQuantity());   // reloaded
        latestDialog().dismiss();

        // a change, then close: asked to discard it
        line(items, 2).itemView.findViewById(R.id.qty_down_btn).performClick();
        await(() -> lines(items).getLine(2).getLineOverrides().getQuantity() == 2);
        // android.R.id.home with an unsaved change brings up the OptionDialog tagged DISCARD. Its
        // negative button is the one that ends with the editor finishing.
        items.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle();
        OptionDialog discard = (OptionDialog) first.getSupportFragmentManager().findFragmentByTag("DISCARD");
        ((AlertDialog) discard.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(first.isFinishing());
    }
}
