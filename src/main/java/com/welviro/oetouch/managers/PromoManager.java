/*
 * Builds a GET request for /sales/promos that decodes a PromosList wrapper into PromoInfo items,
 * and returns it as a loader for the given context.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.model.PromoInfo;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.ObjectListRequest;

import java.util.List;

public class PromoManager {
    public static Loader<List<PromoInfo>> loadPromos(Context context) {
        ObjectListRequest<PromoInfo, PromoInfo.PromosList> request = ObjectListRequest.GET("/sales/promos", PromoInfo.class, PromoInfo.PromosList.class);
        return NovoLoader.loaderFor(context, request);
    }

}
