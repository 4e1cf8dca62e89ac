/*
 * Builds analytics payloads from the current session and hands them to AnalyticsTracker through
 * static methods that hold no state of their own. Every public track method first calls
 * buildCustomer, which reads the user and ship-to from SessionManager. When either is missing,
 * nothing is sent. Both order methods share buildTransaction, which can override the customer id
 * or ship branch and attaches the order lines. The two order methods differ only in which override
 * they pass and which tracker call sends the result.
 */
package com.welviro.oetouch.analytics;

import android.content.Context;
import android.support.annotation.Nullable;

import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.User;
import com.welviro.sdk.analytics.AnalyticsCustomer;
import com.welviro.sdk.analytics.AnalyticsLoggedInEvent;
import com.welviro.sdk.analytics.AnalyticsProductViewed;
import com.welviro.sdk.analytics.AnalyticsSearchTerm;
import com.welviro.sdk.analytics.AnalyticsTracker;
import com.welviro.sdk.analytics.AnalyticsTransaction;
import com.welviro.sdk.util.StringUtils;

public abstract class AnalyticsHelper {

    public static void trackLogin(final Context context) {
        AnalyticsCustomer customer = buildCustomer();
        if (customer != null) {
            AnalyticsTracker.sendEvent(context, new AnalyticsLoggedInEvent(customer));
        }
    }

    public static void trackSearch(
        String term,
        String validationMessage,
        int numResults,
        final Context context
    ) {
        AnalyticsCustomer customer = buildCustomer();
        if (customer != null) {
            AnalyticsTracker.sendSearchTerm(context, new AnalyticsSearchTerm(
                term,
                validationMessage,
                numResults,
                customer
            ));
        }
    }

    public static void trackOrder(
        String orderNo,
        OrderSubmittal orderSubmittal,
        final Context context
    ) {
        // The submittal's customer id replaces the session ship-to id, and with no branch argument
        // the submittal's home branch is used; the result goes out through sendTransaction.
        AnalyticsTransaction txn = buildTransaction(orderNo, orderSubmittal, orderSubmittal.getCustomerId(), null);

        if (txn != null) {
            AnalyticsTracker.sendTransaction(context, txn);
        }
    }

    public static void trackOrderWithBranch(
        String orderNo,
        OrderSubmittal orderSubmittal,
        String branch,
        final Context context
    ) {
        // Here the session ship-to id is kept and the given branch wins when non-empty; the result
        // goes out through sendOrderApproval rather than sendTransaction.
        AnalyticsTransaction txn = buildTransaction(orderNo, orderSubmittal, null, branch);

        if (txn != null) {
            AnalyticsTracker.sendOrderApproval(context, txn);
        }
    }

    /**
     * Returns null only when there is no session customer. Otherwise orderSubmittal, its shipping
     * address and its order lines are dereferenced without checks, so they must be non-null.
     */
    @Nullable
    private static AnalyticsTransaction buildTransaction(
        String orderNo,
        OrderSubmittal orderSubmittal,
        String oedCustomerId,
        String branch
    ) {
        AnalyticsTransaction txn = null;
        AnalyticsCustomer customer = buildCustomer();
        if (customer != null) {
            // A null or empty id leaves the ship-to id from the session in place.
            if (!StringUtils.isNullOrEmpty(oedCustomerId)) {
                customer.setCustomerId(oedCustomerId);
            }

            String shipBranch = orderSubmittal.getHomeBranch();
            // Example: home branch "A" with branch "B" ships from "B"; with branch null or "" it
            // stays "A".
            if (!StringUtils.isNullOrEmpty(branch)) {
                shipBranch = branch;
            }
            // Country and channel are fixed as "US" and "mobile"; city and region come from the
            // shipping address.
            txn = new AnalyticsTransaction(
                    orderNo,
                    customer,
                    shipBranch, orderSubmittal.getOrderTotal(),
                    orderSubmittal.getShippingAddress().getLocality(),
                    orderSubmittal.getShippingAddress().getRegion(),
                    "US",
                    "mobile"


            );

            // Lines with zero quantity or no product id are skipped. Quantity is truncated to int,
            // so 2.7 reports 2, and 0.4 is still added with quantity 0. A submittal carries a unit
            // price only on overridden lines; the others report their extended price per unit.
            for (OrderLine line : orderSubmittal.getOrderLines()) {
                if (line.getOrderQuantity() != 0.0 && !StringUtils.isNullOrEmpty(line.getProductId())) {
                    // Example of the fallback: extended price 30.0 on quantity 4 reports 7.5 per
                    // unit.
                    Double unitPrice = line.getUnitPrice();
                    txn.addProduct(
                            line.getProductId(), line.getProductDescription(), "",
                            (int) line.getOrderQuantity(), unitPrice != null ? unitPrice
                                    : line.getExtendedPrice() / line.getOrderQuantity()
                    );
                }
            }
        }
        return txn;
    }

    /**
     * product must be non-null; category is passed through unchanged.
     */
    public static void trackProductView(Product product, String category, final Context context) {
        AnalyticsCustomer customer = buildCustomer();
        if (customer != null) {
            AnalyticsTracker.sendProductViewed(context, new AnalyticsProductViewed(
                product.getProductId(),
                product.getDescription(),
                category,
                customer
            ));
        }
    }

    public static void trackSaveToGroup(String groupName, int numItems, final Context context) {
        AnalyticsCustomer customer = buildCustomer();
        if (customer != null) {
            AnalyticsTracker.sendEvent(context, new SaveToGroupEvent(groupName, numItems, customer));
        }
    }

    /**
     * value is in currency units; DeleteCartEvent converts it to hundredths.
     */
    public static void trackDeleteCart(int numItems, double value, final Context context) {
        AnalyticsCustomer customer = buildCustomer();
        if (customer != null) {
            AnalyticsTracker.sendEvent(context, new DeleteCartEvent(numItems, value, customer));
        }
    }

    /**
     * Constructs a fresh object on each call, so setCustomerId in buildTransaction changes only
     * that one transaction's customer.
     */
    @Nullable
    private static AnalyticsCustomer buildCustomer() {
        User user = SessionManager.getUser();
        Customer shipTo = SessionManager.getShipTo();
        AnalyticsCustomer customer = null;
        if (user != null && shipTo != null) {
            // Customer id and name come from the ship-to, but the branch comes from the logged-in
            // user's home branch.
            customer = new AnalyticsCustomer(shipTo.getCustomerId(), shipTo.getName(), user.getHomeBranch());
        }
        return customer;
    }

}
