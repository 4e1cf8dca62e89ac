/*
 * Shows one approval request: its id and sent date and time in a header, and its product lines in
 * a list. setApproval supplies the id, date and time before the page is shown; they are kept
 * across recreation through the saved-state bundle and drive both the header text and the loader
 * that fetches the request. The loaded request lives only in the inner adapter, which feeds the
 * list, the row taps and the add-to-cart action. Two menu actions start background tasks, id 1 to
 * hand the request's products to OrderManager.cacheApprovalProducts and id 2 to resend the
 * approval, and onTaskFinished routes their results by that id. Tapping a row pushes a product
 * detail page for that line's product.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.model.ApprovalRequest;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.holders.ProductLineHolder;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.Date;

/**
 * Detail page for an approval
 */
public class ApprovalDetailPage extends PageFragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<ApprovalRequest>,
        TaskManager.TaskManagerCallbacks {

    @UIOutlet(R.id.oid_view)
    private TextView oidView;

    @UIOutlet(R.id.sent_at_view)
    private TextView sentAtView;

    @UIOutlet(R.id.list_view)
    private ListView listView;

    /**
     * Created in onCreateView, so it is null until the view exists; addToCart checks for that
     * before reading the request.
     */
    private ApprovalItemsAdapter adapter;

    /**
     * These three values come from setApproval or from the saved bundle in onCreate, and are
     * written back in onSaveInstanceState.
     */
    private String approvalId;
    private Date approvalDate;
    private String approvalTime;
    /**
     * Pixel size of the 64 dp row thumbnails, computed in onCreateView and handed to every row
     * holder the adapter creates.
     */
    private int thumbSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has a bundle here; a freshly pushed page keeps whatever
        // setApproval stored.
        if (savedInstanceState != null) {
            approvalId = savedInstanceState.getString("approval_id");

            // onSaveInstanceState writes this key only for a non-null date, so a missing key reads
            // back as 0 and becomes a null date.
            long ms = savedInstanceState.getLong("approval_date", 0);
            approvalDate = ms != 0 ? new Date(ms) : null;
            approvalTime = savedInstanceState.getString("approval_time");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0; onCreateLoader reads approvalId, so setApproval (or the restore in
        // onCreate) must already have run by this point.
        getLoaderManager().initLoader(0, null, this);
        // Registers this page so that results of tasks 1 and 2 started below come back to
        // onTaskFinished.
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflatePage(inflater, container, R.layout.page_approval_det, R.id.content_host);

        // Converts 64 dp to pixels for the current display before any row holder is created.
        thumbSize = UIUtils.dpToPixels(64, getActivity());

        adapter = new ApprovalItemsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Configure the content host
        getContentHost().setContentSource(adapter);

        // Assign initial field values
        oidView.setText(approvalId);

        // The header is built from the formatted date plus approvalTime through
        // R.string.label_approval_at; with no date the header is cleared and approvalTime is not
        // shown even if it was set.
        if (approvalDate != null) {
            String dateStr = DateFormatter.format(approvalDate);
            String sentAtStr = getResources().getString(R.string.label_approval_at, dateStr, approvalTime);
            sentAtView.setText(sentAtStr);
        }
        else {
            sentAtView.setText(null);
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Open product details
        ApprovalRequest.Item item = (ApprovalRequest.Item)adapter.getItem(position);
        // Rows exist only while a request is loaded, so getItem has a request to read here; the
        // null check skips a null entry in the product list.
        if (item != null) {
            ProductDetailPage productDetail = new ProductDetailPage();
            // Only the product id is passed; the other two product details are left null.
            productDetail.setProductInfo(item.getProductId(), null, null);
            productDetail.setOrigin(ProductDetailPage.Origin.OrderApproval);
            getNavigator().pushPage(productDetail);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (approvalId != null) {
            outState.putString("approval_id", approvalId);
        }
        if (approvalDate != null) {
            outState.putLong("approval_date", approvalDate.getTime());
        }
        if (approvalTime != null) {
            outState.putString("approval_time", approvalTime);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // These ids come from R.menu.approval_detail, installed in configureActionBar; each
        // returns true to mark the item handled.
        switch (menuItem.getItemId()) {
            case R.id.menu_add_to_cart: {
                addToCart();
                return true;
            }

            case R.id.menu_resend: {
                resendApproval();
                return true;
            }
        }

        // Any other menu item is left to the base page.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.title_approval_det);
        config.setMenuRes(R.menu.approval_detail);
    }

    @Override
    @NonNull
    public Loader<ApprovalRequest> onCreateLoader(int id, Bundle args) {
        // Without an id there is nothing to fetch, so no loading indicator is started and a null
        // loader is returned instead.
        if (approvalId != null) {
            // The indicator started here is stopped in onLoadFinished on success or in
            // onLoaderReset.
            getContentHost().startLoading();
            return OrderManager.loadApprovalRequest(approvalId, getActivity());
        }

        return NovoLoader.nullLoader(getContext());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ApprovalRequest> loader, ApprovalRequest data) {
        // On success the request goes to the adapter and the list redraws; on failure the content
        // host shows its error and the list is emptied.
        if (NovoLoader.loadSucceeded(loader)) {
            getContentHost().stopLoading();
            adapter.setRequest(data);
        }
        else {
            getContentHost().showError();
            adapter.setRequest(null);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ApprovalRequest> loader) {
        // Clears the adapter so the list drops the data of the loader that is going away.
        getContentHost().stopLoading();
        adapter.setRequest(null);
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {

        // Ids match those given to startTask in addToCart (1) and resendApproval (2); any other id
        // is ignored.
        switch (taskId) {
            case 1: {
                handleAddToCartResult(result);
                break;
            }

            case 2: {
                handleResendResult(result);
                break;
            }
        }
    }

    /**
     * Call this before the page is shown; the id feeds the loader and the header, and the date and
     * time feed the sent-at line.
     */
    public void setApproval(String approvalId, Date approvalDate, String approvalTime) {
        this.approvalId = approvalId;
        this.approvalDate = approvalDate;
        this.approvalTime = approvalTime;
    }

    private void addToCart() {
        // Nothing can be added before the view exists or before the request has loaded.
        if (adapter == null
                || adapter.getRequest() == null) {
            return;
        }

        NovoTask cacheTask = OrderManager.cacheApprovalProducts(adapter.getRequest());
        // On success handleAddToCartResult stops this indicator and opens the cart; on failure it
        // replaces it with an error message.
        getContentHost().startLoading();
        getTaskManager().startTask(cacheTask, 1);
    }

    private void resendApproval() {
        // Resending needs only the id, not the loaded request, so it still works after a failed
        // load.
        if (StringUtils.isNullOrEmpty(approvalId)) {
            return;
        }

        NovoTask resendTask = OrderManager.sendApproval(approvalId);
        getContentHost().startLoading();
        getTaskManager().startTask(resendTask, 2);
    }

    private void handleAddToCartResult(NovoTaskResult result) {
        if (result.succeeded()) {
            getContentHost().stopLoading();
            getNavigator().navigateToPageId(PageId.Cart);
        }
        else {
            getContentHost().setContentLoadingFailed(R.string.title_add_to_cart_error);
        }
    }

    private void handleResendResult(NovoTaskResult result) {
        if (result.succeeded()) {
            getContentHost().stopLoading();
            showToast(R.string.label_approval_resent);
        }
        else {
            getContentHost().setContentLoadingFailed(R.string.label_approval_resend_error);
        }
    }

    //region Approval ItemsAdapter

    private class ApprovalItemsAdapter extends BaseAdapter {
        /**
         * Null before the first load, after a failed load and after a reset; getCount then reports
         * no rows.
         */
        private ApprovalRequest request;

        public ApprovalRequest getRequest() {
            return request;
        }

        public void setRequest(ApprovalRequest request) {
            this.request = request;
            // Tells the list to rebuild its rows from the new request, or to empty itself when the
            // request is null.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return request != null ? CollectionUtils.itemCount(request.getProducts()) : 0;
        }

        @Override
        public Object getItem(int position) {
            // Not null-checked: the list asks only for positions below getCount, which is 0 while
            // request is null.
            return request.getProducts().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; nothing else identifies a line.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ApprovalItemHolder holder;

            // Rows are recycled: a holder is created once per inflated view, stored in its tag and
            // rebound on each reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_product, parent, false);
                holder = new ApprovalItemHolder(convertView, getImageLoader(), thumbSize);
                convertView.setTag(holder);
            }
            else {
                holder = (ApprovalItemHolder)convertView.getTag();
            }

            holder.bindItem((ApprovalRequest.Item)getItem(position));
            return convertView;
        }
    }

    //endregion

    //region Approval Item holder class

    private static class ApprovalItemHolder extends ProductLineHolder {

        /**
         * Sets up the shared product row for a read-only approval line: quantity and extended
         * price are shown, while the add-to-cart control and both availability displays are
         * hidden.
         */
        private ApprovalItemHolder(View parent, ImageLoader imageLoader, int thumbSize) {
            super(parent, imageLoader, thumbSize);

            setAddToCartVisible(false);
            setQtyVisible(true);
            setPriceMode(PriceMode.ExtendedPrice);
            setAvailVisible(false);
            setShipAvailVisible(false);
        }

        /**
         * Fills the row from one approval line: image URL, description, quantity with its unit,
         * and price.
         */
        public void bindItem(ApprovalRequest.Item item) {
            loadImage(item.getUrl());
            setDescription(item.getDescription());
            bindQuantity(item.getQuantity(), item.getUom());
            bindExtPrice(item.getPrice());
        }
    }

    //endregion
}
