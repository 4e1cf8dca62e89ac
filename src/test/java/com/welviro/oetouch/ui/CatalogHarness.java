/*
 * Plays the user's part in the catalog tests. searchProducts builds the intent the search
 * framework would send to ProductSearchActivity, lets that activity forward it, and returns the
 * page MainActivity then shows. openProduct searches, then taps the row whose product id matches.
 */
package com.welviro.oetouch.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.welviro.oetouch.AppHarness;
import com.welviro.oetouch.R;
import com.welviro.oetouch.model.Product;

import org.robolectric.Robolectric;

/** What the catalog tests do as a user does: search products, tap rows. */
public abstract class CatalogHarness extends AppHarness {

    /**
     * The search framework's part: the action bar's query or scan, with the page's app data,
     * reaches the searchable activity, which hands it to MainActivity.
     */
    protected ProductSearchPage searchProducts(String action, String query, Bundle appData) throws Exception {
        // The intent is addressed explicitly to ProductSearchActivity and carries the query and
        // the page's app data as the standard SearchManager extras.
        Intent intent = new Intent(action).setClass(app, ProductSearchActivity.class)
                .putExtra(SearchManager.QUERY, query).putExtra(SearchManager.APP_DATA, appData);
        // It finishes in onCreate, so the host goes no further with it.
        Robolectric.buildActivity(ProductSearchActivity.class, intent).create();
        // deliverToMain passes on the intent that ProductSearchActivity forwarded, and settle lets
        // MainActivity show the resulting page.
        deliverToMain();
        settle();
        return currentPage();
    }

    protected ProductSearchPage searchProducts(String query) throws Exception {
        return searchProducts(Intent.ACTION_SEARCH, query, null);
    }

    /** Searches from the action bar and taps the product's row. */
    protected ProductDetailPage openProduct(String query, String productId) throws Exception {
        // Only the first match is tapped. When no row has the id, an AssertionError names the id
        // and the query.
        ListView list = list(searchProducts(query));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (productId.equals(((Product) list.getAdapter().getItem(i)).getProductId())) {
                tap(list, i);
                return currentPage();
            }
        }
        throw new AssertionError(productId + " not found by " + query);
    }

    protected static ListView list(Fragment page) {
        return page.getView().findViewById(R.id.list_view);
    }
}
