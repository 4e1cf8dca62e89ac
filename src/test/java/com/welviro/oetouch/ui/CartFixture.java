/*
 * Holds the shared steps of the cart and checkout tests, on top of AppHarness. addToCart fetches a
 * product over the REST layer and stores it through CartManager. run blocks until a NovoTask
 * reports back. The view helpers reach the cart's RecyclerView rows and its dialogs. Cart contents
 * are read straight from the content resolver, so assertions see what is stored rather than what
 * the screen shows.
 */
package com.welviro.oetouch.ui;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.welviro.oetouch.AppHarness;
import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Cart helpers for the cart and checkout job tests: what an earlier visit put in the cart. The
 * order detail the checkout ends on needs the framework's TabHost (see OrderSteps).
 */
@Config(shadows = {OrderSteps.FrameworkTabHost.class, OrderSteps.FrameworkTabSpec.class})
abstract class CartFixture extends AppHarness {

    /** Adds the product as its page does: the product from the server, in its sales unit. */
    protected void addToCart(String productId, int quantity) throws Exception {
        // The ship-to from the session picks the customer, and the include list asks for price,
        // pack and related data along with the product.
        ObjectRequest<Product> request = ObjectRequest.GET("/commerce/products", Product.class)
                .appendPathComponent(productId)
                .addQueryParam("cn", SessionManager.getShipToId())
                .addQueryParam("include", "price,pack,related")
                .addQueryParam("reltype", "ALL");
        // execute(app) runs the call at once and its result is taken directly. If the call gives
        // no result, the next line throws NullPointerException.
        Product product = new NovoRestCall<>(request).execute(app).result;
        // The quantity counts units of the product's default sales unit from its UOM table.
        run(CartManager.addItem(new CartManager.CartLineItem(product, quantity,
                product.getUomTable().getDefaultUom(ProductUOMTable.DefaultType.Sales))));
    }

    protected NovoTaskResult run(NovoTask task) throws Exception {
        // A one-element array lets the anonymous listener hand back the result, because a captured
        // local must be effectively final.
        final NovoTaskResult[] result = new NovoTaskResult[1];
        task.execute(app, new NovoTask.OnTaskCompleteListener() {
            @Override
            public void onTaskComplete(NovoTask sender, NovoTaskResult r) {
                result[0] = r;
            }
        });
        // The wait ends only once the listener has stored a non-null result.
        await(() -> result[0] != null);
        return result[0];
    }

    protected List<CartManager.CartRow> cartRows() {
        return CartManager.loadCartRows(app.getContentResolver());
    }

    /** The cart's rows, children after their parent. */
    protected List<CartManager.CartRow> allRows() {
        // Flattens one level only: each top-level row, then its direct children.
        List<CartManager.CartRow> rows = new ArrayList<>();
        for (CartManager.CartRow row : cartRows()) {
            rows.add(row);
            if (row.children != null) {
                rows.addAll(row.children);
            }
        }
        return rows;
    }

    /** The drawer's Cart. */
    protected CartFragment openCart() throws Exception {
        return openFromDrawer(PageId.Cart);
    }

    /** Lays the list out as a screen would and returns it. */
    protected RecyclerView cartList(CartFragment cart) {
        // Lays the list out again on every call, so rows bound after a data change can be found.
        return layOut((RecyclerView) cart.getView().findViewById(R.id.recycler_view));
    }

    /** A view of the row at the adapter position, laid out. */
    @SuppressWarnings("unchecked")
    protected <V extends View> V rowView(CartFragment cart, int position, int viewId) {
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, which
        // would throw here. The position must be among the rows the layout binds.
        return (V) cartList(cart).findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    /** Types into a row's input and finishes the edit, as the keyboard's Done does. */
    protected void enter(CartFragment cart, int position, int inputId, String text) throws Exception {
        EditText input = rowView(cart, position, inputId);
        input.setText(text);
        // The text is set first and the Done action then commits the edit, as the keyboard would.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    /** Picks one of the user's order views (0 is the extended price). */
    protected void pickOrderView(CartFragment cart, int index) throws Exception {
        cart.getView().findViewById(R.id.change_view_btn).performClick();
        settle();
        // clickOnItem presses the chosen entry in the list dialog that the view button opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        settle();
    }

    /** The cart's checkout button, then the pages it leads to until the next one shows. */
    protected <T extends android.support.v4.app.Fragment> T checkout(CartFragment cart) throws Exception {
        cart.getView().findViewById(R.id.checkout_btn).performClick();
        settle();
        // Returns whatever page is current once things settle, cast to the caller's type. When a
        // dialog stops the checkout, the cart is still the current page.
        return currentPage();
    }
}
