/*
 * Builds REST requests against /commerce/products and wraps them as NovoTasks, loaders or a direct
 * synchronous call. Every product query carries the selected ship-to id from SessionManager as cn,
 * plus an include list that includeParam builds from a bit mask. List requests differ only in the
 * optional search, drill, promo and paging parameters and in the mask. Single-product lookups put
 * the part number in the path, and part-number lookups send a pns list. A further method uploads a
 * product image through a PUT file upload.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.Loader;

import com.welviro.oetouch.model.Product;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.rest.NovoFileUploadCall;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectListRequest;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ProductRequests {

    /**
     * Each constant has a code and a separate sortValue; only sortValue is sent, as the sortby
     * parameter.
     */
    public enum ProductSort {
        MostPopular(0, 7),
        Description(1, 4),
        DescriptionDesc(2, 5),
        PriceDesc(3, 3),
        Price(4, 2),
        Availability(5, 1),
        Brand(6, 6),
        RelevanceInCategory(7, 10),
        LastDate(8, 8),
        LastDateDesc(9, 9);

        private int code, sortValue;
        ProductSort(int code, int sortValue) {
            this.code = code;
            this.sortValue = sortValue;
        }

        public int getCode() {
            return code;
        }

        public int getSortValue() {
            return sortValue;
        }

    }

    /**
     * Paged fetch: with non-null paging, the request starts one past the current end index.
     */
    public static NovoTask fetchProducts(
            final String search,
            final String drillQuery,
            final ProductSort sort,
            final PagingInfo paging
        ) {
        ObjectListRequest<Product, Product.ProductList> request = buildProductListRequest(search, drillQuery, null, sort, paging, false);
        return new NovoRestTask<List<Product>>(request);
    }

    public static Loader<List<Product>> loadProducts(
            Context context,
            final String search,
            final String drillQuery,
            final String promoId,
            final ProductSort sort
    ) {
        // Passing null paging leaves out startindex and maxresults.
        ObjectListRequest<Product, Product.ProductList> request = buildProductListRequest(search, drillQuery, promoId, sort, null, false);
        return NovoLoader.loaderFor(context, request);
    }

    public static Loader<List<Product>> loadProductSearch(
            Context context,
            final ProductSort sort,
            final String search
    ) {
        // Search mode selects a larger include mask and leaves out the drill and promo filters.
        ObjectListRequest<Product, Product.ProductList> request = buildProductListRequest(search, null, null, sort, null, true);
        return NovoLoader.loaderFor(context, request);
    }

    private static ObjectListRequest<Product, Product.ProductList> buildProductListRequest(
            final String search,
            final String drillQuery,
            final String promoId,
            final ProductSort sort,
            final PagingInfo paging,
            final boolean isSearch) {

        // Masks as decoded by includeParam: 59 asks for avail, price, pack, reorderpad and
        // related, and 43 asks for the same without reorderpad.
        int include = isSearch ? 59 : 43;

        ObjectListRequest<Product, Product.ProductList> request = ObjectListRequest.GET("/commerce/products", Product.class, Product.ProductList.class);
        request.addQueryParam("cn", SessionManager.getShipToId());
        request.addQueryParam("include", includeParam(include));
        request.addQueryParam("sortby", Integer.toString(sort.getSortValue()));
        request.addQueryParam("reltype", "ALL");

        // Null or empty filters are left off the query rather than sent blank.
        if (!StringUtils.isNullOrEmpty(search)) {
            request.addQueryParam("search", search);
        }

        if (!StringUtils.isNullOrEmpty(drillQuery)) {
            request.addQueryParam("drill", drillQuery);
        }

        if(!StringUtils.isNullOrEmpty(promoId)) {
            request.addQueryParam("promoid", promoId);
        }

        if (paging != null) {
            // startindex is paging.getEndIndex() + 1, so an end index of 49 with maxresults 25
            // requests up to 25 items starting at 50.
            request.addQueryParam("startindex", Integer.toString(paging.getEndIndex() + 1));
            request.addQueryParam("maxresults", Integer.toString(paging.getMaxResults()));
        }
        return request;
    }

    public static Loader<Product> loadProduct(Context context, final String pn, final String upc) {
        ObjectRequest<Product> request = ObjectRequest.GET("/commerce/products", Product.class);

        // The part number is URL-encoded because it becomes a path segment.
        request.appendPathComponent(Uri.encode(pn));

        request.addQueryParam("cn", SessionManager.getShipToId());
        // Mask 111 adds specs and reldet to avail, price, pack and related.
        request.addQueryParam("include", includeParam(111));
        request.addQueryParam("reltype", "ALL");

        if(!StringUtils.isNullOrEmpty(upc)) {
            request.addQueryParam("upc", upc);
        }

        return NovoLoader.loaderFor(context, request);
    }

    public static NovoTask uploadProductImage(String pn, Uri fileUri) {

        String fileName = String.format("OETouchProductImage-%s.png", pn);

        // The image path segment is the part number with a leading dot, and the uploaded file name
        // embeds it, e.g. pn 123 gives OETouchProductImage-123.png.
        ObjectRequest<Void> request = ObjectRequest.PUT("/images/product", Void.class).appendPathComponent("." + pn);
        NovoFileUploadCall<Void> call = new NovoFileUploadCall<Void>(request);
        call.setFileToUpload("imageData", fileName, fileUri);

        return new NovoRestTask<Void>(call);
    }


    public static Loader<List<Product>> loadProductsByPns(
            Context context,
            List<String> pnsToLoad
    ) {
        // Mask 11 requests avail, price and pack.
        ObjectListRequest<Product, Product.ProductList> request = buildPnsRequest(pnsToLoad, 11);
        return NovoLoader.loaderFor(context, request);
    }

    /**
     * Runs the call synchronously on the caller's thread and returns the response, whose result
     * and error the caller has to inspect.
     */
    static NovoRestCall.Response<Product.ProductList> fetchProductsByPns(
            Context context,
            List<String> pnsToLoad,
            int include) {
        ObjectListRequest<Product, Product.ProductList> request = buildPnsRequest(pnsToLoad, include);
        NovoRestCall<Product.ProductList> call = new NovoRestCall<Product.ProductList>(request);
        return call.execute(context);
    }

    private static ObjectListRequest<Product,Product.ProductList> buildPnsRequest(
            List<String> pnsToLoad,
            int include
    ) {
        ObjectListRequest<Product, Product.ProductList> request = ObjectListRequest.GET("/commerce/products", Product.class, Product.ProductList.class);
        request.addQueryParam("cn", SessionManager.getShipToId());
        request.addQueryParam("include", includeParam(include));
        // All part numbers go into one comma-delimited pns parameter.
        request.addQueryParam("pns", CollectionUtils.toCommaDelimitedString(pnsToLoad));
        return request;
    }

    /**
     * Each set bit adds one name, in bit order from avail to reldet, and bits above 0x40 are
     * ignored; e.g. 43 = 1+2+8+32 gives avail, price, pack, related.
     */
    private static String includeParam(int include) {
        List<String> params = new ArrayList<String>();
        if ((include & 1) != 0) params.add("avail");
        if ((include & 2) != 0) params.add("price");
        if ((include & 4) != 0) params.add("specs");
        if ((include & 8) != 0) params.add("pack");
        if((include & 0x10) != 0) params.add("reorderpad");
        if((include & 0x20) != 0) params.add("related");
        if((include & 0x40) != 0) params.add("reldet");
        return CollectionUtils.toCommaDelimitedString(params);
    }

}
