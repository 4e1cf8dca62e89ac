/*
 * Drives the product search page from the activity's action bar and checks what it shows: the
 * query and count labels, the list with its extra row at the end of a partial page, the seven-row
 * sort dialog, adding a sell pack to the cart, opening a product, the nonstock button for empty
 * results, and barcode scans. Each test starts as a salesperson through the harness and calls
 * searchProducts. After each click it calls settle() before reading the screen. The helpers items
 * and ids turn the list adapter into products, then into product-id strings that can be compared.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.SettingsManager;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.SalespersonSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Product search from the action bar: text, paging, sorts, empty and refused searches, barcodes. */
public class ProductSearchTest extends CatalogHarness {

    /**
     * Only non-null adapter rows are kept as products, so a partial page's extra last row is
     * skipped: 11 adapter rows give 10 products.
     */
    private static List<Product> items(ListView list) {
        List<Product> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null) {
                items.add((Product) item);
            }
        }
        return items;
    }

    /**
     * The id must name a TextView in the page's view, or the cast fails.
     */
    private static String text(ProductSearchPage page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void searchesPagesSortsOpensAndAddsTheSellPack() throws Exception {
        MainActivity activity = startAsSalesperson();
        ProductSearchPage page = searchProducts("in");
        ListView list = page.getView().findViewById(R.id.list_view);
        assertEquals("in", text(page, R.id.search_text_label));
        assertEquals("14 products found", text(page, R.id.search_count_label));
        // The first page holds 10 of the 14 products, plus one row that is not a product.
        assertEquals(10, items(list).size());
        assertEquals(11, list.getAdapter().getCount());

        // Scrolling to the loading row brings the next page.
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // First visible 5 with 6 visible reaches index 10 of 11, the non-product row; the idle
        // state that follows is what brings the next page.
        scroll.onScroll(list, 5, 6, 11);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
        assertEquals(14, items(list).size());
        // With all 14 loaded, the extra row is gone and count equals items.
        assertEquals(14, list.getAdapter().getCount());

        // Each row of the sort dialog is the sort with that code; the user's default comes checked.
        Comparator<Product> byDesc = Comparator.comparing(Product::getDescription);
        Comparator<Product> byPrice = Comparator.comparing(p -> p.getPrice().getPrice());
        Comparator<Product> byAvail = Comparator.comparing(p -> -p.getAvailability().getQuantity());
        // Indexed by dialog row; a null entry means only the row count is checked. byAvail negates
        // quantity so the largest stock comes first, and the reversed price order puts the dearest
        // first.
        Comparator<?>[] orders = {null, byDesc, byDesc.reversed(), byPrice.reversed(), byPrice, byAvail, null};
        // Row 1 is expected checked by default; after each click the clicked row becomes the
        // expected checked row for the next opening.
        int checked = 1;
        for (int row = 0; row < orders.length; row++) {
            shadowOf(activity).clickMenuItem(R.id.menu_sort);
            settle();
            AlertDialog dialog = (AlertDialog) latestDialog();
            assertEquals(7, shadowOf(dialog).getItems().length);
            assertEquals(checked, dialog.getListView().getCheckedItemPosition());
            shadowOf(dialog).clickOnItem(row);
            settle();
            checked = row;
            List<Product> shown = items(list);
            assertEquals(10, shown.size());
            if (orders[row] != null) {
                List<Product> sorted = new ArrayList<>(shown);
                @SuppressWarnings("unchecked")
                Comparator<Product> order = (Comparator<Product>) orders[row];
                // List.sort is stable, so the sorted copy equals the shown list only when the
                // shown rows are already in that order.
                sorted.sort(order);
                // The message is the dialog row's label, so a failure names the sort that broke.
                assertEquals(shadowOf(dialog).getItems()[row].toString(), ids(sorted), ids(shown));
            }
        }

        // Description order again: a row opens the product, its "+" adds the sell pack (a bag of 25).
        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        settle();
        // Row 1 is description order, under which 10003 is the third product.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(1);
        settle();
        assertEquals("10003", items(list).get(2).getProductId());
        // getChildAt counts visible child views, so child 2 is adapter position 2 only while the
        // list shows its first row at the top.
        list.getChildAt(2).findViewById(R.id.add_to_cart_button).performClick();
        settle();
        assertEquals("1 item added to the cart", ShadowToast.getTextOfLatestToast());
        CartManager.CartRow row = CartManager.loadCartRows(app.getContentResolver()).get(0);
        // The sell pack lands as quantity 1 in unit "bg".
        assertEquals("10003 1 bg", row.productId + " " + row.quantity + " " + row.uom);

        tap(list, 0);
        ProductDetailPage detail = currentPage();
        assertTrue(screenText(detail.getView()).contains("1 in Bronze Swing Check Valve\n"));
    }

    @Test
    public void emptyAndRefusedSearchesSayWhy() throws Exception {
        startAsSalesperson();
        // A one-letter query is refused with a message instead of a list.
        ProductSearchPage page = searchProducts("x");
        assertTrue(screenText(page.getView()).contains("Please narrow your search"));

        page = searchProducts("zzz");
        assertEquals("No products found", text(page, R.id.search_count_label));
        // An empty result shows the nonstock button; tapping it opens a CartAction whose text
        // carries the query.
        View addNonstock = page.getView().findViewById(R.id.add_nonstock_btn);
        assertEquals(View.VISIBLE, addNonstock.getVisibility());
        addNonstock.performClick();
        settle();
        CartAction action = currentPage();
        assertTrue(screenText(action.getView()).contains("zzz\n"));
    }

    @Test
    public void scannedCodesOpenTheProductOrSearchIt() throws Exception {
        startAsSalesperson();
        // The search starts from the scan action with no text; scan then returns the code to the
        // activity.
        searchProducts("com.welviro.actions.scan_barcode", null, null);
        scan(main.get(), "070001000117");
        ProductDetailPage detail = currentPage();
        assertTrue(screenText(detail.getView()).contains("1/2 in Brass Ball Valve, Sweat, Full Port\nUPC: 070001000117\n"));

        // An unknown code: not found, and the user may add it as a nonstock item.
        searchProducts("com.welviro.actions.scan_barcode", null, null);
        scan(main.get(), "999");
        detail = currentPage();
        View addNonstock = detail.getView().findViewById(R.id.add_nonstock_btn);
        assertEquals(View.VISIBLE, addNonstock.getVisibility());

        // A cancelled scan leaves nothing to sort.
        searchProducts("com.welviro.actions.scan_barcode", null, null);
        // The scanner is the next activity started for a result; cancelling it returns no data.
        Intent scanner = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        shadowOf(main.get()).receiveResult(scanner, Activity.RESULT_CANCELED, null);
        shadowOf(main.get()).clickMenuItem(R.id.menu_sort);
        settle();
        // With nothing scanned, the sort menu leaves the search page current.
        assertTrue(currentPage() instanceof ProductSearchPage);

        // With "scan as description" set, the code is searched as text.
        SalespersonSettings settings = SettingsManager.loadSettings(app);
        settings.setScanAsDescription(true);
        SettingsManager.saveSettings(app, settings);
        ProductSearchPage page = searchProducts("com.welviro.actions.scan_barcode", null, null);
        scan(main.get(), "solder");
        assertEquals("solder", text(page, R.id.search_text_label));
        // Arrays.toString gives the bracketed, comma-separated form.
        assertEquals("[10032, 10033]", ids(items((ListView) page.getView().findViewById(R.id.list_view))));
    }

    private static String ids(List<Product> products) {
        List<String> ids = new ArrayList<>();
        for (Product p : products) {
            ids.add(p.getProductId());
        }
        return Arrays.toString(ids.toArray());
    }
}
