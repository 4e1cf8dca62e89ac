/*
 * Builds loaders and tasks for branch data scoped to the session's ship-to customer: the
 * customer's branch list and one product's branch availability. Both availability entry points
 * share buildBranchAvailRequest. loadBranchAvail hands that request to a Loader, while
 * fetchBranchAvail wraps the same request in a NovoRestTask.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.model.Branch;
import com.welviro.oetouch.model.BranchAvail;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectListRequest;
import com.welviro.sdk.tasks.NovoTask;

import java.util.List;

public class BranchManager
{
    /**
     * Loads branches
     */
    public static Loader<List<Branch>> loadBranches(Context context)
    {
        // The ship-to id is read from SessionManager when the loader is created, giving
        // /sales/customers/{shipToId}/branches.
        return NovoLoader.loaderFor(context,
                ObjectListRequest.GET("/sales/customers", Branch.class, Branch.BranchList.class)
                .appendPathComponent(SessionManager.getShipToId())
                .appendPathComponent("branches"));
    }

    /**
     * loads branch availability (single product)
     */
    public static Loader<List<BranchAvail>> loadBranchAvail(Context context, String prodId)
    {
        ObjectListRequest<BranchAvail, BranchAvail.BranchAvailList> request = buildBranchAvailRequest(context, prodId);

        return NovoLoader.loaderFor(context, request);
    }

    /**
     * Sets up a task for fetching branch availability for a product
     */
    public static NovoTask fetchBranchAvail(Context context, String productId)
    {
        ObjectListRequest<BranchAvail, BranchAvail.BranchAvailList> request = buildBranchAvailRequest(context, productId);

        return new NovoRestTask<List<BranchAvail>>(request);
    }

    /**
     * For ship-to C1 and product P9 this yields /sales/customers/C1/products/P9/branchavail.
     */
    private static ObjectListRequest<BranchAvail, BranchAvail.BranchAvailList> buildBranchAvailRequest(Context context, String prodId)
    {
        return ObjectListRequest.GET("/sales/customers",
                                            BranchAvail.class, BranchAvail.BranchAvailList.class)
                .appendPathComponent(SessionManager.getShipToId())
                .appendPathComponent("products")
                .appendPathComponent(prodId)
                .appendPathComponent("branchavail");
    }
}
