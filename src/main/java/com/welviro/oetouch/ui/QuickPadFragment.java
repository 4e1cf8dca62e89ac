/*
 * Builds a scratch list of products in the shared ProductCart store and sends it to the cart in
 * one request. Products enter the list by typed search or by barcode scan. The text goes to a
 * fetchProducts task keyed TID_SEARCH, and onTaskFinished routes the result: a single match is
 * added directly, while several open QuickPadSearchPage. The list adapter shows
 * ProductCart.getItems(), reloaded by refreshAdapter after each change and on resume. Row quantity
 * pickers report through QuickPadQtyCallbacks, which update the store and step between rows by
 * adapter position, and the add-to-cart menu submits the whole list and empties it on success.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.analytics.AnalyticsHelper;
import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.managers.ProductCart;
import com.welviro.oetouch.managers.ProductRequests;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.dialogs.QtyPickerDialog;
import com.welviro.oetouch.ui.holders.ProductLineHolder;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.oetouch.ui.views.QtyPickerView;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the QuickPad
 */
public class QuickPadFragment extends PageFragment
        implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        CheckableActionListView.OnCheckableActionListener,
        TextView.OnEditorActionListener,
        ItemListAdapter.ViewBinder<ProductCart.CartItem>,
        OptionDialog.OnOptionSelectedListener,
        QtyPickerDialog.QtyPickerCallbacksProvider,
        TaskManager.TaskManagerCallbacks {

    // ===========================================================
    // Constants
    // ===========================================================

    // Task IDs
    private final static int TID_ADD_TO_CART = 1;
    /**
     * Like TID_ADD_TO_CART, this is a key passed to startTask and switched on in onTaskFinished to
     * route the result.
     */
    private final static int TID_SEARCH = 2;

    // Dialog tags
    private final static String DTAG_CONFIRM_CLEAR_LIST = "CONF_CLEAR";

    // Integration request types
    private static final int BARCODE_REQUEST_TYPE = 1;

    // ===========================================================
    // Fields
    // ===========================================================

    @UIOutlet(R.id.search_text_input)
    private EditText searchInput;

    @UIOutlet(R.id.scan_button)
    private ImageButton scanButton;

    @UIOutlet(R.id.list_view)
    private CheckableActionListView listView;

    /**
     * Filled from the ProductCart items and set as the content host's source, so loading and
     * failure states show there.
     */
    private ItemListAdapter<ProductCart.CartItem> adapter;

    /**
     * Thumbnail edge in pixels, 48dp converted in onCreateView and handed to each new row holder.
     */
    private int thumbSize;

    /**
     * One callbacks object shared by every row's quantity picker and, through
     * getQtyPickerCallbacks, by the quantity dialog.
     */
    private QtyPickerView.QtyPickerViewCallbacks qtyCallbacks;

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public QtyPickerView.QtyPickerViewCallbacks getQtyPickerCallbacks() {

        return qtyCallbacks;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registers this fragment so task results reach onTaskFinished.
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed captures are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == BARCODE_REQUEST_TYPE) {
            handleBarcodeResult(data);
        }
    }

    @Override
    public boolean onCheckableActionClick(@MenuRes int menuId, List<Integer> selectedRows) {

        switch (menuId) {

            case R.id.menu_delete:
                // Maps the checked row positions to cart items through the list view, removes
                // those from the store, then reloads the adapter. Returning true marks the delete
                // action as handled; any other menu id returns false.
                List<ProductCart.CartItem> selections = new ArrayList<>();
                for (Integer row : selectedRows) {
                    ProductCart.CartItem cartItem = (ProductCart.CartItem) listView.getItemAtPosition(row);
                    selections.add(cartItem);
                }

                if (CollectionUtils.hasItems(selections)) {
                    ProductCart.removeItems(selections);
                }

                refreshAdapter();

                return true;

            default:
                return false;
        }
    }

    @Override
    public void onCheckableActionsDismissed() {

    }

    @Override
    public boolean onPrepareCheckableAction(Menu menu, List<Integer> selectedRows) {

        return false;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.scan_button) {

            // The scan result comes back through onActivityResult under this request code.
            startActivityForResult(new Intent(getActivity(), BarcodeCaptureActivity.class), BARCODE_REQUEST_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflatePage(inflater, container, R.layout.page_quickpad_list, R.id.content_host);

        searchInput.setOnEditorActionListener(this);
        InputUtils.configureInputs(getContext(), searchInput);

        adapter = createAdapter();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.configureCheckableActions(R.menu.delete_item_context, this);

        scanButton.setOnClickListener(this);

        // New row holders read qtyCallbacks in their constructor and thumbSize from bindView, so
        // both must be set before the list binds any row.
        qtyCallbacks = new QuickPadQtyCallbacks();

        thumbSize = UIUtils.dpToPixels(48, getActivity());

        getContentHost().setContentSource(adapter);

        return view;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

        // Only the search action is consumed. Other editor actions return false and keep their
        // default handling.
        if (UIUtils.isSearchAction(actionId, event)) {

            UIUtils.clearFocus(searchInput, getActivity());
            performSearch();
            return true;

        } else {

            return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Rows with a negative id are not cart items and open nothing.
        if (id < 0) {
            return;
        }

        ProductCart.CartItem cartItem = (ProductCart.CartItem) adapterView.getItemAtPosition(position);

        if (cartItem == null) {
            return;
        }

        // Open the item details page
        ProductDetailPage page = new ProductDetailPage();
        // Only the product id is passed, and the detail page is told it was opened from the
        // QuickPad.
        page.setProductInfo(cartItem.product.getProductId(), null, null);
        page.setOrigin(ProductDetailPage.Origin.QuickPad);
        getNavigator().pushPage(page);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_add_to_cart:
                addAllToCart();
                return true;

            case R.id.menu_clear_quickpad:
                // Clearing happens only after confirmation, in onOptionSelected, which matches
                // this dialog's tag.
                OptionDialog.showConfirmDialog(getFragmentManager(), OptionDialog.NO_TEXT, R.string.msg_clear_quickpad,
                        DTAG_CONFIRM_CLEAR_LIST).setOnOptionSelectedListener(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads from the shared store, which may have changed while this page was not visible.
        refreshAdapter();
    }

    @Override
    public void onTaskFinished(int taskKey, NovoTaskResult result) {

        // Keys other than the two task ids are ignored.
        switch (taskKey) {

            case TID_SEARCH:
                handleSearchResult(result);
                break;

            case TID_ADD_TO_CART:
                handleAddToCartResult(result);
                break;
        }
    }

    @Override
    public boolean search(String queryText) {

        // Puts the query in the search box first, because performSearch, trackSearch and the
        // results page all read the text from there.
        UIUtils.clearFocus(searchInput, getActivity());
        searchInput.setText(queryText);
        performSearch();
        return true;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    /**
     * Configures the action bar for this screen.
     *
     * @param actionBarConfig The object containing the configuration for the action bar.
     */
    @Override
    protected void configureActionBar(ActionBarConfig actionBarConfig) {

        actionBarConfig.setTitleRes(R.string.title_quickpad);
        actionBarConfig.setMenuRes(R.menu.quickpad_list);
    }

    private void performSearch() {

        String searchText = searchInput.getText().toString();

        // Blank text starts no task and no loading state.
        if (StringUtils.isNullOrEmpty(searchText)) {
            return;
        }

        getContentHost().startLoading();

        ProductRequests.ProductSort sort = ProductRequests.ProductSort.Description;
        User user = SessionManager.getUser();

        // The sort falls back to Description when there is no user or the user has no default
        // sort.
        if (user != null) {

            sort = user.getDefaultProductSort();

            if (sort == null) {
                sort = ProductRequests.ProductSort.Description;
            }
        }

        NovoTask task = ProductRequests.fetchProducts(searchText, null, sort, null);
        // The query travels with the task as extra data.
        task.setExtraData(searchText);
        getTaskManager().startTask(task, TID_SEARCH);
    }

    private void addAllToCart() {

        // Make sure that none of the items has a zero quantity
        int zeroIndex = -1;
        int count = adapter.getCount();

        // Scans in adapter order and stops at the first zero quantity; for example, quantities 2,
        // 0, 0 give zeroIndex 1.
        for (int i = 0; i < count; i++) {

            ProductCart.CartItem item = (ProductCart.CartItem) adapter.getItem(i);

            if (item.quantity == 0) {
                zeroIndex = i;
                break;
            }
        }

        if (zeroIndex >= 0) {

            // Scrolls to the offending row and shows an error instead of submitting.
            listView.smoothScrollToPosition(zeroIndex);
            OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, R.string.quickpad_zero_qtys);

        } else {

            // Submit the request
            NovoTask task = ProductCart.submitCart();
            // The outcome is handled in handleAddToCartResult.
            getTaskManager().startTask(task, TID_ADD_TO_CART);
        }
    }

    private void clearQuickPad() {

        // Empties the shared store, so the refresh leaves the list empty.
        ProductCart.clear();
        refreshAdapter();
    }

    private ItemListAdapter<ProductCart.CartItem> createAdapter() {

        // This fragment is the ViewBinder, so every row is filled by bindView.
        return new ItemListAdapter<>(getActivity(), R.layout.list_item_quickpad_item, ProductCart.getItems(), this);
    }

    private void refreshAdapter() {

        adapter.setItems(ProductCart.getItems());
    }

    private void handleSearchResult(NovoTaskResult result) {

        if (result.succeeded()) {

            // The loading state ends here only on success; on failure it is replaced by an error
            // state instead.
            getContentHost().stopLoading();

            Product.ProductList list = (Product.ProductList) result.getValue();

            // A null value returns with nothing shown or tracked.
            if (list == null) {
                return;
            }

            trackSearch(list);

            List<Product> products = list.getProducts();

            if (!CollectionUtils.hasItems(products)) {

                OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, R.string.no_products_found);

            } else if (products.size() == 1) {

                // On a single match the product is added straight to the store. The toast then
                // uses the store's total size after the add, not the number of items added.
                ProductCart.addToCart(products.get(0));
                refreshAdapter();

                // Toast
                int itemCount = ProductCart.size();
                String message = getResources().getQuantityString(R.plurals.toast_qp_items_added, itemCount, itemCount);
                showToast(message);

            } else {

                // More than one product so navigate to the results page
                QuickPadSearchPage page = new QuickPadSearchPage();
                // Hands the query and the fetched list to the results page.
                page.applySearch(searchInput.getText().toString(), list);

                getNavigator().pushPage(page);
            }

        } else {

            getContentHost().setContentLoadingFailed(R.string.title_prod_search_error);
        }
    }

    private void handleAddToCartResult(NovoTaskResult result) {

        if (result.succeeded()) {

            // Read before clearQuickPad empties the store, since afterwards the size would be 0;
            // for example, 5 submitted items give a toast for 5.
            int itemCount = ProductCart.size();

            clearQuickPad();

            String message = getResources().getQuantityString(R.plurals.toast_added_to_cart, itemCount, itemCount);
            showToast(message);

        } else {

            // The failure dialog shows the task's error.
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_add_qp_error, result.getError());
        }
    }

    private QtyPickerView.QtyPickerItem toPickerItem(ProductCart.CartItem item) {

        QtyPickerView.QtyPickerItem result;

        result = new QtyPickerView.QtyPickerItem();
        // Keeps the cart item so the callbacks can cast itemTag back to find its id and adapter
        // position.
        result.itemTag = item;

        result.imageUrl = item.product.getThumbnailURL();

        result.description = item.product.getDescription();
        result.quantity = item.quantity;
        result.uom = item.unit;
        result.uomChoices = item.product.getUomTable().getUoms();

        return result;
    }

    private void handleBarcodeResult(Intent data) {

        BarcodeResult result = BarcodeResult.fromIntent(data);

        if (result == null) {
            return;
        }

        String upc = result.getBarcode();

        // An empty barcode is ignored. Otherwise it is searched like typed text, so a single match
        // is added directly.
        if (!StringUtils.isNullOrEmpty(upc)) {

            searchInput.setText(upc);
            performSearch();
        }
    }

    private void trackSearch(Product.ProductList list) {

        PagingInfo paging = list.getPagingInfo();
        // Uses the total across all pages when paging info exists; for example, 240 matches with
        // 20 on this page give 240. Without paging info it counts the products returned.
        int resultCount = (paging == null) ? list.getProducts().size() : paging.getTotalItems();

        AnalyticsHelper.trackSearch(searchInput.getText().toString(), "Products", resultCount, getContext());
    }

    @Override
    public void handleNavigation(NavigationRequest navReq) {

        // Navigation always continues from this page.
        UIUtils.clearFocusIfActive(getContext(), searchInput);
        navReq.continueNavigation();
    }

    @Override
    public void onOptionSelected(OptionDialog dlg, String tag, OptionDialog.Option selection) {

        // Other tags, or any choice but YES, do nothing.
        if (tag.equals(DTAG_CONFIRM_CLEAR_LIST) && selection == OptionDialog.Option.YES) {
            clearQuickPad();
        }
    }

    // ===========================================================
    // Holder
    // ===========================================================

    @Override
    public void bindView(View view, ProductCart.CartItem item, boolean dropDown) {

        // Row views are reused, so the holder is created once per view and kept in its tag.
        QuickPadViewHolder holder = (QuickPadViewHolder) view.getTag();

        if (holder == null) {
            holder = new QuickPadViewHolder(view, getImageLoader(), thumbSize);
            view.setTag(holder);
        }

        holder.bind(item);
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    private class QuickPadQtyCallbacks implements QtyPickerView.QtyPickerViewCallbacks {

        @Override
        public void showQtyPickerDialog(QtyPickerView.QtyPickerItem item) {
            // This fragment is passed as the provider; the dialog reaches qtyCallbacks through
            // getQtyPickerCallbacks.
            QtyPickerDialog.showDialog(getFragmentManager(), item, "QTY_PICKER_DLG", QuickPadFragment.this);
        }

        @Override
        public void onQtyChanged(QtyPickerView.QtyPickerItem item, boolean isReview) {

            // Writes the new quantity and unit to the store by cart item id, then reloads so the
            // row shows the stored values.
            ProductCart.updateItem(((ProductCart.CartItem) item.itemTag).id, item.quantity, item.uom);
            refreshAdapter();
        }

        @Override
        public QtyPickerView.QtyPickerItem getPreviousItem(QtyPickerView.QtyPickerItem currentItem) {

            QtyPickerView.QtyPickerItem result = null;
            ProductCart.CartItem cartItem = (ProductCart.CartItem) currentItem.itemTag;
            // The position is looked up in the adapter on each call. At the first row the index
            // becomes -1 and null is returned.
            int index = adapter.indexOf(cartItem) - 1;

            if (index >= 0) {
                cartItem = (ProductCart.CartItem) adapter.getItem(index);
                result = toPickerItem(cartItem);
            }

            return result;
        }

        @Override
        public QtyPickerView.QtyPickerItem getNextitem(QtyPickerView.QtyPickerItem currentItem) {

            QtyPickerView.QtyPickerItem result = null;
            ProductCart.CartItem cartItem = (ProductCart.CartItem) currentItem.itemTag;
            int index = adapter.indexOf(cartItem) + 1;

            // At the last row the index equals getCount and null is returned; for example, 4 rows
            // with the current one at 3 give 4, so null.
            if (index < adapter.getCount()) {
                cartItem = (ProductCart.CartItem) adapter.getItem(index);
                result = toPickerItem(cartItem);
            }

            return result;
        }
    }

    private class QuickPadViewHolder extends ProductLineHolder {

        @UIOutlet(R.id.qty_picker)
        public QtyPickerView qtyPicker;

        @UIOutlet(R.id.case_qty_view)
        public TextView caseQtyView;

        public QuickPadViewHolder(View v, ImageLoader imageLoader, int thumbSize) {

            super(v, imageLoader, thumbSize);

            // Every row's picker shares the fragment's qtyCallbacks.
            qtyPicker.setCallbacks(qtyCallbacks);
        }

        public void bind(ProductCart.CartItem item) {

            loadImage(item.product.getThumbnailURL());
            setDescription(item.product.getDescription());
            bindPrice(item.product);
            bindAvail(item.product);
            bindShipAvail(item.product);
            bindCustomerPartNumber(item.product.getCustomerPartNumber());
            bindUoms(item.product.getUomTable());

            // The picker gets a fresh item built from the cart item on each bind.
            qtyPicker.setItem(toPickerItem(item));
        }

        @SuppressLint("DefaultLocale")
        private void bindUoms(ProductUOMTable uomTable) {

            List<ProductUOMTable.UOM> list = (uomTable == null) ? null : uomTable.getUoms();
            // The case line shows only for two or more units. With none, one or a null table it is
            // hidden.
            boolean hasMultiple = (CollectionUtils.itemCount(list) > 1);

            if (hasMultiple) {

                List<String> items = new ArrayList<>();

                for (ProductUOMTable.UOM uom : list) {
                    // Each unit is shown as its name with its quantity, and the entries are joined
                    // with two spaces; for example, EA with 1 and CS with 12 give EA (1)  CS (12).
                    items.add(String.format("%s (%d)", uom.getUom(), uom.getQuantity()));
                }

                caseQtyView.setVisibility(View.VISIBLE);
                caseQtyView.setText(context.getResources().getString(R.string.case_qty_label, StringUtils.makeString(items, "  ")));

            } else {

                caseQtyView.setVisibility(View.GONE);
            }
        }
    }
}
