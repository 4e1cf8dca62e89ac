/*
 * Walks the catalog as a salesperson. The Shop categories lead through a sub-category to a product
 * search page, and a promotion opens its products on the same search page. rows reads adapter
 * items directly, so products compare by id and categories by their text. The promotion test then
 * checks that an action-bar search keeps the promotion's scope through the page's app data, and
 * that touching the clear icon on the detail line brings back the full list.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.ui.navigation.PageId;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Shop (categories and their products) and Promotions (a promotion's products, searched within). */
public class CatalogBrowseTest extends CatalogHarness {

    /**
     * Products are listed by id; any other item goes through String.valueOf, so category rows show
     * as their text.
     */
    private static String rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            rows.add(item instanceof Product ? ((Product) item).getProductId() : String.valueOf(item));
        }
        return rows.toString();
    }

    @Test
    public void categoriesLeadThroughSubCategoriesToProducts() throws Exception {
        MainActivity activity = startAsSalesperson();
        CategoryPage top = open(PageId.Shop, CategoryPage.class);
        assertTrue(screenText(top.getView()).startsWith("Select a Category\n"));
        assertEquals("[Pipe & Fittings, Valves, Water Heaters, Tools & Supplies]", rows(list(top)));

        tap(list(top), 1);
        CategoryPage valves = currentPage();
        assertTrue(screenText(valves.getView()).startsWith("Valves\n"));
        assertEquals("[Ball Valves, Check Valves]", rows(list(valves)));

        tap(list(valves), 0);
        ProductSearchPage products = currentPage();
        assertTrue(screenText(products.getView()).startsWith("Ball Valves\n2 products found\n"));
        assertEquals("[10011, 10012]", rows(list(products)));
        // A category's products come by relevance, its own sort, with one more row than a search.
        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        settle();
        AlertDialog sorts = (AlertDialog) latestDialog();
        assertEquals(8, shadowOf(sorts).getItems().length);
        assertEquals(7, sorts.getListView().getCheckedItemPosition());
        assertEquals("Relevance", shadowOf(sorts).getItems()[7].toString());
    }

    @Test
    public void promotionsListTheirProductsAndSearchWithin() throws Exception {
        MainActivity activity = startAsSalesperson();
        PromoListPage promos = open(PageId.Promos, PromoListPage.class);
        assertEquals("Soldering supplies\n3 products\nSpring valve sale\n3 products\n", screenText(promos.getView()));

        tap(list(promos), 1);
        ProductSearchPage page = currentPage();
        assertEquals("Promotions", activity.getSupportActionBar().getTitle().toString());
        // The promotion's products arrive in this order: 10013 first, then 10011 and 10012.
        assertEquals("[10013, 10011, 10012]", rows(list(page)));
        // A promotion's list hides the product count label that a plain search shows.
        assertEquals(View.GONE, page.getView().findViewById(R.id.search_count_label).getVisibility());

        // A search from the action bar stays within the promotion, and the detail line's cross
        // clears it.
        searchProducts(Intent.ACTION_SEARCH, "brass", page.getToolbarBuilder().getMenuTarget().getAppData());
        assertEquals("[10011, 10012]", rows(list(page)));
        TextView detail = page.getView().findViewById(R.id.search_text_detail);
        assertEquals("Spring valve sale", ((TextView) page.getView().findViewById(R.id.search_text_label)).getText().toString());
        assertEquals("Search: brass", detail.getText().toString());
        // The touch point is 2 px inside the right padding, where a trailing icon sits, and at
        // half the height. Only a down event is sent.
        long now = SystemClock.uptimeMillis();
        detail.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                detail.getWidth() - detail.getPaddingRight() - 2, detail.getHeight() / 2f, 0));
        settle();
        assertEquals("[10013, 10011, 10012]", rows(list(page)));
    }
}
