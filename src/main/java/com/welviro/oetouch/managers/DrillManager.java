/*
 * Builds a loader for drill entries from /commerce/drills, always tagged with the session's
 * ship-to id as the cn query value.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.model.Drill;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.ObjectListRequest;

import java.util.List;

public class DrillManager
{
    /**
     * Fetches a list of drills
     */
    public static Loader<List<Drill>> loadDrills(Context context, Drill parent)
    {
        ObjectListRequest<Drill, Drill.DrillList> request = ObjectListRequest.GET("/commerce/drills", Drill.class, Drill.DrillList.class);
        // With no parent the request targets /commerce/drills itself; a parent with id D4 gives
        // /commerce/drills/D4.
        if (parent != null)
        {
            request.appendPathComponent(parent.getId());
        }
        request.addQueryParam("cn", SessionManager.getShipToId());

        return NovoLoader.loaderFor(context, request);
    }
}
