/*
 * Keeps the shopping cart as rows in a content provider table and moves it between those rows, the
 * pricing server and the saved-cart service. The public static methods only build tasks.
 * CartUpdateTask runs one change chosen by an operation code, may recount rows, and may then
 * reprice every priced row with one POST whose results applyPrices writes back. Rows that have a
 * parent_id form a one-level tree: addChildItems inserts required products under a new parent,
 * recalcChildQuantities ties their quantities to the parent, and loadCartRows regroups them. The
 * static cartCount is refreshed after changes and pushed to weakly held CartListener objects.
 */
package com.welviro.oetouch.managers;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;

import com.welviro.oetouch.model.AuthBranch;
import com.welviro.oetouch.model.CartItemPrice;
import com.welviro.oetouch.model.CartItemPriceId;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.PriceOverride;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductCost;
import com.welviro.oetouch.model.ProductPackInfo;
import com.welviro.oetouch.model.ProductPrice;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.RelatedProduct;
import com.welviro.oetouch.model.SavedCartItem;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.provider.ProviderContract.CartItemsContract;
import com.welviro.oetouch.util.CartUtils;
import com.welviro.oetouch.util.LogUtils;
import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.tasks.NovoAsyncTask;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Almost everything here is static. The single instance returned by getInstance exists only to own
 * the listener list.
 */
public class CartManager {
    private static final String TAG = LogUtils.makeLogTag ("CartManager");

    /**
     * Holds the last result of countRows with custom "C" rows left out. reloadCart, insertItems
     * and FetchSavedCartTask store that result as is, including its -1 failure value.
     * CartUpdateTask and CartCountTask store only non-negative counts.
     */
    private static int cartCount;

    /**
     * Listeners are held weakly, so registering does not keep them alive. notifyListeners drops
     * references whose listener has been collected.
     */
    private List<WeakReference<CartListener>> listeners = new ArrayList<> ();

    //region Interfaces


    public interface CartColumns {
        /**
         * loadCartRows and buildPriceIds read this projection by position (0 = _id through 27 =
         * parent_qty_mult). Inserting or reordering a name shifts every index used there.
         */
        String[]
            columns =
            {"_id", "product_id", "product_desc", "quantity",
                "uom", "uom_qty", "price", "unit_price",
                "price_uom", "price_per_qty", "thumbnail_url", "comment",
                "sell_pack_qty", "avail_type", "avail_cmt", "cogs_cost",
                "comm_cost", "cogs_gp", "comm_gp", "current_basis",
                "current_formula", "unit_cogs_cost", "unit_comm_cost", "basis_name_list", "has_prc_ovrd",
                "is_expanded", "parent_id", "parent_qty_mult"};
    }

    private interface QuantityColumns {
        /**
         * addChildItems and recalcChildQuantities read these by position: 1 is quantity, 2 is
         * uom_qty and 3 is parent_qty_mult.
         */
        String[] columns = {"_id", "quantity", "uom_qty", "parent_qty_mult"};
    }

    //endregion

    public static NovoTask addCustomItem (String description) {
        // A custom line is a zero-priced product with id "C" and an empty UOM. buildPriceIds skips
        // "C", so repricing never touches it, and countRows with includeCustomItems false leaves
        // it out of cartCount.
        ProductPrice productPrice = new ProductPrice ();
        productPrice.setUnitPrice (0.0);
        productPrice.setPrice (0.0);
        productPrice.setUom ("");
        productPrice.setPricePerQty (1);
        Product customProduct = new Product ();
        customProduct.setProductId ("C");
        customProduct.setDescription (description);
        customProduct.setPrice (productPrice);
        ProductUOMTable.UOM uom = new ProductUOMTable.UOM ();
        uom.setUom ("");
        uom.setQuantity (1);
        // The line holds one unit of a UOM whose quantity is 1, so its base quantity is also 1.
        CartLineItem lineItem = new CartLineItem (customProduct, 1, uom);
        lineItem.comment = description;
        return CartManager.addItem (lineItem);
    }

    public static NovoTask addNotFoundItem (String description) {
        // The not-found marker line is also skipped by buildPriceIds. Unlike "C" lines, countRows
        // still counts it.
        return CartManager.addItem (buildNotFoundItem (description));
    }

    public static NovoTask addItem (CartLineItem lineItem) {
        // Only builds the task. The insert and child pricing happen in CartUpdateTask.performTask.
        return new CartUpdateTask (CartUpdateTask.ADD_ITEM, lineItem);
    }

    public static NovoTask addItems (List<CartLineItem> lineItems) {
        return new CartUpdateTask (CartUpdateTask.ADD_ITEMS, lineItems);
    }

    public static NovoTask updateItem (long rowId, CartLineItem lineItem) {
        // Writes the id onto the caller's object. updateRow skips any line whose rowId is null.
        lineItem.rowId = rowId;
        return new CartUpdateTask (CartUpdateTask.UPDATE_ITEM, lineItem);
    }

    public static NovoTask updateQuantity (long rowId, int quantity) {
        // first is the row id and second is the new quantity, the order
        // CartUpdateTask.updateQuantity reads them in.
        Pair<Long, Integer>
            pair =
            new Pair<> (rowId, quantity);

        return new CartUpdateTask (CartUpdateTask.UPDATE_QUANTITY, pair);
    }

    public static NovoTask updateComment (long rowId, String comment) {
        // With false, only the comment column is written.
        CommentUpdate commentUpdate = new CommentUpdate (rowId, comment, false);
        return new CartUpdateTask (CartUpdateTask.UPDATE_COMMENT, commentUpdate);
    }

    public static NovoTask updateCommentAndDescription (long rowId, String desc) {
        // With true, the same text overwrites both comment and product_desc.
        CommentUpdate commentUpdate = new CommentUpdate (rowId, desc, true);
        return new CartUpdateTask (CartUpdateTask.UPDATE_COMMENT, commentUpdate);
    }

    public static NovoTask removeItems (List<Long> cartIds) {
        // Each id removes its row and every row whose parent_id equals it.
        return new CartUpdateTask (CartUpdateTask.REMOVE_ITEMS, cartIds);
    }

    public static NovoTask clearCart () {
        // CLEAR_CART never reads the payload, so null is enough.
        return new CartUpdateTask (CartUpdateTask.CLEAR_CART, null);
    }

    public static NovoTask repriceOrder (OrderRelease orderRelease) {
        // Prices the lines of an existing order and adds them to the cart as new rows.
        return new OrderRepriceTask (orderRelease);
    }

    public static NovoTask applyPriceOverride (PriceOverride priceOverride) {
        return new CartUpdateTask (CartUpdateTask.APPLY_PRICE_OVERRIDE, priceOverride);
    }

    public static NovoTask setExpanded (boolean expanded) {
        // SET_EXPANDED writes no rows. It only reprices the whole cart with this flag, which
        // requestReprice uses as checkExpedite to attach a ship branch.
        return new CartUpdateTask (CartUpdateTask.SET_EXPANDED, expanded);
    }

    public static NovoTask updateRowExpanded (CartRow row) {
        // Stores only this row's is_expanded value.
        return new CartUpdateTask (CartUpdateTask.UPDATE_ROW_EXPANDED, row);
    }

    public static NovoTask saveCart () {
        // Uploads the current rows to the saved-cart service under the user's alias or username.
        return new SaveCartTask ();
    }

    public static NovoTask restoreSavedCart () {
        // On success this replaces the whole local cart with the saved one.
        return new FetchSavedCartTask ();
    }

    //region Getters & Setters

    public static int getCartCount () {
        // Returns the cached value without querying. It can be stale, or -1, until a task or
        // CartCountTask refreshes it.
        return cartCount;
    }

    //endregion

    //region API

    @SuppressLint("UseSparseArrays")
    public static List<CartRow> loadCartRows (ContentResolver resolver) {
        // Rows whose parent_id is null become top-level rows in cursor order. Every other row is
        // grouped by parent_id and later attached to its parent. A child whose parent is absent
        // from the result is not returned at all. A parent with no children keeps children null,
        // because map.get returns null for a missing key.
        List<CartRow> rows = new ArrayList<> ();
        Map<Long, List<CartRow>> map = new HashMap<> ();
        // No selection and no sort order are passed, so every row comes back in the provider's
        // default order.
        Cursor cursor = resolver.query (CartItemsContract.contentUri, CartColumns.columns, null, null,
            null);

        if (cursor != null) {
            while (cursor.moveToNext ()) {
                CartRow row = new CartRow (cursor.getLong (0));
                row.productId = cursor.getString (1);
                row.productDesc = cursor.getString (2);
                row.quantity = cursor.getInt (3);
                row.uom = cursor.getString (4);
                row.uomQty = cursor.getInt (5);
                row.price = cursor.getDouble (6);
                row.unitPrice = cursor.getDouble (7);
                row.priceUom = cursor.getString (8);
                row.pricePerQty = cursor.getInt (9);
                row.thumbnailUrl = cursor.getString (10);
                row.comment = cursor.getString (11);
                // A stored sell pack of 0 or less is read as 1.
                row.sellPackQty = Math.max (1, cursor.getInt (12));
                row.availType = cursor.getInt (13);
                row.availComment = cursor.getString (14);
                row.cogsCost = cursor.getDouble (15);
                row.commCost = cursor.getDouble (16);
                row.cogsGp = cursor.getDouble (17);
                row.commGp = cursor.getDouble (18);
                row.currentBasis = cursor.getString (19);
                row.currentFormula = cursor.getString (20);
                row.unitCogsCost = cursor.getDouble (21);
                row.unitCommCost = cursor.getDouble (22);
                // The basis names are stored as JSON text. Empty or unreadable text gives an empty
                // list.
                row.basisNames = parseJsonList (cursor.getString (23));
                // Boolean columns are stored as integers, and only the value 1 counts as true.
                row.hasPriceOverride = (cursor.getInt (24) == 1);
                row.expanded = (cursor.getInt (25) == 1);

                // A null parent_id marks a top-level line. Only child rows carry parent_id and
                // parent_qty_mult.
                if (cursor.isNull (26)) {
                    rows.add (row);
                } else {
                    row.parentId = cursor.getLong (26);
                    row.parentQtyMult = cursor.getInt (27);

                    List<CartRow> childRows = map.get (row.parentId);

                    if (childRows == null) {
                        childRows = new ArrayList<> ();
                        map.put (row.parentId, childRows);
                    }

                    childRows.add (row);
                }
            }

            cursor.close ();
        }

        // Only one level is attached. A child of a child row would stay in the map and never be
        // returned.
        for (CartRow row : rows) {
            row.children = map.get (row.id);
        }

        return rows;
    }

    //endregion

    //region Caching API

    public static void registerListener (CartListener listener, Context context) {
        // Adds the listener and then counts rows in the background, so the new listener is sent
        // the current count.
        CartManager.getInstance ().listeners.add (new WeakReference<> (listener));
        // A fresh task is created each time because an AsyncTask instance can run only once.
        new CartCountTask ().execute (context);
    }

    static Exception repriceCart (Context context) {
        // Reprices without the expanded flag, so no ship branch is sent.
        return CartManager.repriceAndSave (context, false);
    }

    //endregion

    //region Helpers


    private static void insertSavedItem (SavedCartItem item, ContentResolver resolver) {
        // A null entry in the saved list is skipped instead of inserting an empty row.
        if (item == null) {
            return;
        }

        ContentValues values = CartManager.toContentValues (item);
        // toContentValues keeps the saved cart id as _id when it is numeric, so restored
        // children's parent_id values still refer to their restored parents.
        resolver.insert (CartItemsContract.contentUri, values);
    }

    private static int countRows (ContentResolver resolver, boolean includeCustomItems) {
        // Stays -1 when the query returns null or throws. Any exception is swallowed here.
        int count = -1;

        try {
            String[] columns = {"_id"};
            // "C" custom lines are left out of the count. Not-found marker lines are still
            // counted.
            String where = includeCustomItems ? null : "product_id<> 'C'";

            Cursor cursor = resolver.query (CartItemsContract.contentUri, columns, where, null, null);

            if (cursor != null) {
                count = cursor.getCount ();
                cursor.close ();
            }
        } catch (Exception e) {
        }

        return count;
    }

    private static CartLineItem buildNotFoundItem (String desc) {
        Product notFoundProduct = new Product ();
        // This marker id is what buildPriceIds checks to leave these lines unpriced.
        notFoundProduct.setProductId ("***ProductNotFound***");
        notFoundProduct.setDescription (desc);
        ProductPrice price = new ProductPrice ();
        price.setPrice (0.0);
        price.setPricePerQty (1);
        price.setUnitPrice (0.0);
        // Unlike a custom line, a not-found line gets "EA" for both its price UOM and its selling
        // UOM.
        price.setUom ("EA");
        notFoundProduct.setPrice (price);
        ProductUOMTable.UOM uom = new ProductUOMTable.UOM ();
        uom.setQuantity (1);
        uom.setUom ("EA");
        CartLineItem ret = new CartLineItem (notFoundProduct, 1, uom);
        ret.comment = desc;
        return ret;
    }

    static void reloadCart (Context context) {
        ContentResolver resolver = context.getContentResolver ();
        // Deletes every cart row and then recounts, which gives 0 on success. Orders are then
        // deleted as well. FetchSavedCartTask calls this before inserting the saved items.
        resolver.delete (CartItemsContract.contentUri, null, null);
        CartManager.cartCount = CartManager.countRows (resolver, false);
        OrderManager.deleteOrders (resolver);
    }

    static void insertItems (List<CartLineItem> items, ContentResolver resolver) {
        // Inserts each line in list order, then recounts once after the last insert.
        if (!CollectionUtils.hasItems (items)) {
            return;
        }

        for (CartLineItem item : items) {
            CartManager.insertRow (item, resolver);
        }

        CartManager.cartCount = CartManager.countRows (resolver, false);
    }

    /**
     * Builds one price request per priced row, child rows included, keyed by the row's _id. The
     * quantity is in base units, quantity times uom_qty: 3 cases with a uom_qty of 12 are sent as
     * 36.
     */
    private static List<CartItemPriceId> buildPriceIds (ContentResolver resolver) {
        List<CartItemPriceId> ret = new ArrayList<> ();
        Cursor cursor = null;

        try {
            cursor = resolver.query (CartItemsContract.contentUri, CartColumns.columns, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext ()) {
                    String productId = cursor.getString (1);

                    if (("***ProductNotFound***".equals (productId)) || ("C".equals (productId))) {
                        continue;
                    }

                    // Positions 3 and 5 are quantity and uom_qty in CartColumns.
                    int quantity = cursor.getInt (3) * cursor.getInt (5);
                    CartItemPriceId id = new CartItemPriceId ();
                    id.setCartId (cursor.getString (0));
                    id.setProductId (productId);
                    id.setQuantity (quantity);
                    ret.add (id);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close ();
            }
        }

        return ret;
    }


    /**
     * cartIds is a one-element selection argument array holding the row id. Only the first
     * matching row is read, and the method returns false when no row matches.
     */
    private static boolean hasPriceOverride (String[] cartIds, ContentResolver resolver) {
        String[] projection = new String[]{"has_prc_ovrd"};
        Cursor cursor = resolver.query (CartItemsContract.contentUri, projection,
            "_id = ?", cartIds, null);

        if (cursor != null) {
            if (cursor.moveToNext ()) {
                boolean hasOverride = (cursor.getInt (0) == 1);
                cursor.close ();
                return hasOverride;
            }
            cursor.close ();
        }

        return false;
    }

    /**
     * Errors are returned rather than thrown. A null return means either success or nothing to
     * price, for example an empty cart or one holding only custom and not-found lines.
     */
    private static Exception repriceAndSave (Context context, boolean expanded) {
        try {
            ContentResolver resolver = context.getContentResolver ();
            List<CartItemPriceId> ids = CartManager.buildPriceIds (resolver);

            if (!CollectionUtils.hasItems (ids)) {
                return null;
            }

            NovoRestCall.Response<CartItemPrice.CartItemPriceList>
                response =
                CartManager.requestReprice (context, ids, expanded);

            // The response carries either an error or a result. Prices are written only when there
            // is no error.
            Exception error = response.error;

            if (error == null) {
                CartManager.applyPrices (response.result.getItems (), resolver);
                return null;
            } else {
                return error;
            }
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * A ship branch is sent only when checkExpedite is true. It is taken first from OrderManager's
     * default, then from the session user's default branch, and otherwise stays null. The call is
     * a POST under /sales/customers, then the ship-to id, then /cart/reprice.
     */
    private static NovoRestCall.Response<CartItemPrice.CartItemPriceList>
    requestReprice (Context context,
        List<CartItemPriceId> ids,
        boolean checkExpedite) {
        String shipBranch = null;

        if (checkExpedite) {
            shipBranch = OrderManager.getDefaultShipBranch (context);

            if (StringUtils.isNullOrEmpty (shipBranch)) {
                User user = SessionManager.getUser ();

                if (user != null) {
                    AuthBranch branch = user.getDefaultBranch ();

                    if (branch != null) {
                        shipBranch = branch.getId ();
                    }
                }
            }
        }

        CartItemPriceId.CartItemPriceIdList request = new CartItemPriceId.CartItemPriceIdList ();
        request.setItems (ids);
        request.setShipBranch (shipBranch);

        ObjectRequest call = ObjectRequest
            .POST ("/sales/customers", CartItemPrice.CartItemPriceList.class)
            .appendPathComponent (SessionManager.getShipToId ())
            .appendPathComponent ("/cart/reprice")
            .setRequestObject (request);

        // Runs synchronously on the calling thread. The caller must therefore already be running
        // in the background, as every caller in this class is.
        return new NovoRestCall<> (call).execute (context);
    }

    /**
     * Updates the row matching each returned cart id. Price, cost, margin and basis columns are
     * written only for rows without a manual override, so a reprice never replaces an accepted
     * override. Availability is written for every row. A price whose cart id matches no row
     * updates nothing.
     */
    private static void applyPrices (List<CartItemPrice> prices, ContentResolver resolver) {
        if (CollectionUtils.isEmpty (prices)) {
            return;
        }

        // One array is reused as the selection argument for both the override check and the update
        // of each price.
        String[] cartId = new String[1];

        for (CartItemPrice price : prices) {
            cartId[0] = price.getCartId ();
            ContentValues toUpdate = new ContentValues ();

            if (!CartManager.hasPriceOverride (cartId, resolver)) {
                toUpdate.put ("price", price.getPrice ());
                toUpdate.put ("price_uom", price.getPriceUom ());
                toUpdate.put ("unit_price", price.getUnitPrice ());
                toUpdate.put ("price_per_qty", price.getPricePerQty ());
                toUpdate.put ("cogs_cost",
                    orZero (price.getCogsCost ()));
                toUpdate.put ("comm_cost",
                    orZero (price.getCommCost ()));
                toUpdate.put ("cogs_gp", orZero (price.getCogsGP ()));
                toUpdate.put ("comm_gp", orZero (price.getCommGP ()));
                toUpdate.put ("current_basis", price.getCurrentBasis ());
                toUpdate.put ("current_formula", price.getCurrentFormula ());
                toUpdate.put ("unit_cogs_cost",
                    orZero (price.getUnitCogsCost ()));
                toUpdate.put ("unit_comm_cost",
                    orZero (price.getUnitCommCost ()));
                // An empty or null list is stored as "", which parseJsonList reads back as an
                // empty list.
                toUpdate.put ("basis_name_list", CartManager.toJsonList (price.getBasisNames ()));
            }

            toUpdate.put ("avail_type", price.getAvailType ());
            toUpdate.put ("avail_cmt", price.getAvailComment ());

            resolver.update (CartItemsContract.contentUri, toUpdate, "_id = ?",
                cartId);
        }
    }


    /**
     * Reads the parent's quantity and uom_qty, using 1 for both if the row is missing. Each child
     * quantity is then (server quantity × parent uom_qty ÷ child UOM quantity) × parent quantity.
     * Example: server quantity 2, parent uom_qty 12, child UOM 6, parent quantity 3 gives 24, then
     * 4, then 12.
     */
    private static void addChildItems (long parentId,
        List<CartItemPrice> prices,
        ContentResolver resolver) {
        if (CollectionUtils.isEmpty (prices)) {
            return;
        }

        String[] parentIdString = {Long.toString (parentId)};
        Cursor cursor = resolver.query (CartItemsContract.contentUri, QuantityColumns.columns,
            "_id = ?", parentIdString, null);

        int parentQuantity = 1;
        int uomQuantity = 1;

        if (cursor != null) {
            if (cursor.moveToNext ()) {
                parentQuantity = cursor.getInt (1);
                uomQuantity = cursor.getInt (2);
            }

            cursor.close ();
        }

        List<CartLineItem> items = new ArrayList<> ();

        for (CartItemPrice price : prices) {
            ProductPrice productPrice = new ProductPrice ();
            productPrice.setPrice (price.getPrice ());
            productPrice.setUnitPrice (price.getUnitPrice ());
            productPrice.setUom (price.getPriceUom ());
            productPrice.setPricePerQty (price.getPricePerQty ());
            // The child's selling UOM and sell pack come from buildPackInfo, not from the price
            // UOM.
            Pair<ProductUOMTable.UOM, ProductPackInfo> packPair = buildPackInfo (price);
            Product product = new Product ();
            product.setProductId (price.getProductId ());
            product.setDescription (StringUtils.emptyIfNull (price.getDescription ()));
            product.setThumbnailURL (StringUtils.emptyIfNull (price.getImageUrl ()));
            product.setPrice (productPrice);
            product.setPackInfo (packPair.second);
            // The server quantity is text, and 1 is used when it cannot be read as an int.
            int quantity = CartUtils.toIntOrDefault (price.getQuantity (), 1);
            quantity *= uomQuantity;
            quantity /= CartUtils.toIntOrDefault (packPair.first.getQuantity (), 1);
            quantity *= parentQuantity;
            CartLineItem item = new CartLineItem (product, quantity, packPair.first);
            item.parentId = parentId;
            item.parentQtyMult = CartUtils
                .toIntOrDefault (price.getQuantity (), 1);   // Note: setting this raw value without the uomQuantity
            items.add (item);
        }

        // insertItems also refreshes cartCount.
        CartManager.insertItems (items, resolver);
    }

    /**
     * Picks the UOM a line is sold in and its sell pack in that UOM. If the pack is over 1 and not
     * a multiple of the default quantity, the lowest UOM with quantity 1 is used and the pack
     * stays in base units: pack 10, default 4 gives pack 10. If the pack is below the default
     * quantity it is kept as is: pack 1, default 12. Otherwise the pack is divided: pack 24,
     * default 12 gives 2.
     */
    private static Pair<ProductUOMTable.UOM, ProductPackInfo> buildPackInfo (CartItemPrice price) {
        ProductPackInfo packInfo = new ProductPackInfo ();
        ProductUOMTable.UOM uom = new ProductUOMTable.UOM ();
        String defaultUom = price.getDefaultUom ();
        int sellPackQty = CartUtils.toIntOrDefault (price.getSellPackQty (), 0);
        int defaultQty = CartUtils.toIntOrDefault (price.getDefaultQty (), 0);

        // A default quantity of 0, which is also the fallback for unreadable text, becomes 1. This
        // keeps the modulo and division below from dividing by zero.
        defaultQty = (defaultQty == 0 ? 1 : defaultQty);

        // A missing default UOM falls back to lowercase "ea".
        if (defaultUom == null) {
            defaultUom = "ea";
        }

        // A missing sell pack means packs of one.
        if (sellPackQty == 0) {
            sellPackQty = 1;
        }

        if (defaultQty == 0) {
            defaultQty = 1;
        }

        if ((sellPackQty % defaultQty != 0) && (sellPackQty > 1)) {
            uom.setUom (price.getLowestUom ());
            uom.setQuantity (1);
            packInfo.setSellPackQty (sellPackQty);
        } else if (sellPackQty < defaultQty) {
            uom.setUom (defaultUom);
            uom.setQuantity (defaultQty);
            packInfo.setSellPackQty (sellPackQty);
        } else {
            uom.setUom (defaultUom);
            uom.setQuantity (defaultQty);
            packInfo.setSellPackQty (sellPackQty / defaultQty);
        }

        return Pair.create (uom, packInfo);
    }

    /**
     * _id is set only when the saved cart id parses as a long. Otherwise the provider chooses the
     * id. Cost, margin, basis, availability and override columns are not set from a saved item.
     */
    private static ContentValues toContentValues (SavedCartItem item) {
        ContentValues values = new ContentValues ();
        Long cartId = StringUtils.toLongOrNull (item.getCartId ());

        if (cartId != null) {
            values.put ("_id", cartId);
        }

        values.put ("product_id", item.getProductId ());
        values.put ("product_desc", item.getProductDescription ());
        values.put ("quantity", item.getQuantity ());
        values.put ("uom", item.getUom ());
        values.put ("uom_qty", item.getUomQty ());
        values.put ("unit_price", item.getUnitPrice ());
        values.put ("price", item.getPrice ());
        values.put ("price_per_qty", item.getPricePerQty ());
        values.put ("price_uom", item.getPriceUom ());
        values.put ("sell_pack_qty", item.getSellPackQty ());
        values.put ("comment", item.getComment ());
        values.put ("thumbnail_url", item.getImageUrl ());

        // parent_id and the multiplier are written only when the parent line id parses. A
        // multiplier that cannot be read becomes 1.
        Long parentId = StringUtils.toLongOrNull (item.getParentLineItem ());

        if (parentId != null) {
            values.put ("parent_id", parentId);
            values.put ("parent_qty_mult",
                StringUtils.toInt (item.getChildMultiplier (), 1));
        }

        return values;
    }

    /**
     * Returns "" for a null or empty list and when writing fails, so the column never holds null
     * from this path.
     */
    public static String toJsonList (List<String> conversions) {
        try {
            if (CollectionUtils.hasItems (conversions)) {
                ObjectMapper mapper = NovoSdk.getConfiguration ().getObjectMapper ();
                return mapper.writeValueAsString (conversions);
            }
        } catch (IOException e) {
        }

        return "";
    }

    /**
     * Empty text and any read failure both give an immutable empty list. Callers must not add to
     * it.
     */
    public static List<String> parseJsonList (String json) {
        try {
            if (StringUtils.isNullOrEmpty (json)) {
                return Collections.emptyList ();
            } else {
                ObjectMapper mapper = NovoSdk.getConfiguration ().getObjectMapper ();

                return mapper.readValue (json,
                    mapper.getTypeFactory ().constructCollectionType (ArrayList.class, String.class));
            }
        } catch (IOException e) {
            return Collections.emptyList ();
        }
    }

    /**
     * Used for both inserts and updates. Columns are added only when there is a value for them. On
     * an update, missing cost data leaves the old cost columns in place, and an empty comment
     * leaves the stored comment unchanged.
     */
    private static ContentValues toRowValues (CartLineItem lineItem) {
        ContentValues values = new ContentValues ();
        values.put ("product_id", lineItem.product.getProductId ());
        values.put ("product_desc", lineItem.product.getDescription ());
        values.put ("quantity", lineItem.quantity);
        values.put ("uom", lineItem.uom.getUom ());
        values.put ("uom_qty", lineItem.uom.getQuantity ());
        values.put ("thumbnail_url", lineItem.product.getThumbnailURL ());

        ProductPrice price = lineItem.product.getPrice ();

        if (price != null) {
            values.put ("unit_price", price.getUnitPrice ());
            values.put ("price", price.getPrice ());
            values.put ("price_uom", price.getUom ());
            values.put ("price_per_qty", price.getPricePerQty ());
        } else {
            ProductUOMTable uomTable = lineItem.product.getUomTable ();
            // When there is no price, the product must carry a UOM table. Its sales default gives
            // the price UOM and quantity, and both prices are zero.
            ProductUOMTable.UOM uom = uomTable.getDefaultUom (ProductUOMTable.DefaultType.Sales);
            values.put ("unit_price", 0.0);
            values.put ("price", 0.0);
            values.put ("price_uom", uom.getUom ());
            values.put ("price_per_qty", uom.getQuantity ());
        }

        ProductCost cost = lineItem.product.getCost ();

        if (cost != null) {
            values.put ("cogs_cost",
                orZero (cost.getCogs ()));
            values.put ("comm_cost",
                orZero (cost.getComm ()));
            values.put ("cogs_gp", orZero (cost.getCogsGP ()));
            values.put ("comm_gp", orZero (cost.getCommGP ()));
        }

        ProductPackInfo packInfo = lineItem.product.getPackInfo ();

        if (packInfo != null) {
            values.put ("sell_pack_qty", packInfo.getSellPackQty ());
        } else {
            values.put ("sell_pack_qty", 1);
        }

        if (!StringUtils.isNullOrEmpty (lineItem.comment)) {
            values.put ("comment", lineItem.comment);
        }

        // Only addChildItems sets these two fields, so every other line is stored with a null
        // parent_id and reads back as a top-level row.
        if (lineItem.parentId != null) {
            values.put ("parent_id", lineItem.parentId);
        }

        if (lineItem.parentQtyMult != null) {
            values.put ("parent_qty_mult", lineItem.parentQtyMult);
        }

        return values;
    }

    private static void updateRow (CartLineItem lineItem, ContentResolver resolver) {
        // Lines that have no rowId are ignored. Only updateItem sets the rowId.
        if (lineItem == null || lineItem.product == null || lineItem.rowId == null) {
            return;
        }

        ContentValues values = CartManager.toRowValues (lineItem);
        String[] idString = {lineItem.rowId.toString ()};
        resolver.update (CartItemsContract.contentUri, values, "_id = ?",
            idString);
    }

    /**
     * Returns the new row's id parsed from the insert URI, or 0 when the line or its product is
     * null.
     */
    private static long insertRow (CartLineItem lineItem, ContentResolver resolver) {
        if (lineItem == null || lineItem.product == null) {
            return 0;
        }

        ContentValues values = CartManager.toRowValues (lineItem);
        return ContentUris.parseId (resolver.insert (CartItemsContract.contentUri, values));
    }

    /**
     * Calls each live listener with the count. Collected references are gathered and removed after
     * the loop, because removing them inside the for-each would throw
     * ConcurrentModificationException.
     */
    private static void notifyListeners (int count) {
        CartManager instance = CartManager.getInstance ();
        List<WeakReference<CartListener>> toRemove = new ArrayList<> ();

        for (WeakReference<CartListener> ref : instance.listeners) {
            CartListener listener = ref.get ();

            if (listener != null) {
                listener.cartCountChanged (count);
            } else {
                toRemove.add (ref);
            }
        }

        if (toRemove.size () > 0) {
            instance.listeners.removeAll (toRemove);
        }
    }

    static void notifyCartCountChanged () {
        CartManager.notifyListeners (CartManager.cartCount);
    }

    /**
     * Cost and margin values can be null, and null is stored as 0.
     */
    private static Double orZero (Double d) {
        return (d == null ? 0d : d);
    }

    //endregion

    //region Cart Loader

    public static Loader<List<CartRow>> createLoader (Context context) {
        // Each loader reads the full cart tree through loadCartRows.
        return new CartLoader (context);
    }

    /**
     * Caches the last delivered rows. It registers no content observer, so new rows appear only
     * when a load is forced again.
     */
    private static class CartLoader extends AsyncTaskLoader<List<CartRow>> {
        private List<CartRow> cachedRows;

        public CartLoader (@NonNull Context context) {
            super (context);
        }

        @Override
        protected void onReset () {
            super.onReset ();
            // Cancels any running load before dropping the cache, so a late result cannot refill
            // it after the reset.
            onStopLoading ();
            cachedRows = null;
        }

        @Override
        protected void onStartLoading () {
            if (cachedRows != null) {
                // A cached result is handed over again without querying the provider.
                deliverResult (cachedRows);
            } else {
                forceLoad ();
            }
        }

        @Override
        protected void onStopLoading () {
            cancelLoad ();
        }

        @Override
        public void deliverResult (@Nullable List<CartRow> data) {
            // Results that arrive after a reset are dropped.
            if (isReset ()) {
                return;
            }

            // The result is cached even while stopped, and onStartLoading delivers it on the next
            // start.
            cachedRows = data;

            if (isStarted ()) {
                super.deliverResult (cachedRows);
            }
        }

        @Nullable
        @Override
        public List<CartRow> loadInBackground () {
            // Runs on the loader's background thread, so the provider query stays off the main
            // thread.
            return loadCartRows (getContext ().getContentResolver ());
        }
    }

    //endregion

    //region Tasks

    private static class CartUpdateTask extends NovoAsyncTask<Void> {
        /**
         * operation is one of the codes below, and payload's type depends on it. changed means
         * rows may have been added or removed, and triggers a recount. refreshRequired triggers a
         * reprice of the whole cart once the operation has finished.
         */
        private int operation;
        private Object payload;
        private boolean refreshRequired;
        private boolean changed;
        private int resultCount;
        /**
         * Set only by SET_EXPANDED. Every other operation reprices with false.
         */
        private boolean expanded;

        /**
         * Operation codes read by the switch in performTask. Each factory method passes exactly
         * one of them.
         */
        private static final int ADD_ITEM = 0;
        private static final int ADD_ITEMS = 1;
        private static final int UPDATE_ITEM = 2;
        private static final int UPDATE_QUANTITY = 3;
        private static final int UPDATE_COMMENT = 4;
        private static final int REMOVE_ITEMS = 5;
        private static final int CLEAR_CART = 6;
        private static final int SET_EXPANDED = 7;
        private static final int APPLY_PRICE_OVERRIDE = 8;
        private static final int UPDATE_ROW_EXPANDED = 9;

        public CartUpdateTask (int operation, Object payload) {
            this.operation = operation;
            this.payload = payload;
        }

        @Override
        protected Void performTask (Context context) throws Exception {
            ContentResolver resolver = context.getContentResolver ();
            // Reset at the start of every run, so a count is published only if this run changed
            // rows.
            changed = false;
            resultCount = -1;

            try {
                switch (operation) {
                    case ADD_ITEM:
                        // A single line goes through the same path as a list of one.
                        addItemsWithPrices (CollectionUtils.listOf ((CartLineItem) payload),
                            context, resolver);
                        break;

                    case ADD_ITEMS:
                        addItemsWithPrices ((List<CartLineItem>) payload, context, resolver);
                        break;

                    case UPDATE_ITEM:
                        updateItemAndChildren ((CartLineItem) payload, resolver);
                        break;

                    case UPDATE_QUANTITY:
                        updateQuantity ((Pair<Long, Integer>) payload, resolver);
                        break;

                    case UPDATE_COMMENT:
                        updateComment ((CommentUpdate) payload, resolver);
                        break;

                    case REMOVE_ITEMS:
                        removeItems ((List<Long>) payload, resolver);
                        break;

                    case CLEAR_CART:
                        // Clearing the cart also deletes orders, the same as removeItems does when
                        // the cart ends up empty.
                        resolver.delete (CartItemsContract.contentUri, null, null);
                        OrderManager.deleteOrders (resolver);
                        changed = true;
                        break;

                    case SET_EXPANDED:
                        // A null payload counts as false.
                        expanded = (payload != null ? (boolean) payload : false);
                        refreshRequired = true;
                        break;

                    case APPLY_PRICE_OVERRIDE:
                        applyOverride ((PriceOverride) payload, context, resolver);
                        break;

                    case UPDATE_ROW_EXPANDED:
                        updateExpanded ((CartRow) payload, resolver);
                        break;
                }

                // Rows are counted only after operations that add or remove rows. Updates leave
                // cartCount alone.
                if (changed) {
                    resultCount = countRows (resolver, false);
                }

                if (refreshRequired) {
                    // The reprice runs after the change itself, so it prices the rows as they now
                    // stand. Its return value, null on success, is passed straight to setError.
                    setError (repriceAndSave (context, expanded));
                }
            } catch (Exception e) {
                // Any exception throws away the count, so onResult leaves cartCount unchanged.
                resultCount = -1;
                setError (e);
            }

            return null;
        }

        @Override
        protected void onResult (Void aVoid, Exception e) {
            // The count is published only when rows changed and counting succeeded.
            if (changed && resultCount >= 0) {
                cartCount = resultCount;
                notifyListeners (cartCount);
            }

            super.onResult (aVoid, e);
        }

        /**
         * Each line is inserted first so that its new row id can be sent as the parent cart id
         * when pricing its required products. Those prices then become child rows. A failed child
         * price request records the error but keeps the parent row and moves on to the next line.
         */
        private void addItemsWithPrices (List<CartLineItem> items,
            Context context,
            ContentResolver resolver) {
            if (CollectionUtils.hasItems (items)) {
                List<CartItemPrice> childItems;
                long parentId;

                for (CartLineItem item : items) {
                    parentId = insertRow (item, resolver);
                    childItems = fetchChildPrices (parentId, item, context);

                    if (CollectionUtils.hasItems (childItems)) {
                        addChildItems (parentId, childItems, resolver);
                    }
                }

                // Set even when some child pricing failed, because the parent rows were inserted.
                changed = true;
            }
        }

        /**
         * The row is updated first so that recalcChildQuantities reads the parent's new quantity
         * and uom_qty. No reprice follows.
         */
        private void updateItemAndChildren (CartLineItem item, ContentResolver resolver) {
            updateRow (item, resolver);
            recalcChildQuantities (item.rowId, resolver);
        }

        private void updateQuantity (Pair<Long, Integer> rowQuantity, ContentResolver resolver) {
            if (rowQuantity != null) {
                // first is used as the row id and second as the new quantity, matching the order given in
                // updateQuantity.
                String[] cartItemForSelection = {rowQuantity.first.toString ()};
                ContentValues values = new ContentValues ();
                values.put ("quantity", rowQuantity.second);
                resolver.update (CartItemsContract.contentUri, values,
                    "_id = ?", cartItemForSelection);

                recalcChildQuantities (rowQuantity.first, resolver);
                // The whole cart is repriced only when SessionManager.needsLogin() is false.
                // Otherwise the new quantity keeps its old prices.
                refreshRequired = !SessionManager.needsLogin ();
            }
        }

        /**
         * Sets neither changed nor refreshRequired, so no recount or reprice follows.
         */
        private void updateComment (CommentUpdate commentUpdate, ContentResolver resolver) {
            if (commentUpdate != null) {
                String[] cartItem = {Long.toString (commentUpdate.itemId)};
                ContentValues values = new ContentValues ();
                values.put ("comment", commentUpdate.text);

                if (commentUpdate.updateDescription) {
                    values.put ("product_desc", commentUpdate.text);
                }

                resolver.update (CartItemsContract.contentUri, values,
                    "_id = ?", cartItem);
            }
        }

        /**
         * Deletes each row and then its children. Once every id is handled, orders are deleted if
         * no rows are left, custom lines included. Example: removing the only parent, which has
         * two children, leaves 0 rows and clears orders.
         */
        private void removeItems (List<Long> itemList, ContentResolver resolver) {
            if (CollectionUtils.hasItems (itemList)) {
                String[] toRemove = new String[1];

                for (Long rowId : itemList) {
                    toRemove[0] = rowId.toString ();
                    resolver.delete (CartItemsContract.contentUri, "_id = ?",
                        toRemove);
                    resolver.delete (CartItemsContract.contentUri,
                        "parent_id = ?", toRemove);
                }

                if (CartManager.countRows (resolver, true) == 0) {
                    OrderManager.deleteOrders (resolver);
                }

                changed = true;
            }
        }

        /**
         * An empty override clears the flag and reprices, so applyPrices writes server prices to
         * the row again. Otherwise the change is POSTed. An error, or a refusal carrying the
         * server's message, is recorded. An accepted change writes the returned price, margins,
         * basis and formula and sets the flag, which stops later reprices from replacing them.
         */
        private void applyOverride (PriceOverride override,
            Context context,
            ContentResolver resolver) {
            if (override == null) {
                return;
            }

            if (isOverrideEmpty (override)) {
                String[] idArr = {Long.toString (override.getCartItemId ())};
                ContentValues values = new ContentValues ();
                values.put ("has_prc_ovrd", false);
                resolver.update (CartItemsContract.contentUri, values,
                    "_id = ?", idArr);
                refreshRequired = true;
            } else {
                ObjectRequest
                    request =
                    ObjectRequest.POST ("sales/cart/changePrice", PriceOverride.class)
                        .setRequestObject (override);
                NovoRestCall.Response<PriceOverride> priceUpdate;
                priceUpdate = new NovoRestCall<> (request).execute (context);
                Exception error = priceUpdate.error;

                if (error != null) {
                    setError (error);
                } else {
                    if (!priceUpdate.result.isChangeAllowed ()) {
                        setError (new ManagerException (priceUpdate.result.getMessage ()));
                    } else {
                        String[] idArr = {Long.toString (override.getCartItemId ())};
                        ContentValues values = new ContentValues ();
                        values.put ("price", priceUpdate.result.getUpdatedPrice ());
                        values.put ("unit_price",
                            priceUpdate.result.getUpdatedUnitPrice ());
                        values.put ("cogs_gp",
                            orZero (priceUpdate.result.getUpdatedGPCogsCost ()));
                        values.put ("comm_gp",
                            orZero (priceUpdate.result.getUpdatedGPCommCost ()));
                        values.put ("has_prc_ovrd", true);
                        values.put ("current_basis", priceUpdate.result.getBasis ());
                        values.put ("current_formula", priceUpdate.result.getFormula ());
                        resolver.update (CartItemsContract.contentUri, values,
                            "_id = ?", idArr);
                    }
                }
            }
        }

        /**
         * A null row is ignored. Otherwise only is_expanded is written, with no recount or
         * reprice.
         */
        private void updateExpanded (CartRow row, ContentResolver resolver) {
            if (row == null) {
                return;
            }

            String[] params = {Long.toString (row.id)};
            ContentValues values = new ContentValues ();
            values.put ("is_expanded", row.expanded);
            resolver.update (CartItemsContract.contentUri, values, "_id = ?",
                params);
        }

        /**
         * An override counts as empty only when price, margin, basis and formula are all null.
         */
        private boolean isOverrideEmpty (PriceOverride override) {
            return override.getPriceOverride () == null && override.getGpOverride () == null &&
                   override.getBasis () == null && override.getFormula () == null;
        }

        /**
         * Returns null when the product has no required products or the request fails. A failure
         * is also recorded with setError. Each required product is sent with the parent's row id
         * and its own quantity, without a ship branch.
         */
        private List<CartItemPrice> fetchChildPrices (long parentId,
            CartLineItem item,
            Context context) {
            if (item.product == null || CollectionUtils.isEmpty (item.product.getRequiredProducts ())) {
                return null;
            }

            List<CartItemPriceId> ids = new ArrayList<> ();

            for (RelatedProduct product : item.product.getRequiredProducts ()) {
                CartItemPriceId id = new CartItemPriceId ();
                id.setParentCartId (Long.toString (parentId));
                id.setProductId (product.getProductId ());
                id.setQuantity (product.getQuantity ());
                ids.add (id);
            }

            NovoRestCall.Response<CartItemPrice.CartItemPriceList>
                response =
                requestReprice (context, ids, false);

            Exception error = response.error;

            if (error == null) {
                return response.result.getItems ();
            } else {
                setError (error);
            }

            return null;
        }

        /**
         * Reads the children first, then reads the parent only if children exist. Each child's
         * uom_qty and multiplier are raised to at least 1, so the division below never divides by
         * zero. If the parent row is missing, its quantity and uom_qty both count as 1.
         */
        private void recalcChildQuantities (long cartId, ContentResolver resolver) {
            String[] parentId = {Long.toString (cartId)};
            Cursor cursor = resolver.query (CartItemsContract.contentUri, QuantityColumns.columns,
                "parent_id = ?", parentId, null);
            ChildQuantity cq;
            List<ChildQuantity> quantities = new ArrayList<> ();

            if (cursor != null) {
                while (cursor.moveToNext ()) {
                    cq = new ChildQuantity ();
                    cq.id = cursor.getLong (0);
                    cq.uomQty = Math.max (1, cursor.getInt (2));
                    cq.parentQtyMult = Math.max (1, cursor.getInt (3));
                    quantities.add (cq);
                }

                cursor.close ();
            }

            int parentQuantity;
            int parentUomQty;

            if (quantities.size () > 0) {
                cursor = resolver.query (CartItemsContract.contentUri, QuantityColumns.columns,
                    "_id = ?", parentId, null);

                parentQuantity = 1;
                parentUomQty = 1;

                if (cursor != null) {
                    if (cursor.moveToFirst ()) {
                        parentQuantity = cursor.getInt (1);
                        parentUomQty = cursor.getInt (2);
                    }

                    cursor.close ();
                }

                String[] idToSelect = new String[1];
                ContentValues quantityValues;

                for (ChildQuantity quantity : quantities) {
                    // Same formula as addChildItems, so a recalculated quantity matches the one
                    // set at insert. parentUomQty holds the parent row's uom_qty, and
                    // quantity.uomQty is the child's own. Example: mult 2, parent uom_qty 12,
                    // child uom_qty 6, parent quantity 3 gives ((2 * 12) / 6) * 3 = 12. Integer
                    // division happens before multiplying by the parent quantity, so a remainder
                    // is dropped once per unit of the parent rather than once overall.
                    int qty = ((quantity.parentQtyMult * parentUomQty) / quantity.uomQty) * parentQuantity;
                    quantityValues = new ContentValues ();
                    quantityValues.put ("quantity", qty);
                    idToSelect[0] = Long.toString (quantity.id);
                    resolver.update (CartItemsContract.contentUri, quantityValues,
                        "_id = ?", idToSelect);
                }
            }
        }
    }

    /**
     * Holds one child row's id and the two factors needed to recompute its quantity.
     */
    private static class ChildQuantity {
        public long id;
        public int uomQty;
        public int parentQtyMult;
    }

    /**
     * Prices the lines of an order release and inserts them as new cart rows. Job management lines
     * are not sent, and a line the server returns no price for is not added.
     */
    private static class OrderRepriceTask extends NovoAsyncTask<Void> {
        private OrderRelease orderRelease;

        public OrderRepriceTask (OrderRelease orderRelease) {
            this.orderRelease = orderRelease;
        }

        @Override
        protected Void performTask (Context context) throws Exception {
            ContentResolver resolver = context.getContentResolver ();
            // collectPriceIds returns null for a missing release or a release without lines.
            List<CartItemPriceId> ids = collectPriceIds ();

            if (!CollectionUtils.hasItems (ids)) {
                return null;
            }

            NovoRestCall.Response<CartItemPrice.CartItemPriceList>
                response =
                CartManager.requestReprice (context, ids, false);

            Exception error = response.error;

            if (error == null) {
                applyPrices (response.result.getItems (), resolver);
            } else {
                setError (error);
            }

            return null;
        }

        @Override
        protected void onResult (Void aVoid, Exception e) {
            super.onResult (aVoid, e);
            // Listeners are notified after every run, using the cartCount that insertItems may
            // have just refreshed.
            notifyListeners (CartManager.cartCount);
        }

        protected List<CartItemPriceId> collectPriceIds () throws Exception {
            if (orderRelease == null || !CollectionUtils.hasItems (orderRelease.getOrderLines ())) {
                return null;
            }

            List<CartItemPriceId> ret = new ArrayList<> ();

            for (OrderLine line : orderRelease.getOrderLines ()) {
                if (line.isJobManagementLine ()) {
                    continue;
                }

                CartItemPriceId id = new CartItemPriceId ();
                id.setCartId (line.getLineItemId ());
                id.setProductId (line.getProductId ());
                // In base units, as for cart rows: the order quantity times its UOM's quantity.
                id.setQuantity ((int) line.getOrderQuantity () * line.getOrderUomQty ());
                ret.add (id);
            }

            return ret;
        }

        /**
         * The call in performTask resolves to this method rather than CartManager.applyPrices,
         * because a member of the nested class hides the outer static method with the same name.
         */
        protected void applyPrices (List<CartItemPrice> prices, ContentResolver resolver)
            throws Exception {
            if (!CollectionUtils.hasItems (prices)) {
                return;
            }

            List<CartLineItem> items = new ArrayList<> ();
            OrderLine line;

            for (CartItemPrice price : prices) {
                line = findLine (price);

                if (line == null) {
                    continue;
                }

                ProductPrice productPrice = new ProductPrice ();
                productPrice.setPrice (price.getPrice ());
                productPrice.setUnitPrice (price.getUnitPrice ());
                productPrice.setUom (price.getPriceUom ());
                productPrice.setPricePerQty (price.getPricePerQty ());
                Pair<ProductUOMTable.UOM, ProductPackInfo> packPair = buildPackInfo (price);
                Product product = new Product ();
                product.setProductId (line.getProductId ());
                product.setDescription (line.getProductDescription ());
                product.setThumbnailURL (line.getThumbnailURL ());
                product.setPrice (productPrice);
                product.setPackInfo (packPair.second);
                // The UOM comes from buildPackInfo for the returned price. The quantity is the
                // order quantity, truncated to an int.
                items.add (new CartLineItem (product, (int) line.getOrderQuantity (), packPair.first));
            }

            insertItems (items, resolver);
        }

        /**
         * Returns the first line whose line item id equals the cart id sent for it in
         * collectPriceIds.
         */
        private OrderLine findLine (CartItemPrice price) {
            for (OrderLine line : orderRelease.getOrderLines ()) {
                if (line.getLineItemId ().equals (price.getCartId ())) {
                    return line;
                }
            }

            return null;
        }
    }

    /**
     * Counts rows off the main thread. The count is stored and published in onPostExecute only
     * when it is non-negative.
     */
    private static class CartCountTask extends AsyncTask<Context, Void, Integer> {
        @Override
        protected Integer doInBackground (Context... contexts) {
            return CartManager.countRows (contexts[0].getContentResolver (), false);
        }

        @Override
        protected void onPostExecute (Integer count) {
            if (count >= 0) {
                CartManager.cartCount = count;
                CartManager.notifyCartCountChanged ();
            }
        }
    }

    /**
     * Uses the user's alias, falling back to the username. Without either the task does nothing
     * and reports no error. Otherwise every local row is sent in a PUT with the name as the user
     * query parameter.
     */
    private static class SaveCartTask extends NovoAsyncTask<Void> {
        @Override
        protected Void performTask (Context context) throws Exception {
            NovoUser user = NovoUser.getCurrentUser ();
            String erpAlias = null;

            if (user != null) {
                erpAlias = user.getAlias ();

                if (StringUtils.isNullOrEmpty (erpAlias)) {
                    erpAlias = user.getUsername ();
                }
            }

            if (StringUtils.isNullOrEmpty (erpAlias)) {
                return null;
            }

            SavedCartItem.SavedCart cart = buildSavedCart (context);

            ObjectRequest
                request =
                ObjectRequest.PUT ("/sales/cart/savedCart", SavedCartItem.SavedCart.class)
                    .addQueryParam ("user", erpAlias)
                    .setRequestObject (cart);

            Exception error = new NovoRestCall<> (request).execute (context).error;

            if (error != null) {
                setError (error);
            }

            return null;
        }

        /**
         * Each parent is followed immediately by its children in the saved list.
         */
        private SavedCartItem.SavedCart buildSavedCart (Context context) {
            List<SavedCartItem> items = new ArrayList<> ();
            List<CartRow> rows = CartManager.loadCartRows (context.getContentResolver ());

            if (CollectionUtils.hasItems (rows)) {
                for (CartRow row : rows) {
                    items.add (toSavedItem (row));

                    if (CollectionUtils.hasItems (row.children)) {
                        for (CartRow childRow : row.children) {
                            items.add (toSavedItem (childRow));
                        }
                    }
                }
            }

            SavedCartItem.SavedCart cart = new SavedCartItem.SavedCart ();
            cart.setSavedCartItems (items);

            return cart;
        }

        /**
         * Only identity, quantity, UOM, price, pack, comment and image fields are saved, plus the
         * parent link for child rows. Cost, margin, availability and override data are not.
         */
        private SavedCartItem toSavedItem (CartRow row) {
            SavedCartItem item = new SavedCartItem ();
            item.setCartId (Long.toString (row.id));
            item.setProductId (row.productId);
            item.setProductDescription (row.productDesc);
            item.setQuantity (row.quantity);
            item.setUom (row.uom);
            item.setUomQty (row.uomQty);
            item.setUnitPrice (row.unitPrice);
            item.setPrice (row.price);
            item.setPricePerQty (row.pricePerQty);
            item.setPriceUom (row.priceUom);
            item.setSellPackQty (row.sellPackQty);
            item.setComment (row.comment);
            item.setImageUrl (row.thumbnailUrl);

            if (row.parentId != null) {
                item.setParentLineItem (Long.toString (row.parentId));
                item.setChildMultiplier (Integer.toString (row.parentQtyMult));
            }

            return item;
        }
    }

    /**
     * Uses the same alias or username rule as SaveCartTask. The local cart and orders are wiped
     * only after a successful fetch, so a failed fetch leaves them untouched. A saved cart with no
     * items leaves the local cart empty.
     */
    private static class FetchSavedCartTask extends NovoAsyncTask<Void> {
        @Override
        protected Void performTask (Context context) throws Exception {
            ContentResolver resolver = context.getContentResolver ();
            NovoUser user = NovoUser.getCurrentUser ();
            String erpAlias = null;

            if (user != null) {
                erpAlias = user.getAlias ();

                if (StringUtils.isNullOrEmpty (erpAlias)) {
                    erpAlias = user.getUsername ();
                }
            }

            if (StringUtils.isNullOrEmpty (erpAlias)) {
                return null;
            }

            ObjectRequest
                call =
                ObjectRequest.GET ("/sales/users/", SavedCartItem.SavedCart.class)
                    .appendPathComponent (erpAlias)
                    .appendPathComponent ("cart/savedCart");

            NovoRestCall.Response<SavedCartItem.SavedCart>
                response =
                new NovoRestCall<> (call).execute (context);

            Exception error = response.error;

            if (error == null) {
                CartManager.reloadCart (context);

                if (response.result != null &&
                    CollectionUtils.hasItems (response.result.getSavedCartItems ())) {
                    for (SavedCartItem item : response.result.getSavedCartItems ()) {
                        CartManager.insertSavedItem (item, resolver);
                    }
                }

                // Recounts after the restore. On error cartCount keeps its old value.
                CartManager.cartCount = CartManager.countRows (resolver, false);
            } else {
                setError (error);
            }

            return null;
        }

        @Override
        protected void onResult (Void aVoid, Exception e) {
            super.onResult (aVoid, e);
            // Listeners are notified even when the fetch failed, in which case they get the
            // unchanged count.
            CartManager.notifyListeners (CartManager.cartCount);
        }
    }

    /**
     * text is always written to comment, and also to product_desc when updateDescription is true.
     */
    private static class CommentUpdate {
        public long itemId;
        public String text;
        public boolean updateDescription;

        public CommentUpdate (long itemId, String comment, boolean updateDescription) {
            this.itemId = itemId;
            text = comment;
            this.updateDescription = updateDescription;
        }
    }

    //endregion

    public static class CartLineItem {
        /**
         * rowId is set only for updates. parentId and parentQtyMult are set only for child lines.
         * The outer class can still read and write these private fields.
         */
        private Long rowId;
        public Product product;
        public int quantity;
        public ProductUOMTable.UOM uom;
        public String comment;
        private Long parentId;
        private Integer parentQtyMult;

        public CartLineItem (Product product, int quantity, ProductUOMTable.UOM uom) {
            this.product = product;
            this.quantity = quantity;
            this.uom = uom;
        }
    }

    /**
     * A read-only snapshot of one row taken by loadCartRows. Changing it does not change the
     * stored row. children is null for child rows and for parents that have no children.
     */
    public static class CartRow {
        public final Long id;
        public String productId;
        public String productDesc;
        public int quantity;
        public String uom;
        public int uomQty;
        public double price;
        public double unitPrice;
        public String priceUom;
        public int pricePerQty;
        public String thumbnailUrl;
        public String comment;
        public int sellPackQty;
        public int availType;
        public String availComment;
        public double cogsCost;
        public double commCost;
        public double cogsGp;
        public double commGp;
        public String currentBasis;
        public String currentFormula;
        public double unitCogsCost;
        public double unitCommCost;
        public List<String> basisNames;
        public boolean hasPriceOverride;
        public boolean expanded;

        //region Child rows
        public Long parentId;
        /**
         * Left at 0 for top-level rows, where parentId is null.
         */
        public int parentQtyMult;

        public List<CartRow> children;
        //endregion

        public CartRow (Long id) {
            this.id = id;
        }
    }

    //region Singleton
    private CartManager () {
    }

    private static CartManager instance;

    /**
     * Creates the instance on first use. Its only state is the listener list.
     */
    public static CartManager getInstance () {
        if (instance == null) {
            instance = new CartManager ();
        }

        return instance;
    }
    //endregion

    //region Listener

    public interface CartListener {
        /**
         * Receives the count of non-custom rows as published by notifyListeners.
         */
        void cartCountChanged (int count);
    }

    //endregion
}
