/*
 * Lists the price changes made by a reprice. setPreviousRows records each row's price by id, the
 * loader then reads the current cart, and onLoadFinished compares every root and child row against
 * the recorded prices. The list shows one formatted line per changed row, and the next button
 * pushes the order review page.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.sdk.util.UIOutlet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shown after the checkout reprice: lists the cart lines whose price the reprice changed (the
 * old and the new unit price), then goes on to the order review.
 */
public class RepriceConfirmPage extends PageFragment
        implements LoaderManager.LoaderCallbacks<List<CartRow>>, View.OnClickListener {

    @UIOutlet(R.id.list_view)
    private ListView listView;

    @UIOutlet(R.id.next_btn)
    private FloatingActionButton nextButton;

    /**
     * Maps row id to the price before the reprice; it is filled only by setPreviousRows, so that
     * must run before the load finishes or no changes are listed.
     */
    private final Map<Long, Double> previousPrices = new HashMap<>();
    private ArrayAdapter<String> adapter;

    /**
     * The cart rows as they were before the reprice.
     */
    public void setPreviousRows(List<CartRow> rows) {
        for (CartRow row : rows) {
            // A repeated id keeps the last row's price.
            previousPrices.put(row.id, row.price);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflatePage(inflater, container, R.layout.page_reprice_confirm, R.id.content_host);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        nextButton.setOnClickListener(this);
        // The loading state stays until onLoadFinished calls stopLoading.
        getContentHost().startLoading();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader starts here, after onCreateView has built the adapter that onLoadFinished
        // fills.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.title_reprice_confirm);
    }

    @Override
    public void onClick(View v) {
        getNavigator().pushPage(new CheckoutReviewPage());
    }

    @NonNull
    @Override
    public Loader<List<CartRow>> onCreateLoader(int id, @Nullable Bundle args) {
        return CartManager.createLoader(getContext());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<CartRow>> loader, List<CartRow> data) {
        List<String> changes = new ArrayList<>();
        for (CartRow row : flatten(data)) {
            Double before = previousPrices.get(row.id);
            // Rows with no recorded price are skipped; the Double is unboxed, so prices are
            // compared by value, e.g. 4.5 before and 4.5 after lists nothing.
            if (before != null && before != row.price) {
                changes.add(getString(R.string.reprice_change_value, row.productDesc,
                        DateFormatter.formatUnitPrice(before), DateFormatter.formatUnitPrice(row.price)));
            }
        }
        adapter.clear();
        adapter.addAll(changes);
        getContentHost().setContentSource(adapter);
        getContentHost().stopLoading();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<CartRow>> loader) {
        // Drops the listed changes when the loader's data goes away.
        adapter.clear();
    }

    /**
     * Returns each root followed by its direct children, in order; deeper levels are not visited,
     * and a null list gives an empty one.
     */
    private static List<CartRow> flatten(List<CartRow> roots) {
        List<CartRow> rows = new ArrayList<>();
        if (roots != null) {
            for (CartRow root : roots) {
                rows.add(root);
                if (root.children != null) {
                    rows.addAll(root.children);
                }
            }
        }
        return rows;
    }
}
