/*
 * Runs two SDK data calls in a salesperson's session started through AppHarness. A NovoLoader over
 * a product-list request delivers a first page, and after loadMoreResults it delivers a second
 * list that holds the earlier products plus the next page. A PlatformCall for an account that does
 * not exist comes back with a null result and a ResourceErrorException.
 */
package com.welviro.sdk.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.Loader;

import com.welviro.oetouch.AppHarness;
import com.welviro.oetouch.model.Product;
import com.welviro.sdk.NovoAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The SDK's data calls in the app's session: list loaders page, and failures carry the server's message. */
public class RestCallTest extends AppHarness {

    @Test
    public void listLoaderPagesAndCallsReportServerErrors() throws Exception {
        startAsSalesperson();
        // With maxresults 2, the five part numbers make pages of two, two and one, so more results
        // still remain after the second load.
        Loader<List<Product>> loader = NovoLoader.loaderFor(app,
                ObjectListRequest.GET("/commerce/products", Product.class, Product.ProductList.class)
                        .addQueryParam("pns", "10001,10002,10003,10004,10005")
                        .addQueryParam("maxresults", "2"));
        final List<List<Product>> pages = new ArrayList<>();
        // Every delivery is recorded, so the list's size counts the loads that have finished.
        loader.registerListener(0, (l, data) -> pages.add(data));
        loader.startLoading();
        await(() -> pages.size() == 1);
        assertTrue(NovoLoader.loadMoreResults(loader));
        await(() -> pages.size() == 2);
        List<String> ids = new ArrayList<>();
        for (Product product : pages.get(1)) {
            ids.add(product.getProductId());
        }
        // The second delivery holds everything loaded so far: both pages, in the order given by
        // pns.
        assertEquals(Arrays.asList("10001", "10002", "10003", "10004"), ids);
        assertTrue(NovoLoader.getPagingInfo(loader).areMoreResults());

        NovoRestCall.Response<NovoAccount> missing = new PlatformCall<>(
                ObjectRequest.GET("/accounts", NovoAccount.class).appendPathComponent("nope")).execute(app);
        // a refusal is no result but the status and the message of the error's body, not its status line
        assertNull(missing.result);
        // The cast holds only when the error is a ResourceErrorException; any other error fails
        // the test with a ClassCastException.
        ResourceError error = ((ResourceErrorException) missing.error).getError();
        assertEquals(404, error.getStatusCode());
        assertEquals(error.getErrorMessage(), missing.error.getMessage());
        assertFalse(missing.error.getMessage().startsWith("HTTP 404"));
    }
}
