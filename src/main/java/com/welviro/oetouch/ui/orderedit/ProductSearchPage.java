/*
 * Finds products from typed text, a search action or a scanned barcode, and shows the matches in a
 * paged list where a tap opens the product details. Every search restarts loader 0. That loader
 * reads the query from the input field, so the text must be set before runSearch. onLoadMore asks
 * the same loader for the next page. The input's dropdown shows one fixed suggestion; tapping it
 * stores the typed text as a comment on the host's controller and goes back.
 */
package com.welviro.oetouch.ui.orderedit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.managers.ProductRequests;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.BarcodeCaptureActivity;
import com.welviro.oetouch.ui.PageFragment;
import com.welviro.oetouch.ui.ProductDetailPage;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.holders.ProductHolder;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.adapter.PagingAdapter;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.Arrays;
import java.util.List;

public class ProductSearchPage extends PageFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener, LoaderManager.LoaderCallbacks<List<Product>>, PagingAdapter.LoadMoreListener, ItemListAdapter.ViewBinder<Product> {
    /**
     * Request code that onActivityResult matches to send the scanner's result to
     * handleBarcodeResult.
     */
    private static final int REQ_SCAN_BARCODE = 1;

    @UIOutlet(R.id.search_text_input)
    private AutoCompleteTextView searchInput;
    @UIOutlet(R.id.scan_button)
    private ImageButton scanButton;
    @UIOutlet(R.id.list_view)
    private ListView listView;

    private PagingAdapter<Product> productAdapter;
    private int imageSize;

    /**
     * The comment goes to the host's controller, so this page must live in OrderEditActivity or
     * the cast throws ClassCastException; focus is cleared before leaving the page.
     */
    private void selectSuggestion(String value) {
        searchInput.setText(value);
        ((OrderEditActivity) getActivity()).getPresenter().addComment(value);
        UIUtils.clearFocus(searchInput, getActivity());
        getNavigator().navigateBack();
    }

    /**
     * This filter never narrows the list. Its job is to capture the typed text, which the click
     * listener then uses in place of the clicked row's label.
     */
    private static class SuggestionFilter extends Filter {
        private final BaseAdapter adapter;
        private final List<String> items;
        private String lastQuery;

        public SuggestionFilter(BaseAdapter adapter, String[] items) {
            this.adapter = adapter;
            this.items = Arrays.asList(items);
        }

        public String getLastQuery() {
            return lastQuery;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint becomes "", so after any filtering pass getLastQuery is non-null;
            // before the first pass it is still null.
            lastQuery = constraint != null ? constraint.toString() : "";

            // Remembers the typed text and always offers the full static suggestion list.
            FilterResults res = new FilterResults();
            res.values = items;
            res.count = items.size();
            return res;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The results are not copied anywhere, because the adapter already holds the same
            // items; the notify only redraws the dropdown.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter over the single suggest_add_cmt string. It returns SuggestionFilter instead of
     * ArrayAdapter's own filter, which would match the entry against the typed text.
     */
    private static class SuggestionAdapter extends ArrayAdapter<String> {
        private final SuggestionFilter filter;

        public SuggestionAdapter(Context context) {
            this(context, android.R.layout.simple_list_item_1,
                    new String[] { context.getResources().getString(R.string.suggest_add_cmt) });
        }

        @NonNull
        @Override
        public Filter getFilter() {
            return filter;
        }

        /**
         * The same items array feeds both the adapter rows and the filter, so both see the same
         * single entry.
         */
        private SuggestionAdapter(Context context, int layoutRes, String[] items) {
            super(context, layoutRes, items);
            this.filter = new SuggestionFilter(this, items);
        }
    }

    private class SuggestionItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The value passed on is what the user typed, not the suggestion's label; for example,
            // typing "rush delivery" and tapping the row adds "rush delivery" as a comment.
            SuggestionAdapter adapter = (SuggestionAdapter) parent.getAdapter();
            SuggestionFilter filter = (SuggestionFilter) adapter.getFilter();
            selectSuggestion(filter.getLastQuery());
        }
    }

    /**
     * Rows with no product are ignored; otherwise the detail page opens for that product id,
     * marked as reached from order editing.
     */
    private void openProduct(int position) {
        Product product = (Product) productAdapter.getItem(position);
        if (product != null) {
            ProductDetailPage detailsPage = new ProductDetailPage();
            detailsPage.setProductInfo(product.getProductId(), null, null);
            detailsPage.setOrigin(ProductDetailPage.Origin.OrderEdit);
            getNavigator().pushPage(detailsPage);
        }
    }

    /**
     * Empty input does nothing and leaves the previous results shown; otherwise restartLoader
     * drops any running load on id 0 and builds a new one through onCreateLoader.
     */
    private void runSearch() {
        if (searchInput.getText().length() > 0) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * The query is placed in the input because onCreateLoader reads it from there. This returns
     * true even for an empty query, when no search runs.
     */
    @Override
    public boolean search(String query) {
        UIUtils.clearFocus(searchInput, getActivity());
        searchInput.setText(query);

        runSearch();
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The keyboard is raised only on first creation, not when the page is recreated from saved
        // state.
        if (savedInstanceState == null) {
            searchInput.requestFocus();
            Context ctx = getContext();
            InputMethodManager im = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                im.showSoftInput(searchInput, 0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped before the request code is checked.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQ_SCAN_BARCODE:
                handleBarcodeResult(data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_button:
                Intent launchIntent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                startActivityForResult(launchIntent, REQ_SCAN_BARCODE);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The outlet fields are used right after this call, so inflatePage must have bound them.
        View view = inflatePage(inflater, container, R.layout.page_order_edit_prd, R.id.content_host);

        searchInput.setAdapter(new SuggestionAdapter(getContext()));
        searchInput.setOnEditorActionListener(this);
        searchInput.setOnItemClickListener(new SuggestionItemClickListener());
        // This page acts as both the row binder and the load-more listener for the paged list.
        productAdapter = new PagingAdapter<>(getActivity(), R.layout.list_item_product, this, this);
        productAdapter.attachTo(listView);
        listView.setOnItemClickListener(this);
        scanButton.setOnClickListener(this);

        // Thumbnail size is 48 dp in pixels; for example, 96 px on a screen with density 2.0.
        imageSize = UIUtils.dpToPixels(48, getActivity());
        getContentHost().setContentSource(productAdapter);
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only search actions are consumed; any other action returns false, so default editor
        // handling continues.
        if (UIUtils.isSearchAction(actionId, event)) {
            UIUtils.clearFocus(searchInput, getActivity());
            runSearch();
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
        openProduct(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            UIUtils.clearFocus(searchInput, getActivity());
            getNavigator().navigateBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.title_order_detail);
        config.setShowSearch(true);
        config.setRightIconRes(0);
    }

    @Override
    public void onLoadMore() {
        // Before the first search no loader 0 exists, so a load-more request is ignored.
        Loader<List<Product>> loader = getLoaderManager().getLoader(0);
        if (loader != null) {
            NovoLoader.loadMoreResults(loader);
        }
    }

    @Override
    public void bindView(View view, Product product, boolean isSelected) {
        ProductHolder holder = (ProductHolder) view.getTag();
        // The holder is cached in the view's tag, so a recycled row reuses it instead of building
        // a new one.
        if (holder == null) {
            holder = new ProductHolder(view, getImageLoader(), imageSize);
            holder.setSelectionEnabled(false);
            view.setTag(holder);
        }
        holder.bind(product);
    }

    @NonNull
    @Override
    public Loader<List<Product>> onCreateLoader(int id, Bundle args) {
        String query = searchInput.getText().toString();
        // An empty query returns an empty list without turning on the loading indicator.
        if (StringUtils.isNullOrEmpty(query)) {
            return NovoLoader.emptyListLoader(getContext());
        }

        // Sorts by description when no user is signed in; otherwise uses the user's default sort.
        ProductRequests.ProductSort sort = ProductRequests.ProductSort.Description;
        User user = SessionManager.getUser();
        if (user != null) {
            sort = user.getDefaultProductSort();
        }

        // The loading indicator turns on here and is turned off in onLoadFinished on success or in
        // onLoaderReset.
        getContentHost().startLoading();
        return ProductRequests.loadProducts(getActivity(), query, null, null, sort);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Product>> loader, List<Product> data) {
        Exception error = NovoLoader.getError(loader);
        if (error == null) {
            // The paging info goes to the adapter with the items so it can tell whether more pages
            // can be requested.
            PagingInfo pagingInfo = NovoLoader.getPagingInfo(loader);
            productAdapter.setPagedItems(data, pagingInfo);
            getContentHost().stopLoading();
        } else {
            // The server's message about narrowing the search is shown word for word; any other
            // error, or one with no message, shows the generic error view.
            if (error.getMessage() != null && error.getMessage().contains("Please narrow your search")) {
                getContentHost().setContentLoadingFailed(error.getMessage());
            } else {
                getContentHost().showError();
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Product>> loader) {
        getContentHost().stopLoading();
        // The list is emptied because the reset loader's data can no longer be used.
        productAdapter.setItems(null);
    }

    private void handleBarcodeResult(Intent intent) {
        BarcodeResult result = BarcodeResult.fromIntent(intent);
        // A missing result or an empty barcode is ignored; otherwise the barcode replaces the
        // input text and becomes the query.
        if (result == null) {
            return;
        }

        String barcode = result.getBarcode();
        if (!StringUtils.isNullOrEmpty(barcode)) {
            searchInput.setText(barcode);
            runSearch();
        }
    }
}
