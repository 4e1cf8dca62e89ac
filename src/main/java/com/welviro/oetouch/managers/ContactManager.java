/*
 * Builds a loader for the service's contact list, filtered by the session's ship-to id through the
 * customerId query value and sent with maxresults set to -1; the id is read when the loader is
 * built.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.model.Contact;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.ObjectListRequest;

import java.util.List;

public class ContactManager
{
    /**
     * Loads contacts
     */
    public static Loader<List<Contact>> loadContacts(Context context)
    {
        ObjectListRequest<Contact, Contact.ContactList> request;
        request = ObjectListRequest.GET("/contacts", Contact.class, Contact.ContactList.class)
                .addQueryParam("customerId", SessionManager.getShipToId())
                .addQueryParam("maxresults", "-1");
        return NovoLoader.loaderFor(context, request);
    }
}
