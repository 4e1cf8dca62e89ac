/*
 * Displays one product, loaded by ID and optional UPC, as a list of typed rows. From it the user
 * can add the product to the cart, update an existing cart line, add it to an order being edited,
 * or put it in a product group. A loader fetches the product, and onLoadFinished hands it to
 * bindProduct, which fills the title, quantity field and UOM spinner and passes the product to the
 * inner ProductListAdapter to rebuild its rows. Row clicks are dispatched on the adapter's item
 * ID, which is the row type, and cart, group and branch requests run as tasks 1, 2 and 3 that come
 * back through onTaskFinished. setProductInfo, setOrigin and setFromScan only take effect when
 * called before the page's views and loader are created.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.analytics.AnalyticsHelper;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.ProductTextFormatter;
import com.welviro.oetouch.managers.BranchManager;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.managers.ProductRequests;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.managers.SettingsManager;
import com.welviro.oetouch.model.BranchAvail;
import com.welviro.oetouch.model.GroupViewOnlyStatus;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.model.ProductGroupItem;
import com.welviro.oetouch.model.ProductPackInfo;
import com.welviro.oetouch.model.ProductPrice;
import com.welviro.oetouch.model.ProductSpecifications;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.RelatedProduct;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.dialogs.QtyBreakDialog;
import com.welviro.oetouch.ui.holders.BaseRowHolder;
import com.welviro.oetouch.ui.holders.ProductDetailHolder;
import com.welviro.oetouch.ui.holders.TextIconHolder;
import com.welviro.oetouch.ui.intents.CommunicationIntents;
import com.welviro.oetouch.ui.orderedit.OrderEditActivity;
import com.welviro.oetouch.ui.orderedit.OrderEditController;
import com.welviro.oetouch.ui.views.TextBubble;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.ResourceErrorException;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonParcelable;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 Shows details for a product by ID and lets the user add it to the cart, an order being edited or
 a product group. It can also show the product's availability in other branches.
 */
public class ProductDetailPage extends PageFragment implements AdapterView.OnItemClickListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Product>, TaskManager.TaskManagerCallbacks {
    /**
     * Where the user came from to reach this page. OrderEdit changes the action bar, the add
     * button label and where adds go, and it hides related products. The label is what is sent
     * with the product-view analytics event.
     */
    public enum Origin {
        Search("Search"),
        Cart("Cart"),
        Checkout("Checkout"),
        Group("Group"),
        Order("Order"),
        OrderEdit("Edit Order"),
        OrderApproval("OrderApproval"),
        QuickPad("QuickPad"),
        ReorderPad("ReorderPad"),
        ProductDetail("ProductDetail"),
        RelatedProducts("RelatedProducts");

        /**
         * Only analytics uses this. Saved state stores the constant name instead, which differs
         * for OrderEdit: its name is OrderEdit and its label is "Edit Order".
         */
        private String label;

        Origin(String text) {
            label = text;
        }
    }

    /**
     * One group of related or required products that share a product type. It is shown as a header
     * row followed, while expanded, by one row per product.
     */
    private static class ProductSection {
        public final String type;
        public boolean expanded = true;
        public List<RelatedProduct> products = new ArrayList<>();

        public ProductSection(String type) {
            this.type = type;
        }
    }

    /**
     Holds the cart item info. When editing a cart item rather than initially adding the item to the
     cart, the cart item ID is passed along with the quantity and UOM already selected for the
     product. This class is used for that.
     */
    public static class CartItemInfo extends JsonParcelable {
        public static final Parcelable.Creator<CartItemInfo> CREATOR = JsonParcelable.creatorFor(CartItemInfo.class);

        /**
         * ID of the existing cart line, passed to CartManager.updateItem when the page is in
         * update mode.
         */
        public long cartId;
        public int quantity;
        public String uom;
        /**
         * When true, onCreateView disables the add button, quantity field and UOM picker, so the
         * line can be viewed but not changed here.
         */
        public boolean locked;
    }

    @UIOutlet(R.id.title_view) private TextView titleView;
    @UIOutlet(R.id.list_view) private ListView listView;
    @UIOutlet(R.id.add_nonstock_btn) private Button addNonstockButton;
    @UIOutlet(R.id.qty_field) public EditText qtyField;
    @UIOutlet(R.id.uom_picker) public Spinner uomPicker;
    @UIOutlet(R.id.pack_qty_label) public TextView packQtyLabel;
    @UIOutlet(R.id.add_to_cart_button) public Button addToCartButton;
    @UIOutlet(R.id.add_to_group_button) public Button addToGroupButton;
    @UIOutlet(R.id.reminder_flag_button) public ImageButton reminderFlagButton;

    /**
     * productId drives the loader; a null or empty ID yields a null loader and an empty page.
     */
    private String productId;
    private String productUpc;
    /**
     * Non-null puts the page in update mode: bindProduct prefills the quantity and UOM from it,
     * and addToCart updates that cart line instead of adding a new one.
     */
    private CartItemInfo cartItemInfo;
    private Origin origin;
    private ProductListAdapter adapter;

    /**
     * True only for a fresh page, not one restored from saved state, until the first successful
     * load, so each product view is tracked once.
     */
    private boolean firstLoad;
    /**
     * Set when the product was reached by scanning; it is one of the conditions for offering the
     * nonstock add when the product is not found.
     */
    private boolean fromScan = false;
    /**
     * The reminder bubble currently showing, or null; the bubble's dismiss listener clears it.
     */
    private TextBubble reminderBubble;

    /**
     * Holds the three text views of the availability row, so availRow can rebind a recycled view
     * without looking them up again.
     */
    private static class AvailHolder extends BaseRowHolder {
        @UIOutlet(R.id.avail_title) public TextView availTitle;
        @UIOutlet(R.id.avail_qty) public TextView availQty;
        @UIOutlet(R.id.avail_ship) public TextView availShip;

        public AvailHolder(View v) {
            super(v);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registers this page for task results, then starts loader 0, which loads the product.
        // onCreateLoader depends on productId having been set already.
        getTaskManager().initManagerCallbacks(this);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the product group picker started by addToGroup. A cancelled pick, or a
        // result without a group, does nothing.
        switch (requestCode) {
            case 1:
                // add to product group
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    // The picker returns the chosen group under "selected_group".
                    ProductGroup group = extras.getParcelable("selected_group");
                    if (group != null) {
                        addToProductGroup(group);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Each button registered in onCreateView lands here; clicks on other views are ignored.
        switch (view.getId()) {
            case R.id.add_nonstock_btn:
                addNonstockToCart();
                break;
            case R.id.add_to_cart_button:
                addToCart();
                break;
            case R.id.add_to_group_button:
                addToGroup();
                break;
            case R.id.reminder_flag_button:
                showReminderBubble();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh page starts with firstLoad true. A restored page reads its state back and sets
        // it false, so a rotation does not count as another product view.
        firstLoad = true;
        if (savedInstanceState != null) {
            productId = savedInstanceState.getString("product_id");
            productUpc = savedInstanceState.getString("product_upc");
            cartItemInfo = savedInstanceState.getParcelable("cart_item_info");
            fromScan = savedInstanceState.getBoolean("from_scan");
            // The origin was saved with toString, which for this enum is the constant name, so
            // valueOf finds it again. An unrecognised name falls back to Search; a missing one
            // leaves origin null.
            String originStr = savedInstanceState.getString("origin");
            if (!StringUtils.isNullOrEmpty(originStr)) {
                try {
                    origin = Enum.valueOf(Origin.class, originStr);
                } catch (Exception e) {
                    origin = Origin.Search;
                }
            }
            firstLoad = false;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =
            inflatePage(inflater, container, R.layout.page_product_detail, R.id.content_host);

        // configure the thumbnail size of the image loader
        int thumbSize = UIUtils.dpToPixels(130, getActivity());
        // The page's image loader is sized for 130dp thumbnails before the adapter starts loading
        // images.
        getImageLoader().setImageSize(thumbSize);

        // create and set the list adapter
        adapter = new ProductListAdapter(origin != Origin.OrderEdit);
        // The adapter above includes related-product sections only when origin is not OrderEdit,
        // so origin must be set before this view is created.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        getContentHost().setContentSource(adapter);

        addNonstockButton.setOnClickListener(this);
        addToCartButton.setOnClickListener(this);
        addToGroupButton.setOnClickListener(this);
        reminderFlagButton.setOnClickListener(this);

        // allow signed quantities
        if (SessionManager.canUseCredits()) {
            // With credits, a negative entry such as -2 is accepted, because addToCart rejects
            // only zero. Without credits the field keeps the input type from its layout.
            qtyField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }

        // A locked cart line leaves the group button enabled; only the cart controls are disabled.
        if (cartItemInfo != null && cartItemInfo.locked) {
            addToCartButton.setEnabled(false);
            qtyField.setEnabled(false);
            uomPicker.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // the item ID is the row type
        switch ((int) id) {
            // Row types are 0 image, 1 description, 2 tech specs, 3 price, 4 availability, 5 list
            // price, 6 section header and 7 related product. Types 1 and 5 have no click action.
            case 0:
                openImage();
                break;
            case 2:
                openSpecifications();
                break;
            case 3:
                // check if prices are hidden
                if (SettingsManager.loadSettings(getContext()).isHidePricing()) {
                    break;
                }
                showQtyBreaks();
                break;
            case 4:
                Product prod = adapter.getProduct();
                if (prod == null) {
                    break;
                }
                // Dialling is tried only for a stocked product that is not nonstock, and only when
                // a phone number is found in its availability text; if none is found, nothing
                // happens. Any other product starts the branch availability task.
                if (ProductTextFormatter.isStocked(prod) && !ProductTextFormatter.isNonstock(prod)) {
                    // stocked product; dial the phone number in the availability text, if any
                    String text = ProductTextFormatter.availabilityText(prod, getActivity());
                    String phone = StringUtils.findPhoneNumber(text);
                    if (phone != null) {
                        dialPhone(phone);
                    }
                }
                else {
                    // otherwise check the availability in other branches
                    checkBranchAvailability();
                }
                break;
            case 6:
                // pos is the list position, not a section index. toggleSection looks the row up
                // again and ignores it unless it is a header.
                adapter.toggleSection(pos);
                break;
            case 7:
                openRelatedProduct(pos);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only in OrderEdit does the home button navigate back from here; for other origins it is
        // left to the base page.
        if (item.getItemId() == android.R.id.home && origin == Origin.OrderEdit) {
            getNavigator().navigateBack();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The reminder bubble is not kept across a pause.
        if (reminderBubble != null) {
            reminderBubble.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null fields are left out, so onCreate reads them back as null; fromScan is always
        // written.
        if (productId != null) {
            outState.putString("product_id", productId);
        }
        if (productUpc != null) {
            outState.putString("product_upc", productUpc);
        }
        if (cartItemInfo != null) {
            outState.putParcelable("cart_item_info", cartItemInfo);
        }
        if (origin != null) {
            outState.putString("origin", origin.toString());
        }
        outState.putBoolean("from_scan", fromScan);
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        // Task IDs match those passed to startTask: 1 is a cart add or update, 2 is a product
        // group add, 3 is branch availability.
        switch (taskId) {
            case 1:
                handleCartResult(result);
                break;
            case 2:
                handleGroupResult(result);
                break;
            case 3:
                handleBranchResult(result);
                break;
        }
    }

    private void handleCartResult(NovoTaskResult result) {
        // addToCart disabled both buttons before starting the task; they are re-enabled whatever
        // the outcome.
        addToCartButton.setEnabled(true);
        addToGroupButton.setEnabled(true);
        if (result.succeeded()) {
            String message;
            // Only updates attach a CartItemInfo as extra data, so null here means a new item was
            // added.
            CartItemInfo info = (CartItemInfo) result.getExtraData();
            if (info == null) {
                // The count of 1 refers to one line added, not to the quantity entered.
                message = getResources().getQuantityString(R.plurals.toast_added_to_cart, 1, 1);

                // open the related products page if there is one; else show a toast
                Intent remcartIntent = RelatedProductsFragment.relatedProductsIntent(adapter.getProduct(), getContext());
                // The toast is shown only when no related products page is opened, so after a new
                // add the user sees exactly one of the two.
                if (remcartIntent == null) {
                    showToast(message);
                } else {
                    startActivity(remcartIntent);
                }
            }
            else {
                message = getResources().getString(R.string.toast_cart_item_updated);
                showToast(message);
            }
        }
        else {
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_add_to_cart_error,
                result.getError());
        }
    }

    /**
     * productId feeds the loader, and a non-null itemInfo switches the page to updating that cart
     * line. Related product rows call this with a null UPC and null info.
     */
    public void setProductInfo(String productId, String productUpc, CartItemInfo itemInfo) {
        this.productId = productId;
        this.productUpc = productUpc;
        cartItemInfo = itemInfo;
    }

    /**
     * Read in onCreateView, configureActionBar, bindProduct, addToCart and the analytics call. A
     * null origin behaves like any origin other than OrderEdit.
     */
    public void setOrigin(Origin page) {
        origin = page;
    }

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.title_product_detail);
        // While an order is being edited, the action bar gets search and a close icon.
        if (origin == Origin.OrderEdit) {
            config.setShowSearch(true);
            config.setRightIconRes(R.drawable.ic_close);
        }
    }

    /**
     * Offered when the product lookup failed and nonstock adds are allowed; this page is popped
     * first, so the cart action takes its place.
     */
    private void addNonstockToCart() {
        getNavigator().navigateBack(); // remove product details from stack

        // CartAction receives the productId that failed to load as its value.
        CartAction cartAction = new CartAction();
        cartAction.setTypeAndValue(CartAction.CartActionType.AddToCart, productId);
        getNavigator().pushPage(cartAction);
    }

    private void addToCart() {
        clearQtyFocus();

        Product product = adapter.getProduct();
        if (product == null) {
            return;
        }

        // Anything that does not parse, such as an empty field or "1.5", stays 0 and is reported
        // as a missing quantity below. Negative values pass.
        int quantity = 0;
        try {
            quantity = Integer.parseInt(qtyField.getText().toString());
        } catch (Exception e) {
            // invalid format; ignored
        }

        if (quantity == 0) {
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_qty_required,
                R.string.msg_qty_required);
            return;
        }

        // The spinner holds the UOM objects set by bindProduct, so the selection is cast back. It
        // is null when the spinner has no items.
        ProductUOMTable.UOM selectedUOM = (ProductUOMTable.UOM) uomPicker.getSelectedItem();
        if (selectedUOM == null) {
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_uom_required,
                R.string.msg_uom_required);
            return;
        }

        // disable the buttons while the task runs
        addToCartButton.setEnabled(false);
        addToGroupButton.setEnabled(false);

        // task stays null on the order-edit path, where the line goes straight to the controller
        // and no cart task is started.
        NovoTask task = null;
        CartManager.CartLineItem item = new CartManager.CartLineItem(product, quantity, selectedUOM);
        if (cartItemInfo == null) {
            // new item to add to cart
            if (origin != Origin.OrderEdit) {
                task = CartManager.addItem(item);
            } else {
                // add line to current session if editing online order
                OrderEditActivity activity = (OrderEditActivity) getActivity();
                // The OrderEdit origin is taken to mean the host activity is an OrderEditActivity.
                // The line is added only when the activity and its presenter exist, and the user
                // is sent home either way.
                if (activity != null) {
                    OrderEditController controller = activity.getPresenter();
                    if (controller != null) {
                        controller.addProductLine(product.getProductId(), product.getDescription(), product.getImageURL(), quantity, selectedUOM);
                    }
                }

                getNavigator().navigateBackToHome();
            }
        }
        else {
            // update existing cart item
            task = CartManager.updateItem(cartItemInfo.cartId, item);
            // The cart info rides on the task so handleCartResult can tell an update from a new
            // add.
            task.setExtraData(cartItemInfo);
        }

        if (task != null) {
            // Task ID 1 routes the result to handleCartResult.
            getTaskManager().startTask(task, 1);
        }
    }

    private void clearQtyFocus() {
        if (qtyField.hasFocus()) {
            UIUtils.clearFocus(qtyField, getActivity());
        }
    }

    public void setFromScan(boolean fromScan) {
        this.fromScan = fromScan;
    }

    /**
     * True only when all hold: the page came from a scan, the load failed with a
     * ResourceErrorException carrying HTTP 404, and the signed-in user allows product-not-found
     * adds. Any other error, or the same 404 without a scan, gives false.
     */
    private boolean isProductNotFoundAllowed(Exception exception) {
        User user = SessionManager.getUser();
        return fromScan && exception instanceof ResourceErrorException &&
            ((ResourceErrorException) exception).getError().getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND &&
            user.getProductNotFoundAllowed();
    }

    private void addToGroup() {
        clearQtyFocus();

        // Groups cannot be added to in view-only status, so the picker is not opened.
        if (ProductGroupManager.getCurrentViewOnlyStatus() == GroupViewOnlyStatus.ViewOnly) {
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_view_only, R.string.msg_vo_groups);
            return;
        }

        // Only emptiness is checked here. The text is parsed after a group is picked, and a value
        // that does not parse becomes quantity 0.
        if (StringUtils.isNullOrEmpty(qtyField.getText().toString())) {
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_qty_required, R.string.msg_qty_required);
            return;
        }

        // Request code 1 brings the picked group back through onActivityResult, which calls
        // addToProductGroup.
        Intent intent = CommunicationIntents.buildBasicModalIntent(getContext(), ProductGroupPickerFragment.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Task ID 2. addToProductGroup put the content host into loading; success ends it with a
     * toast, and failure replaces it with the error state.
     */
    private void handleGroupResult(NovoTaskResult result) {
        if (result.succeeded()) {
            getContentHost().stopLoading();
            showToast(R.string.toast_prod_added_to_grp);
        } else {
            getContentHost().setContentLoadingFailed(R.string.title_prod_to_group_err);
        }
    }

    private void addToProductGroup(ProductGroup group) {
        Product product = adapter.getProduct();
        if (product == null) {
            return;
        }

        String qtyText = qtyField.getText().toString();
        // Unlike addToCart, a zero or unparsable quantity is not rejected; it goes to the group as
        // 0.
        int quantity = 0;
        try {
            quantity = Integer.parseInt(qtyText);
        } catch (NumberFormatException e) {
            // invalid qty format; ignored
        }

        getContentHost().startLoading();

        // The group item copies the product's ID, description and thumbnail URL rather than
        // keeping the product itself.
        ProductGroupItem item = new ProductGroupItem();
        item.setId(product.getProductId());
        item.setDescription(product.getDescription());
        item.setQuantity(quantity);
        item.setImageUrl(product.getThumbnailURL());

        // A product without pack info counts as packs of 1.
        ProductPackInfo packInfo = product.getPackInfo();
        if (packInfo != null) {
            item.setSellPackQty(packInfo.getSellPackQty());
        } else {
            item.setSellPackQty(1);
        }

        // The product's sales default UOM is used, falling back to "ea" when the table has none.
        // The UOM chosen in the spinner is not used for groups.
        ProductUOMTable.UOM uom = product.getUomTable().getDefaultUom(ProductUOMTable.DefaultType.Sales);
        if (uom != null) {
            item.setDefaultUom(uom.getUom());
        } else {
            item.setDefaultUom("ea");
        }

        // Task ID 2 routes the result to handleGroupResult.
        NovoTask task = ProductGroupManager.addItemToGroupTask(item, group);
        getTaskManager().startTask(task, 2);
    }

    private void showQtyBreaks() {
        Product prod = adapter.getProduct();
        if (prod == null) {
            return;
        }

        // A product without quantity breaks opens nothing; the price row likewise shows its icon
        // only when breaks exist.
        if (!CollectionUtils.hasItems(prod.getQtyBreaks())) {
            return;
        }

        QtyBreakDialog.showQtyBreaks(getFragmentManager(), prod.getQtyBreaks(), "qty-breaks");
    }

    private void showReminderBubble() {
        Product prod = adapter.getProduct();
        if (prod == null) {
            return;
        }

        String reminderMsg = prod.getReminderMessage();
        if (StringUtils.isNullOrEmpty(reminderMsg)) {
            return;
        }

        // get rid of any existing ones
        if (reminderBubble != null) {
            reminderBubble.dismiss();
        }

        // Any existing bubble is dismissed before the context check, so a detached page ends with
        // no bubble at all.
        Context context = getContext();
        if (context == null) {
            return;
        }

        // In landscape the bubble goes to the right of the flag button; otherwise it goes above
        // it.
        TextBubble.RelativePosition position = UIUtils.isLandscape(context) ? TextBubble.RelativePosition.ToRightOf : TextBubble.RelativePosition.Above;

        reminderBubble = new TextBubble(context, reminderMsg);
        // Clearing the field on dismiss stops onPause and the next tap from dismissing a bubble
        // that is already gone.
        reminderBubble.setOnDismissListner(new TextBubble.OnTextBubbleDismissedListener() {
            @Override
            public void onTextBubbleDismissed(TextBubble bubble) {
                reminderBubble = null;
            }
        });
        reminderBubble.showRelativeTo(reminderFlagButton, position);
    }

    private void openImage() {
        Product prod = adapter.getProduct();
        if (prod == null) {
            return;
        }

        ProductImageFragment fragment = new ProductImageFragment();
        fragment.setImageInfo(prod.getProductId(), prod.getImageURL());
        getNavigator().pushPage(fragment);
    }

    private void openSpecifications() {
        Product prod = adapter.getProduct();
        if (prod == null) {
            return;
        }

        // Nothing opens without specifications. The tech-spec row is only listed when specs exist
        // with tech specs or external links.
        ProductSpecifications specs = prod.getSpecifications();
        if (specs == null) {
            return;
        }

        ProductDetailFragment fragment = new ProductDetailFragment();
        fragment.setSpecs(specs);
        getNavigator().pushPage(fragment);
    }

    /**
     * Shows the loading state, which handleBranchResult (task ID 3) stops.
     */
    private void checkBranchAvailability() {
        Product prod = adapter.getProduct();
        if (prod == null) {
            return;
        }
        getContentHost().startLoading();
        NovoTask task = BranchManager.fetchBranchAvail(getContext(), prod.getProductId());
        getTaskManager().startTask(task, 3);
    }

    private void handleBranchResult(NovoTaskResult result) {
        getContentHost().stopLoading();

        // A failure with any error other than an HTTP 500 ResourceErrorException shows the
        // branches error message. A 500, like a success, falls through to the branch-list path
        // below.
        boolean useToast = false;
        if (result.failed()) {
            Exception err = result.getError();
            useToast = !(err instanceof ResourceErrorException) ||
                ((ResourceErrorException) err).getError().getStatusCode() != HttpURLConnection.HTTP_INTERNAL_ERROR;
        }

        if (useToast) {
            OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, R.string.msg_branches_error);
        } else {
            BranchAvail.BranchAvailList avails = (BranchAvail.BranchAvailList) result.getValue();
            Product prod = adapter.getProduct();

            // A null or empty list shows the product's own availability text in a message. One or
            // more branches open the branch list page, which is given only the product ID.
            if (avails == null || CollectionUtils.itemCount(avails.getItems()) == 0) {
                String text = ProductTextFormatter.availabilityText(prod, getActivity());

                // prefix the text with the availability label if the product is not stocked
                boolean isStocked = ProductTextFormatter.isStocked(prod);
                if (!isStocked) {
                    text = getResources().getString(R.string.avail_label) + " " + text;
                }

                // show a notice when no available branches found
                OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, text);
            } else {
                // got one or more; show the branch list
                BranchListFragment branchListFragment = new BranchListFragment();
                branchListFragment.setProductId(prod.getProductId());
                getNavigator().pushPage(branchListFragment);
            }
        }
    }

    private void openRelatedProduct(int pos) {
        // The row is fetched again by position and its type checked, so a header or an
        // out-of-range position is ignored.
        RowItem item = (RowItem) adapter.getItem(pos);
        if (item == null || item.rowType != 7) {
            return;
        }

        RelatedProduct product = (RelatedProduct) item.data;

        // show the product details for this product
        ProductDetailPage fragment = new ProductDetailPage();
        // The related product opens as a fresh page with no UPC, no cart info and origin
        // ProductDetail. It therefore adds new cart lines and lists its own related sections.
        fragment.setProductInfo(product.getProductId(), null, null);
        fragment.setOrigin(Origin.ProductDetail);
        getNavigator().pushPage(fragment);
    }

    /**
     * Nothing happens if the page is detached or no dial intent could be built.
     */
    private void dialPhone(String phone) {
        Activity activity = getActivity();
        Intent intent = CommunicationIntents.buildDialIntent(activity, phone);
        if (activity != null && intent != null) {
            activity.startActivity(intent);
        }
    }

    @NonNull
    @Override
    public Loader<Product> onCreateLoader(int id, Bundle bundle) {
        // Without a product ID a null loader is returned and no loading state starts. Otherwise
        // the loading state started here is ended in onLoadFinished.
        if (!StringUtils.isNullOrEmpty(productId)) {
            getContentHost().startLoading();
            return ProductRequests.loadProduct(getActivity(), productId, productUpc);
        }
        return NovoLoader.nullLoader(getContext());
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Product> loader) {
        // Binding null empties the list and resets the title and controls to their defaults.
        getContentHost().stopLoading();
        bindProduct(null);
    }

    @SuppressLint("SetTextI18n")
    private void bindProduct(Product product) {
        // A new spinner adapter is built on every bind, so the previous UOM list and selection are
        // replaced.
        ItemListAdapter<ProductUOMTable.UOM> uomAdapter = new ItemListAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new UomFormatter());
        uomAdapter.setDropDownResource(android.R.layout.simple_spinner_dropdown_item);

        // These defaults are what a null product shows: the default title, quantity 1, a pack
        // label of 1 ea, the add-to-cart label and no reminder flag.
        String partNum = null;
        int packQty = 1;
        int displayQty = 1;
        String displayUOM = "ea";
        String packUOM = "ea";
        int displayUOMIndex = -1;
        int addBtnText = R.string.add_to_cart_label;
        boolean hasReminder = false;

        if (product != null) {
            ProductPackInfo pack = product.getPackInfo();

            String partNumber = product.getPartNumber();
            if (partNumber == null) {
                partNumber = "";
            }

            // truncate long part numbers to 35 characters
            partNum = partNumber.length() > 35 ? partNumber.substring(0, 35) : partNumber;
            // Example: a 40-character part number keeps its first 35 characters, then gets the
            // "Part# " prefix.
            partNum = "Part# " + partNum;

            // For a new add, the starting quantity and UOM come from the sell pack resolved
            // against the UOM table. Without pack info they stay 1 and "ea".
            if (cartItemInfo == null) {
                if (pack != null) {
                    Pair<Integer, String> sellPack = ProductTextFormatter.resolveSellPack(pack.getSellPackQty(), pack.getSellPackUOM(), product.getUomTable());
                    displayQty = sellPack.first;
                    displayUOM = sellPack.second;
                }
                if (origin == Origin.OrderEdit) {
                    addBtnText = R.string.add_to_order_label;
                }
            }
            else {
                // When updating a cart line, the page shows the quantity and UOM already on that
                // line, even if the product has a sell pack.
                displayQty = cartItemInfo.quantity;
                displayUOM = cartItemInfo.uom;
                addBtnText = R.string.update_cart_label;
            }

            // The pack label always shows the raw sell pack, independent of the quantity and UOM
            // prefilled above.
            if (pack != null) {
                packQty = pack.getSellPackQty();
                packUOM = pack.getSellPackUOM();
            }

            // setup the UOM picker
            List<ProductUOMTable.UOM> items = product.getUomTable().getUoms();
            if (!CollectionUtils.hasItems(items)) {
                // no UOMs found; synthesize an "ea" one
                ProductUOMTable.UOM uom = new ProductUOMTable.UOM();
                uom.setUom("ea");
                uom.setQuantity(1);
                items = new ArrayList<>();
                items.add(uom);
            }
            uomAdapter.setItems(items);

            // find the index of the UOM list to select
            for (int i = 0; i < items.size(); ++i) {
                ProductUOMTable.UOM uom = items.get(i);
                // There is no break, so if several entries share the UOM code, the last one wins.
                // If none match, the index stays -1 and no selection is set.
                if (uom.getUom().equals(displayUOM)) {
                    displayUOMIndex = i;
                }
            }

            // enable the reminder flag button if this item has a reminder message
            hasReminder = !StringUtils.isNullOrEmpty(product.getReminderMessage());
        }

        String title =
            (partNum == null) ? getResources().getString(R.string.title_product_detail) : partNum;
        titleView.setText(title);
        // Passing the product to the adapter rebuilds its rows and related sections.
        adapter.setProduct(product);

        packQtyLabel.setText(getResources().getString(R.string.qty_value,
            DateFormatter.formatQuantity(packQty),
            packUOM));
        qtyField.setText(Integer.toString(displayQty));
        uomPicker.setAdapter(uomAdapter);
        if (displayUOMIndex >= 0) {
            uomPicker.setSelection(displayUOMIndex);
        }

        addToCartButton.setText(addBtnText);
        // GONE rather than INVISIBLE, so the button takes no space when there is no reminder.
        reminderFlagButton.setVisibility(hasReminder ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Product> loader, Product product) {
        // Errors are read from the loader, not from the product argument.
        Exception err = NovoLoader.getError(loader);
        if (err != null) {
            // A product not found after a scan shows the nonstock button over an empty list
            // instead of the error state.
            if (isProductNotFoundAllowed(err)) {
                addNonstockButton.setVisibility(View.VISIBLE);
                adapter.setProduct(null);
                getContentHost().stopLoading();
            } else {
                addNonstockButton.setVisibility(View.GONE);
                getContentHost().showError();
            }
        } else {
            bindProduct(product);
            getContentHost().stopLoading();

            // track product view
            if (product != null && firstLoad) {
                firstLoad = false;
                AnalyticsHelper.trackProductView(product, origin != null ? origin.label : null, getContext());
            }
        }
    }

    /**
     * The closed spinner shows only the UOM code; the drop-down adds its quantity. For example, a
     * UOM "box" of 12 shows "box" when closed and "box (12)" in the list.
     */
    private static class UomFormatter implements ItemListAdapter.ViewBinder<ProductUOMTable.UOM> {
        @SuppressLint("DefaultLocale")
        @Override
        public void bindView(View view, ProductUOMTable.UOM uom, boolean dropdown) {
            String text = dropdown ? String.format("%s (%d)", uom.getUom(), uom.getQuantity()) : uom.getUom();
            ((TextView) view).setText(text);
        }
    }

    /**
     * rowType picks the content and click action, and viewType picks the layout for recycling.
     * data is the section or related product for types 6 and 7, and null otherwise.
     */
    private static class RowItem {
        public final int rowType;
        public final int viewType;
        public final Object data;

        public RowItem(int rowType, int viewType) {
            this(rowType, viewType, null);
        }

        public RowItem(int rowType, int viewType, Object data) {
            this.rowType = rowType;
            this.viewType = viewType;
            this.data = data;
        }
    }

    /**
     * Turns the product into an ordered list of typed rows, rebuilt on every product change or
     * section toggle. Price labels and colours are fixed at construction, so a change to the
     * hide-pricing setting only shows in a newly created adapter.
     */
    private class ProductListAdapter extends BaseAdapter {
        private List<RowItem> rows;
        private Product product;
        private boolean hiddenPrices;
        /**
         * False for OrderEdit, in which case no related sections are built.
         */
        private boolean includeRelated;
        private List<ProductSection> sections;

        private String techInfoLabel;
        private String priceLabel;
        private String availLabel;
        private String listPriceLabel;

        private int grayTextColor;
        private int priceColor;
        private int availColor;
        private int notAvailColor;

        public ProductListAdapter(boolean includeRelated) {
            this.includeRelated = includeRelated;

            // get the hidden price flag from local settings
            hiddenPrices = SettingsManager.loadSettings(getContext()).isHidePricing();

            product = null;
            rows = new ArrayList<>();

            Resources res = getResources();
            techInfoLabel = res.getString(R.string.tech_info_label);
            priceLabel = res.getString(hiddenPrices ? R.string.hidden_price_label : R.string.price_label);
            availLabel = res.getString(R.string.avail_label);
            listPriceLabel = res.getString(hiddenPrices ? R.string.hidden_price_label : R.string.list_price_label);

            Context context = getContext();
            grayTextColor = UIUtils.getColor(context, R.color.gray_text);
            priceColor = UIUtils.getColor(context, R.color.app_price);
            availColor = UIUtils.getColor(context, R.color.app_avail);
            notAvailColor = UIUtils.getColor(context, R.color.app_not_avail);
        }

        /**
         * Rows come in a fixed order: image, description, price, list price if shown,
         * availability, tech specs if present, then each section header followed by its products
         * while expanded. Example: with a list price, tech specs and one expanded section of 2
         * products there are 9 rows, and the header sits at position 6. A null product gives an
         * empty list.
         */
        private void rebuildRows() {
            List<RowItem> newRows = new ArrayList<>();
            if (product != null) {
                // The second argument is the view type: image 0, info rows 1, description 2,
                // availability 3, section 4 and related 5. getViewTypeCount returns 6 to cover
                // them.
                newRows.add(new RowItem(0, 0));
                newRows.add(new RowItem(1, 2));

                // price info
                newRows.add(new RowItem(3, 1));

                if (showListPrice())
                    newRows.add(new RowItem(5, 1));

                // availability info
                newRows.add(new RowItem(4, 3));

                // tech specs
                ProductSpecifications specs = product.getSpecifications();
                if (specs != null &&
                    (CollectionUtils.hasItems(specs.getTechSpecs()) ||
                        CollectionUtils.hasItems(specs.getExternalLinks()))) {
                    newRows.add(new RowItem(2, 1));
                }

                // add sections
                if (CollectionUtils.hasItems(sections)) {
                    for (ProductSection section : sections) {
                        newRows.add(new RowItem(6, 4, section));
                        if (section.expanded) {
                            for (RelatedProduct relProduct : section.products) {
                                newRows.add(new RowItem(7, 5, relProduct));
                            }
                        }
                    }
                }
            }
            rows = newRows;
            notifyDataSetChanged();
        }

        /**
         * Each call rebuilds the sections from scratch, so collapsed sections reopen when the
         * product is set again.
         */
        public void setProduct(Product product) {
            this.product = product;

            // clear any sections
            List<ProductSection> newSections = null;
            if (product != null && includeRelated) {
                // merge required and related products in one list; then group by type
                List<RelatedProduct> relProducts = CollectionUtils.mergedList(product.getRequiredProducts(), product.getRelatedProducts());
                if (CollectionUtils.hasItems(relProducts)) {
                    // map by type
                    Map<String, ProductSection> sectionMap = new LinkedHashMap<>();
                    // Products are grouped by type in first-seen order, and a null type joins the
                    // "" group. Example: types A, B, A give section A with 2 products, then
                    // section B with 1.
                    for (RelatedProduct prod : relProducts) {
                        String type = prod.getProductType();
                        if (type == null) {
                            type = "";
                        }

                        ProductSection processedSection = sectionMap.get(type);
                        if (processedSection == null) {
                            // new section
                            processedSection = new ProductSection(type);
                            sectionMap.put(type, processedSection);
                        }
                        processedSection.expanded = true;
                        processedSection.products.add(prod);
                    }

                    if (CollectionUtils.hasItems(sectionMap)) {
                       newSections = new ArrayList<>(sectionMap.values());
                    }
                }
            }
            sections = newSections;

            rebuildRows();
        }

        public Product getProduct() {
            return product;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return (position >= 0 && position < rows.size()) ? rows.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The item ID is the row type, which onItemClick switches on. Out-of-range positions
            // give 0, the image type.
            return (position >= 0 && position < rows.size()) ? rows.get(position).rowType : 0;
        }

        /**
         * Collapsing a header drops its product rows on rebuild; expanding adds them back.
         */
        public void toggleSection(int pos) {
            RowItem current = (RowItem) getItem(pos);
            if (current != null && current.rowType == 6) {
                ProductSection section = (ProductSection) current.data;
                section.expanded = !section.expanded;
                rebuildRows();
            }
        }

        @Override
        public int getItemViewType(int position) {
            RowItem current = (RowItem) getItem(position);
            // Rows that share a view type share a layout: types 2, 3 and 5 all use infoRow.
            // Recycling therefore only hands back views built by the same row method. Unknown
            // positions report type 1.
            return (current != null) ? current.viewType : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 6;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // need to see the item type to get column text and value
            RowItem current = (RowItem) getItem(position);
            // An out-of-range position returns null.
            if (current == null) {
                return null;
            }

            View view;
            switch (current.rowType) {
                case 0:
                    view = imageRow(convertView);
                    break;
                case 1:
                    view = descRow(convertView);
                    break;
                case 2:
                    view =
                        infoRow(convertView, techInfoLabel, null, grayTextColor, true);
                    break;
                case 3:
                    // With hidden prices the row shows only the hidden-price label, with no value
                    // and no icon.
                    if (hiddenPrices) {
                        view = infoRow(convertView,
                            priceLabel,
                            null,
                            priceColor,
                            false);
                    }
                    else {
                        String priceText = ProductTextFormatter.priceText(product,
                            getActivity(),
                            0,
                            R.string.hidden_price_label);
                        // The icon marks that tapping the row opens the quantity breaks.
                        boolean showIcon = CollectionUtils.hasItems(product.getQtyBreaks());
                        view = infoRow(convertView,
                            priceLabel,
                            priceText,
                            priceColor,
                            showIcon);
                    }
                    break;
                case 4:
                    view = availRow(convertView);
                    break;
                case 5:
                    if (hiddenPrices) {
                        view = infoRow(convertView,
                        listPriceLabel,
                        null,
                        grayTextColor,
                        false);
                    }
                    else {
                        String priceText = ProductTextFormatter.listPriceText(product,
                            getActivity(),
                            0,
                            R.string.hidden_price_label);
                        view = infoRow(convertView,
                            listPriceLabel,
                            priceText,
                            grayTextColor,
                            false);
                    }
                    break;
                case 6:
                    view = sectionRow(convertView, (ProductSection) current.data);
                    break;
                case 7:
                    view = relatedRow(convertView, (RelatedProduct) current.data);
                    break;
                default:
                    view = null;
            }
            return view;
        }

        /**
         * True only when pricing is visible and both the sale price and the list price are present
         * and non-zero. For example, a list price of 0 hides the row.
         */
        private boolean showListPrice() {
            if (product != null) {
                ProductPrice price = product.getPrice();
                if (price != null) {
                    Double salePrice = price.getPrice();
                    return salePrice != null && salePrice != 0
                        && price.getListPrice() != null
                        && price.getListPrice() != 0 &&
                        !hiddenPrices;
                }
            }

            return false;
        }

        @SuppressLint("InflateParams")
        private View imageRow(View convertView) {
            View view;
            // A recycled view keeps its holder tag. A new view gets a TextIconHolder tag, which
            // the rebind below reads.
            if (convertView != null) {
                view = convertView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_item_product_image, null);
                view.setTag(new TextIconHolder(view));
            }

            TextIconHolder holder = (TextIconHolder) view.getTag();
            // product is non-null whenever rows exist, since rebuildRows adds none for a null
            // product.
            getImageLoader().loadImage(product.getImageURL(), holder.iconView);

            return view;
        }

        @SuppressLint("InflateParams")
        private View descRow(View convertView) {
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_item_prd_desc, null);
                view.setTag(new ProductDetailHolder(view));
            }

            ProductDetailHolder holder = (ProductDetailHolder) view.getTag();

            // Each optional field hides its view when empty, so a recycled row never keeps a
            // previous value. The description and product-ID line are always set.
            String upc = product.getUpc();
            String epn = product.getProductId();
            String catNum = product.getCatalogNumber();
            String customerPartNumber = product.getCustomerPartNumber();
            String msg = product.getNonstockMessage();

            holder.productDescView.setText(product.getDescription());

            Resources res = getResources();
            if (!StringUtils.isNullOrEmpty(upc)) {
                holder.upcView.setVisibility(View.VISIBLE);
                holder.upcView.setText(res.getString(R.string.upc_value, upc));
            } else {
                holder.upcView.setVisibility(View.GONE);
            }

            holder.epnView.setText(res.getString(R.string.epn_value, epn));
            if (!StringUtils.isNullOrEmpty(catNum)) {
                holder.catNumView.setVisibility(View.VISIBLE);
                holder.catNumView.setText(res.getString(R.string.cat_num_value, catNum));
            } else {
                holder.catNumView.setVisibility(View.GONE);
            }

            if (!StringUtils.isNullOrEmpty(customerPartNumber)) {
                holder.customerPartNumberView.setVisibility(View.VISIBLE);
                holder.customerPartNumberView.setText(getResources().getString(R.string.your_pn, customerPartNumber));
            } else {
                holder.customerPartNumberView.setVisibility(View.GONE);
            }

            if (!StringUtils.isNullOrEmpty(msg)) {
                holder.nonstockMsgView.setVisibility(View.VISIBLE);
                holder.nonstockMsgView.setText(msg);
            } else {
                holder.nonstockMsgView.setVisibility(View.GONE);
            }

            return view;
        }

        @SuppressLint("InflateParams")
        private View infoRow(View convertView,
                             String title,
                             String value,
                             int textColor,
                             boolean showIcon) {
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_item_prd_det_info, null);
                view.setTag(new TextIconHolder(view));
            }

            TextIconHolder holder = (TextIconHolder) view.getTag();
            // A null title or value hides that view. showIcon false uses INVISIBLE, so the icon
            // still takes its space.
            if (title != null) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(title);
                holder.titleView.setTextColor(textColor);
            } else {
                holder.titleView.setVisibility(View.GONE);
            }

            if (value != null) {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(value);
                holder.subtitleView.setTextColor(textColor);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }

            holder.iconView.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);

            return view;
        }

        @SuppressLint("InflateParams")
        private View availRow(View convertView) {
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_item_prd_det_avail, null);
                view.setTag(new AvailHolder(view));
            }

            AvailHolder holder = (AvailHolder) view.getTag();

            // The colour follows in-stock status. The title is only shown for products that are
            // not stocked.
            int availColor =
                ProductTextFormatter.isInStock(product.getAvailability()) ? this.availColor : notAvailColor;
            String availTitle = ProductTextFormatter.isStocked(product) ? null : availLabel;
            String availText = ProductTextFormatter.availabilityText(product, getActivity());
            String shipText = ProductTextFormatter.shipText(product);

            if (availTitle == null) {
                holder.availTitle.setVisibility(View.GONE);
            } else {
                holder.availTitle.setVisibility(View.VISIBLE);
                holder.availTitle.setTextColor(availColor);
                holder.availTitle.setText(availTitle);
            }

            holder.availQty.setTextColor(availColor);
            holder.availQty.setText(availText);

            // A null ship text hides that line.
            if (shipText == null) {
                holder.availShip.setVisibility(View.GONE);
            } else {
                holder.availShip.setVisibility(View.VISIBLE);
                holder.availShip.setText(shipText);
            }

            return view;
        }

        private View sectionRow(View convertView, ProductSection section) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_section_header, null);
            }

            // Section and related rows get their holder through fromView, not the tag set by the
            // other row methods.
            TextIconHolder holder = TextIconHolder.fromView(convertView);

            int count = section.products.size();
            String type = section.type;
            // The header reads as the type followed by the plural product count in parentheses; a
            // section of 3 products uses the count 3 for both the plural choice and the number.
            String countText = getResources().getQuantityString(R.plurals.products_in_grp, count, count);
            holder.titleView.setText(String.format("%s (%s)", type != null ? type : "", countText));

            holder.iconView.setVisibility(View.VISIBLE);
            // The arrow reflects whether the section is currently expanded.
            holder.iconView.setImageResource(section.expanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more);

            return convertView;
        }

        private View relatedRow(View convertView, RelatedProduct product) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_prd_det_rel, null);
            }

            TextIconHolder holder = TextIconHolder.fromView(convertView);

            holder.titleView.setText(product.getDescription());
            // Related thumbnails load at 48dp, smaller than the 130dp size set for the page's
            // image loader.
            getImageLoader().loadImage(product.getImageUrl(), holder.iconView, UIUtils.dpToPixels(48, getContext()));

            // check if required - change background
            if (product.isRequired()) {
                // The background is set in both branches, so a recycled row does not keep the
                // required colour.
                convertView.setBackgroundColor(UIUtils.getColor(getContext(), R.color.required_prod));
            } else {
                convertView.setBackgroundColor(UIUtils.getColor(getContext(), android.R.color.white));
            }

            return convertView;
        }
    }
}
