/*
 * Builds a loader that fetches the accounts-receivable summary for the session's ship-to customer.
 * It issues a GET of /ar/customers/{shipToId}/summary, with the customer type code and the as-of
 * date (formatted by DateFormatter) as query values.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.model.ARSummary;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.ObjectRequest;

import java.util.Date;

public class ArManager
{
    /**
     * Each constant's number is sent as a string query value, so ShipTo becomes customerType=1 and
     * BillTo becomes customerType=2.
     */
    public static enum ArCustomerType
    {
        ShipTo(1),
        BillTo(2);

        private int code;

        ArCustomerType(int code)
        {
            this.code = code;
        }

        public String getCode()
        {
            return Integer.toString(code);
        }
    }

    /**
     * loads AR Summary information for a customer
     */
    public static Loader<ARSummary> loadArSummary(Context context, ArCustomerType custType, Date activeDate)
    {
        ObjectRequest<ARSummary> request = ObjectRequest.GET("/ar/customers", ARSummary.class)
                .appendPathComponent(SessionManager.getShipToId())
                .appendPathComponent("summary")
                .addQueryParam("customerType", custType.getCode())
                .addQueryParam("asOfDate", DateFormatter.format(activeDate));

        return NovoLoader.loaderFor(context, request);
    }
}
