/*
 * Builds REST requests and background tasks for orders, releases, approvals, order email, printing
 * and price overrides, and keeps the order being prepared in a local content provider row. Request
 * methods return either a Loader or a NovoTask that performs the call when run. SaveOrderTask
 * saves the in-progress order by deleting every row and inserting one. loadSubmittalFromDb reads
 * that row back by the column positions in OrderQueryColumns, and clearOverrides edits it in
 * place. Customer calls such as loadOrders and submitOrder read the ship-to id from SessionManager
 * when the request is built.
 */
package com.welviro.oetouch.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.support.v4.content.Loader;

import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.loaders.OrderSubmittalLoader;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Approval;
import com.welviro.oetouch.model.ApprovalRequest;
import com.welviro.oetouch.model.ApprovalRequestSubmittal;
import com.welviro.oetouch.model.BasicEmailMessage;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderConfirmation;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.PriceOverride;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.provider.ProviderContract.OrderAddlContract;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectListRequest;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.tasks.NovoAsyncTask;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonParcelable;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class OrderManager
{
    /**
     * Each code is sent as the ordertype query value in loadOrders, so Invoices goes out as
     * ordertype=2; ARInvoices also enables the AR parameters there.
     */
    public static enum OrderType
    {
        Bids(0),
        Open(1),
        Invoices(2),
        All(3),
        ARInvoices(4);

        int code;

        private OrderType(int code)
        {
            this.code = code;
        }

        public String getCode()
        {
            return Integer.toString(code);
        }
    }

    /**
     * Its code goes out as searchtype only when the search text is non-empty, so the default All
     * alone adds nothing to the request.
     */
    public static enum OrderSearchField
    {
        OrderId(0),
        CustPO(1),
        RelNum(2),
        All(3);

        int code;

        private OrderSearchField(int code)
        {
            this.code = code;
        }

        public String getCode()
        {
            return Integer.toString(code);
        }
    }

    /**
     * Its code is sent as itemtype alongside itemtext, again only when the item text is non-empty.
     */
    public static enum ProductSearchType
    {
        CustPN(0),
        CatNum(1),
        Keyword(2),
        ProdId(3);

        int code;

        ProductSearchType(int code)
        {
            this.code = code;
        }

        public String getCode()
        {
            return Integer.toString(code);
        }
    }

    /**
     * Holds the order search criteria in one object that can travel in a Parcel through
     * JsonParcelable; loadOrders turns the fields that are set into query values.
     */
    public static class OrderSearchInfo extends JsonParcelable
    {
        /**
         * The Jackson JsonIgnore annotation keeps this Parcelable creator out of the object's JSON
         * form.
         */
        @JsonIgnore
        public static final Parcelable.Creator<OrderSearchInfo> CREATOR = JsonParcelable.creatorFor(OrderSearchInfo.class);

        /**
         * With these defaults an untouched instance searches every order type. Only fields that
         * loadOrders finds null or empty are left out of the request.
         */
        public OrderType orderType = OrderType.All;
        public OrderSearchField searchType = OrderSearchField.All;
        public String searchText;
        public ProductSearchType itemType = ProductSearchType.ProdId;
        public String itemText;
        public String searchProduct;
        /**
         * These two values are read only when orderType is ARInvoices and are ignored for every
         * other order type.
         */
        public ArManager.ArCustomerType arCustType;
        public Date arAsOfDate;
        public Date startDate;
        public Date endDate;
        public boolean includeClosed;
        public boolean includeReleased;
        public String custId;

        /**
         * Produces a multi-line summary of the main criteria, one labelled line each, with the
         * dates passed through DateFormatter.
         */
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("Order Type: ").append(orderType).append("\n")
                    .append("Search Type: ").append(searchType).append("\n")
                    .append("Search Text: ").append(searchText).append("\n")
                    .append("Search Prd Type: ").append(itemType).append("\n")
                    .append("Search Product: ").append(searchProduct).append("\n")
                    .append("Start Date: ").append(DateFormatter.format(startDate)).append("\n")
                    .append("End Date: ").append(DateFormatter.format(endDate)).append("\n")
                    .append("Cust Id: ").append(custId);
            return builder.toString();
        }
    }

    /**
     * Loads any open orders, bids or invoices for the given customer
     */
    public static Loader<List<Order>> loadOrders(Context context,
                                                 OrderSearchInfo orderSearchInfo)
    {
        // The base request always carries the ship-to id in the path and the order type, e.g.
        // /sales/customers/C1/orders?ordertype=3 for the default All.
        ObjectListRequest<Order, Order.OrderList>
                orderParams = ObjectListRequest.GET("/sales/customers", Order.class, Order.OrderList.class)
                .appendPathComponent(SessionManager.getShipToId())
                .appendPathComponent("orders")
                .addQueryParam("ordertype", orderSearchInfo.orderType.getCode());

        // Search type and text are added as a pair, so searchText PO123 with CustPO adds
        // searchtype=1&searchtext=PO123.
        if (!StringUtils.isNullOrEmpty(orderSearchInfo.searchText))
        {
            orderParams.addQueryParam("searchtype", orderSearchInfo.searchType.getCode())
                    .addQueryParam("searchtext", orderSearchInfo.searchText);
        }

        if (!StringUtils.isNullOrEmpty(orderSearchInfo.itemText))
        {
            orderParams.addQueryParam("itemtype", orderSearchInfo.itemType.getCode())
                    .addQueryParam("itemtext", orderSearchInfo.itemText);
        }

        // Each date bound is added on its own: a start date alone yields only stdt, leaving the
        // range open at the end.
        if (orderSearchInfo.startDate != null)
        {
            orderParams.addQueryParam("stdt", DateFormatter.format(orderSearchInfo.startDate));
        }

        if (orderSearchInfo.endDate != null)
        {
            orderParams.addQueryParam("edt", DateFormatter.format(orderSearchInfo.endDate));
        }

        // A non-empty custId is sent as searchst, in addition to the ship-to id already in the
        // path.
        if (!StringUtils.isNullOrEmpty(orderSearchInfo.custId))
        {
            orderParams.addQueryParam("searchst", orderSearchInfo.custId);
        }

        // AR invoice searches carry the customer type and as-of date
        if (orderSearchInfo.orderType == OrderType.ARInvoices)
        {
            // Either AR value may be absent; each is added only when set.
            if (orderSearchInfo.arCustType != null)
            {
                orderParams.addQueryParam("arCustType", orderSearchInfo.arCustType.getCode());
            }

            if (orderSearchInfo.arAsOfDate != null)
            {
                orderParams.addQueryParam("arAsOfDate", DateFormatter.format(orderSearchInfo.arAsOfDate));
            }
        }

        return NovoLoader.loaderFor( context, orderParams);
    }

    /**
     * Shared by fetchOrderRelease and loadOrderRelease, so both ask for the same release with
     * subtotals, e.g. /sales/orders/O1/releases/R2?subtotals=YES.
     */
    private static ObjectRequest<OrderRelease> buildReleaseRequest(Context context,
                                                                   String orderId,
                                                                   String releaseId)
    {
        return ObjectRequest.GET("/sales/orders", OrderRelease.class)
                .appendPathComponent(orderId)
                .appendPathComponent("releases")
                .appendPathComponent(releaseId)
                .addQueryParam("subtotals", "YES");
    }

    /**
     * Fetches the release for the given order and release ID
     */
    public static NovoTask fetchOrderRelease(Context context, String orderId, String releaseId)
    {
        ObjectRequest<OrderRelease> request = buildReleaseRequest(context, orderId, releaseId);
        // Returns a task rather than a loader, for callers that fetch the release outside a
        // Loader.
        return new NovoRestTask<>(request);
    }

    /**
     * Reads the ship branch from the saved order row, or returns whatever a new OrderSubmittal
     * holds when no row exists.
     */
    public static String getDefaultShipBranch(Context context)
    {
        OrderSubmittal submittal = new OrderSubmittal();
        submittal.setShippingAddress(new Address());

        loadSubmittalFromDb(context, submittal);

        return submittal.getShipBranch();
    }

    /**
     * Loads open approvals
     */
    public static Loader<List<Approval>> loadApprovals(Context context)
    {
        // Unlike the customer calls, this adds no ship-to id and no query value.
        return NovoLoader.loaderFor(context, ObjectListRequest.GET("/approvals", Approval.class, Approval.ApprovalList.class));
    }

    public static Loader<OrderSubmittal> loadOrderSubmittal(Context context)
    {
        // Delegates to OrderSubmittalLoader rather than to a REST request.
        return new OrderSubmittalLoader(context);
    }

    /**
     * Sets up an async task to persist order info for submission
     */
    public static NovoTask saveOrder(OrderSubmittal orderSubmittal)
    {
        // Only constructs the task; nothing is written until the caller runs it.
        return new SaveOrderTask(orderSubmittal);
    }

    /**
     * Deletes all persisted order information
     */
    static void deleteOrders(ContentResolver contentResolver)
    {
        // A null selection and null arguments match every row under the order URI, so this clears
        // all saved order data.
        contentResolver.delete(OrderAddlContract.contentUri, null, null);
    }

    /**
     * Replaces persisted order information.
     */
    private static class SaveOrderTask extends NovoAsyncTask<Void>
    {
        private final OrderSubmittal submittal;

        public SaveOrderTask(OrderSubmittal submittal)
        {
            this.submittal = submittal;
        }

        @Override
        protected Void performTask(Context context) throws Exception
        {
            // These column names must match OrderQueryColumns, because loadSubmittalFromDb reads
            // them by position.
            ContentValues values = new ContentValues();
            values.put("customer_po", submittal.getCustomerPo());
            values.put("release_number", submittal.getReleaseNumber());
            // A missing required date is stored as a null column. loadSubmittalFromDb detects that
            // with isNull and keeps the submittal's own value.
            values.put("required_dt", toTimestamp(submittal.getRequiredDate()));
            values.put("ship_via", submittal.getShipVia());
            values.put("ship_branch", submittal.getShipBranch());
            values.put("order_status", submittal.getOrderStatus());
            values.put("ship_instructions", submittal.getShipInstr());
            values.put("internal_notes", submittal.getInternalNotes());
            values.put("orderby_phone_ovrd", submittal.getOrderByPhone());
            values.put("orderby_email_ovrd", submittal.getOrderByEmail());
            values.put("orderby_ovrd", submittal.getOrderByOverride());
            Date date = submittal.getBidFollowupDate();
            // A missing follow-up date is stored as 0 instead, and the reader treats only values
            // above 0 as a date.
            values.put("followup_date", date != null ? date.getTime() : 0L);
            values.put("followup_note", submittal.getBidFollowupNotes());

            // The shipping address must be non-null here; each of its parts is saved as an
            // override column.
            Address address = submittal.getShippingAddress();
            values.put("st_addr1_ovrd", address.getAddressLine1());
            values.put("st_addr2_ovrd", address.getAddressLine2());
            values.put("st_city_ovrd", address.getLocality());
            values.put("st_st_ovrd", address.getRegion());
            values.put("st_zip_ovrd", address.getPostalCode());

            ContentResolver contentResolver = context.getContentResolver();
            // Deleting before inserting leaves a single row after a successful run, which is the
            // row the readers take with moveToFirst.
            deleteOrders(contentResolver);
            contentResolver.insert(OrderAddlContract.contentUri, values);

            return null;
        }

        /**
         * Returns a boxed Long so that a null date becomes a null column value rather than 0.
         */
        private Long toTimestamp(Date date)
        {
            return date == null ? null : date.getTime();
        }
    }

    /**
     * Loads the order release so the order can be resubmitted
     */
    public static Loader<OrderRelease> loadOrderRelease(Context context,
                                                        String orderId,
                                                        String releaseId)
    {
        // Uses the same request as fetchOrderRelease but delivers it through a Loader.
        return NovoLoader.loaderFor(context, buildReleaseRequest(context, orderId, releaseId));
    }

    /**
     * Updates the release header
     */
    public static NovoTask updateOrderHeader(OrderRelease orderRelease)
    {
        return updateOrderRelease(orderRelease, "updateOrderHeader");
    }

    /**
     * Updates the line items
     */
    public static NovoTask updateOrderLines(OrderRelease orderRelease)
    {
        return updateOrderRelease(orderRelease, "updateOrderLines");
    }

    /**
     * Takes the order and release ids from the release's own order, then PUTs the whole release to
     * e.g. /sales/orders/O1/releases/R2/updateOrderHeader. Header and line updates both go through
     * here and differ only in the last path segment.
     */
    private static NovoTask updateOrderRelease(OrderRelease orderRelease, String action)
    {
        String orderId = orderRelease.getOrder().getOrderId();
        String releaseId = orderRelease.getOrder().getOrderReleaseId();
        ObjectRequest<OrderRelease> request = ObjectRequest.PUT("/sales/orders/", OrderRelease.class)
                .appendPathComponent(orderId)
                .appendPathComponent("releases")
                .appendPathComponent(releaseId)
                .appendPathComponent(action)
                .setRequestObject(orderRelease);

        return new NovoRestTask<>(request);
    }

    /**
     * Posts the order submittal to the service and performs the submittal action
     */
    public static NovoTask submitOrder(OrderSubmittal orderSubmittal)
    {
        // The ship-to id is read when the task is created, and the response body is parsed as an
        // OrderConfirmation.
        ObjectRequest<OrderConfirmation> submitOrder = ObjectRequest.POST("/sales/customers", OrderConfirmation.class)
                .appendPathComponent(SessionManager.getShipToId())
                .appendPathComponent("orders")
                .setRequestObject(orderSubmittal);

        return new NovoRestTask<>(submitOrder);
    }

    public static Loader<ApprovalRequest> loadApprovalRequest(String approvalId, Context context)
    {
        // Fetches one approval request by id from /approvals/approvalrequest/{approvalId}.
        return NovoLoader.loaderFor(context, ObjectRequest.GET("/approvals/approvalrequest", ApprovalRequest.class)
                .appendPathComponent(approvalId));
    }

    /**
     * Puts the approval request submittal to the service
     */
    public static NovoTask submitApprovalRequest(ApprovalRequestSubmittal approvalRequestSubmittal)
    {
        // The URL has no id segment, so all request data goes in the submittal body; the reply is
        // read as an ApprovalRequest.
        ObjectRequest<ApprovalRequest> submitApproval = ObjectRequest.PUT("/approvals/orderapproval", ApprovalRequest.class)
                .setRequestObject(approvalRequestSubmittal);

        return new NovoRestTask<>(submitApproval);
    }

    /**
     * Sets up an AsyncTask that issues the service call to send an approval
     */
    public static NovoTask sendApproval(String approvalId)
    {
        // No response object is mapped, since the result type is Void.
        ObjectRequest<Void> request = ObjectRequest.GET("/approvals", Void.class)
                .appendPathComponent(approvalId)
                .appendPathComponent("sendapproval");

        return new NovoRestTask<>(request);
    }

    /**
     * Sets up an AsyncTask for fetching and caching products associated with an approval request
     */
    public static NovoTask cacheApprovalProducts(ApprovalRequest approvalRequest)
    {
        return new CacheApprovalProductsTask(approvalRequest);
    }

    /**
     * Sets up an async task for deleting approvals
     */
    public static NovoTask deleteApprovals(List<Approval> approvals)
    {
        return new DeleteApprovalsTask(approvals);
    }

    /**
     * Sets up an AsyncTask to issue the API call to send the order email
     */
    public static NovoTask sendOrderEmail(String orderId, String recipientEmailAddress, String message)
    {
        BasicEmailMessage emailMessage = new BasicEmailMessage();
        emailMessage.setEmailAddress(recipientEmailAddress);
        emailMessage.setMessage(message);

        // The recipient and the message travel as a BasicEmailMessage body in a PUT to
        // /sales/orders/{orderId}/sendemail.
        ObjectRequest<Void> request = ObjectRequest.PUT("/sales/orders", Void.class)
                .appendPathComponent(orderId)
                .appendPathComponent("sendemail")
                .setRequestObject(emailMessage);

        return new NovoRestTask<>(request);
    }

    /**
     * Creates a task for issuing the API call to print an order
     */
    public static NovoTask printOrder(Context context, String orderId)
    {
        SalespersonSettings settings = SettingsManager.loadSettings(context);
        // Missing printer settings become empty strings, so both query values are always sent,
        // possibly empty.
        String printer = StringUtils.emptyIfNull(settings.getPrinterId());
        String printerLocation = StringUtils.emptyIfNull(settings.getPrinterLocationId());

        ObjectRequest<Void> request = ObjectRequest.POST("/sales/orders", Void.class)
                .appendPathComponent(orderId)
                .appendPathComponent("printorder")
                .addQueryParam("printer", printer)
                .addQueryParam("printerlocation", printerLocation);

        return new NovoRestTask<>(request);
    }

    /**
     * Deletes approvals through the API
     */
    private static class DeleteApprovalsTask extends NovoAsyncTask<List<Approval>>
    {
        private final List<Approval> approvals;

        private DeleteApprovalsTask(List<Approval> approvals)
        {
            this.approvals = approvals;
        }

        @Override
        protected List<Approval> performTask(Context context) throws Exception
        {
            // Stays null if the list is empty, if the first call fails, or if no reply carries a
            // body.
            List<Approval> latestApprovals = null;

            // Approvals are deleted one request at a time, in list order.
            for (Approval approval : approvals)
            {
                ObjectListRequest<Approval, Approval.ApprovalList> request =
                        ObjectListRequest.DELETE("approvals", Approval.class, Approval.ApprovalList.class)
                                .appendPathComponent(approval.getApprovalId())
                                .appendPathComponent("approval");

                NovoRestCall.Response<Approval.ApprovalList> response = new NovoRestCall<>(request).execute(context);
                // The first failure records the error and stops the loop, so later approvals are
                // not attempted. For example, with three approvals and the second failing, the
                // list from the first reply is returned along with the error.
                if (response.error != null)
                {
                    setError(response.error);
                    break;
                }

                if (response.result != null)
                {
                    // Each reply carries an approval list, and only the last successful one is
                    // kept as the result.
                    latestApprovals = response.result.getApprovals();
                }
            }

            return latestApprovals;
        }
    }

    /**
     * Caches approval request products
     */
    private static class CacheApprovalProductsTask extends NovoAsyncTask<Integer>
    {
        private final ApprovalRequest approvalRequest;

        private CacheApprovalProductsTask(ApprovalRequest approvalRequest)
        {
            this.approvalRequest = approvalRequest;
        }

        @Override
        protected Integer performTask(Context context) throws Exception
        {
            int count = 0;

            // A null request, or one without products, returns 0 without any network call.
            if (approvalRequest == null ||
                CollectionUtils.itemCount(approvalRequest.getProducts()) == 0)
            {
                return count;
            }

            List<String> productIds = new ArrayList<>();
            // Collects each product id once, keeping first-seen order, so items A, A, B produce
            // the ids A and B.
            for (ApprovalRequest.Item product : approvalRequest.getProducts())
            {
                if (!productIds.contains(product.getProductId()))
                {
                    productIds.add(product.getProductId());
                }
            }

            // get the products
            NovoRestCall.Response<Product.ProductList> response = ProductRequests.fetchProductsByPns(context, productIds, 10);
            // On a fetch error the error is recorded and 0 is returned; nothing is written to the
            // cart.
            if (response.error != null)
            {
                setError(response.error);
                return count;
            }

            // An empty product list also ends with 0 and no cart write.
            List<Product> products = response.result.getProducts();
            if (!CollectionUtils.hasItems(products))
            {
                return count;
            }

            // build the cart lines to store
            List<CartManager.CartLineItem> itemsToCache = buildCacheLines(products);

            // store the new item counts and return
            count = itemsToCache.size();
            // The count is the number of cart lines inserted, which can exceed the number of
            // distinct products when an id repeats.
            CartManager.insertItems(itemsToCache, context.getContentResolver());

            return count;
        }

        @Override
        protected void onResult(Integer result, Exception error)
        {
            // Notifies the cart count change on every completion, including errors and zero
            // counts, before the base class handles the result.
            CartManager.notifyCartCountChanged();

            super.onResult(result, error);
        }

        /**
         * Builds a cart line for each request item that matches one of the fetched products
         */
        private List<CartManager.CartLineItem> buildCacheLines(List<Product> products)
        {
            List<CartManager.CartLineItem> cacheItems = new ArrayList<>();

            // Walks the request items rather than the products, so each repeated item gets its own
            // line and items with no fetched product are skipped. For example, items A, A, B with
            // only A fetched give two lines.
            for (ApprovalRequest.Item requestItem : approvalRequest.getProducts())
            {
                for (Product product : products)
                {
                    if (product.getProductId().equals(requestItem.getProductId()))
                    {
                        // The unit of measure comes from the request item, not from the fetched
                        // product, and so does the line quantity.
                        ProductUOMTable.UOM uom = new ProductUOMTable.UOM();
                        uom.setQuantity(requestItem.getUomQty());
                        uom.setUom(requestItem.getUom());

                        cacheItems.add(new CartManager.CartLineItem(product, requestItem.getQuantity(), uom));
                        // Stops at the first matching product, so a product id returned twice
                        // still yields only one line per item.
                        break;
                    }
                }
            }

            return cacheItems;
        }
    }

    /**
     * Posts a price override for the cart
     */
    public static NovoTask changePrice(PriceOverride priceOverride)
    {
        // Posts the override and reads the reply back as a PriceOverride.
        ObjectRequest<PriceOverride> request = ObjectRequest.POST("sales/cart/changePrice", PriceOverride.class)
                .setRequestObject(priceOverride);

        return new NovoRestTask<>(request);
    }

    private interface OrderQueryColumns
    {
        /**
         * loadSubmittalFromDb reads these columns by index, so their positions matter. Index 0 is
         * _id, 9 to 13 are the address overrides, 14 to 16 are the order-by overrides, and 17 and
         * 18 are the follow-up date and note. Inserting or reordering an entry shifts every later
         * index.
         */
        String[] projection = new String[]
                {
                        "_id",
                        "customer_po",
                        "release_number",
                        "required_dt",
                        "order_status",
                        "ship_via",
                        "ship_branch",
                        "ship_instructions",
                        "internal_notes",
                        "st_addr1_ovrd",
                        "st_addr2_ovrd",
                        "st_city_ovrd",
                        "st_st_ovrd",
                        "st_zip_ovrd",
                        "orderby_phone_ovrd",
                        "orderby_email_ovrd",
                        "orderby_ovrd",
                        "followup_date",
                        "followup_note",
                };

        /**
         * Used by clearOverrides, which needs only the row id.
         */
        String[] idProjection = new String[]{"_id"};
    }

    /**
     * Clears the ship-to address and order-by contact overrides of the persisted order
     */
    static void clearOverrides(Context context)
    {
        // Only the first row is changed; when there is no saved row, nothing happens.
        Cursor cursor = null;
        try
        {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(OrderAddlContract.contentUri,
                    OrderQueryColumns.idProjection, null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                long id = cursor.getLong(0);
                // The cursor is closed before the update and set to null, so the finally block
                // does not close it a second time.
                cursor.close();
                cursor = null;

                // Only the ship-to address and order-by columns are nulled; the PO, dates, notes
                // and ship settings stay as saved.
                ContentValues contentValues = new ContentValues();
                contentValues.putNull("st_addr1_ovrd");
                contentValues.putNull("st_addr2_ovrd");
                contentValues.putNull("st_city_ovrd");
                contentValues.putNull("st_st_ovrd");
                contentValues.putNull("st_zip_ovrd");
                contentValues.putNull("orderby_phone_ovrd");
                contentValues.putNull("orderby_email_ovrd");
                contentValues.putNull("orderby_ovrd");

                // Targets the row by its _id, e.g. the selection _id = ? with the argument 1.
                contentResolver.update(OrderAddlContract.contentUri, contentValues,
                        "_id = ?", new String[]{Long.toString(id)});
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Copies the first saved order row onto the given submittal; when there is no row, the
     * submittal is left unchanged.
     */
    public static void loadSubmittalFromDb(Context context, OrderSubmittal submittal)
    {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try
        {
            cursor = contentResolver.query(OrderAddlContract.contentUri,
                    OrderQueryColumns.projection, null, null, null);

            // Only the first row is read, which matches the single row that SaveOrderTask leaves.
            if (cursor != null && cursor.moveToFirst())
            {
                if (cursor.getString(9) != null)
                {
                    Address address = submittal.getShippingAddress();
                    address.setAddressLine1(cursor.getString(9));
                    address.setAddressLine2(cursor.getString(10));
                    address.setLocality(cursor.getString(11));
                    address.setRegion(cursor.getString(12));
                    address.setPostalCode(cursor.getString(13));
                }
                submittal.setCustomerPo(cursor.getString(1));
                submittal.setReleaseNumber(cursor.getString(2));
                // A null required date keeps the submittal's default.
                if (!cursor.isNull(3))
                {
                    submittal.setRequiredDate(new Date(cursor.getLong(3)));
                }
                submittal.setShipVia(cursor.getString(5));
                submittal.setShipBranch(cursor.getString(6));
                // Order status comes from index 4 and ship via from index 5, following the
                // projection order rather than the order of these setters.
                submittal.setOrderStatus(cursor.getString(4));
                submittal.setShipInstr(cursor.getString(7));
                submittal.setInternalNotes(cursor.getString(8));
                submittal.setOrderByPhone(cursor.getString(14)); // may be null.
                submittal.setOrderByEmail(cursor.getString(15));
                submittal.setOrderByOverride(cursor.getString(16));
                long followupValue = cursor.getLong(17);
                // Values of 0 or below, including the 0 that SaveOrderTask writes when there is no
                // date, leave the follow-up date unset.
                if (followupValue > 0)
                {
                    submittal.setBidFollowupDate(new Date(followupValue));
                }
                submittal.setBidFollowupNotes(cursor.getString(18));
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
}
