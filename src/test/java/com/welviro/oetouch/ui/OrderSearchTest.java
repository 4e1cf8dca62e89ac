/*
 * Drives order search the way the action bar does: submitOrderSearch passes an intent through
 * OrderSearchActivity into main, and the result page's list is read with ids. One test checks the
 * count line, the server's order, a re-sort and the reuse of the open results page for a second
 * search. Another feeds a scanned barcode. The last fills the advanced form, picks a product on a
 * nested picker page and expects a single invoice back.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.welviro.oetouch.R;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.util.DateFormatter;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Order search from the action bar: the server's list, its count, local sorting and a scan. */
public class OrderSearchTest extends OrderSteps {

    @Test
    public void searchListsCountsAndSortsOrders() throws Exception {
        startAsSalesperson();
        // The query "lm-7" gives three orders, and ids joins their ids in list order, separated by
        // spaces.
        submitOrderSearch(Intent.ACTION_SEARCH, "lm-7");
        OrderSearchFragment page = currentPage();
        ListView list = page.getView().findViewById(R.id.list_view);
        await(() -> list.getCount() == 3);
        assertTrue(screenText(page.getView()).contains("3 orders found"));
        assertEquals("S100040 S100072 S100091", ids(list));

        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        settle();
        AlertDialog sort = (AlertDialog) latestDialog();
        // The list is read right after the tap, with no await, so the re-sort must happen at once
        // on the list already shown; row 2 of the sort dialog reverses the order.
        tap(sort.getListView(), 2);   // order date, newest first
        assertEquals("S100091 S100072 S100040", ids(list));

        // a new search from the action bar goes to the open list
        submitOrderSearch(Intent.ACTION_SEARCH, "zzz");
        // Checks identity, not equality: the same fragment instance takes the new search rather
        // than a new page.
        assertTrue(currentPage() == page);
        // "zzz" gives no orders, so both the empty count and the empty-list text are awaited.
        await(() -> list.getCount() == 0 && screenText(page.getView()).contains("No orders found"));
    }

    @Test
    public void scannedBarcodeIsSearched() throws Exception {
        startAsSalesperson();
        // The scan action carries no query; the code reaches the search only through scan on
        // main's activity.
        submitOrderSearch("com.welviro.oetouch.actions.scan_barcode", null);
        scan(main.get(), "S100097");
        OrderSearchFragment page = currentPage();
        ListView list = page.getView().findViewById(R.id.list_view);
        await(() -> list.getCount() == 1);
        assertEquals("S100097", ids(list));
    }

    @Test
    public void advancedSearchWithPickedProductShipToAndDates() throws Exception {
        startAsSalesperson();
        submitOrderSearch("com.welviro.oetouch.actions.advanced_search", null);
        AdvancedOrderSearchFragment page = currentPage();
        View view = page.getView();
        // The expected defaults are computed the same way: the start is one calendar month before
        // now and the end is now, both formatted by DateFormatter.
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        assertEquals(DateFormatter.format(monthAgo.getTime()), ((Button) view.findViewById(R.id.st_dt_btn)).getText().toString());
        assertEquals(DateFormatter.format(new Date()), ((Button) view.findViewById(R.id.end_dt_btn)).getText().toString());

        pick((Spinner) view.findViewById(R.id.ord_type_picker), 2);   // invoices
        Spinner shipTos = view.findViewById(R.id.st_picker);
        // Goes through every ship-to and picks C1002. There is no break, so a second C1002 entry
        // would be picked last.
        for (int i = 0; i < shipTos.getCount(); i++) {
            if ("C1002".equals(((Customer) shipTos.getItemAtPosition(i)).getCustomerId())) {
                pick(shipTos, i);
            }
        }

        // the product box opens the product picker
        view.findViewById(R.id.prd_search_input).performClick();
        settle();
        OrderProductSearchPage picker = currentPage();
        EditText text = picker.getView().findViewById(R.id.search_text_input);
        text.setText("3/4 copper pipe");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView products = picker.getView().findViewById(R.id.list_view);
        await(() -> products.getCount() > 0);
        tap(products, 0);
        assertTrue(currentPage() == page);
        // The view is fetched again rather than reusing the earlier reference, because a
        // fragment's view can be recreated when the fragment is shown again.
        view = page.getView();
        assertEquals("3/4 in Copper Pipe Type L, 10 ft",
                ((EditText) view.findViewById(R.id.prd_search_input)).getText().toString());

        // Starting the search opens a new OrderSearchFragment; the type picked at position 2 is
        // why the count text says "invoice".
        view.findViewById(R.id.start_search_btn).performClick();
        settle();
        OrderSearchFragment results = currentPage();
        ListView list = results.getView().findViewById(R.id.list_view);
        await(() -> list.getCount() == 1);
        assertEquals("S100083", ids(list));
        assertTrue(screenText(results.getView()).contains("1 invoice found"));
    }
}
