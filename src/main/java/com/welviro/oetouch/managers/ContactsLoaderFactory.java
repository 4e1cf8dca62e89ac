package com.welviro.oetouch.managers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

/**
 * Provides a convenient way to create loaders without clutter in listeners.
 */
public class ContactsLoaderFactory
{
    /**
     * Reads a cursor from the contacts provider to return a list of all values for a given contact
     */
    public static Loader<Cursor> loadContactByLookup(Context context, String lookupKey)
    {
        // Data rows for the contact with this lookup key, one per item such as a phone number or
        // email. MIMETYPE tells which kind each row holds.
        final String select = ContactsContract.Data.LOOKUP_KEY + "=?";
        String[] params = new String[]{lookupKey};

        return new CursorLoader(context, ContactsContract.Data.CONTENT_URI,
                                                      ContactDataColumns.projection,
                                                      select, params, null);
    }

    /**
     * Builds a loader of the contacts whose display name contains the search string
     */
    public static Loader<Cursor> searchContacts(Context context, String searchString)
    {
        final String select;
        String[] params = null;
        // Configure the query to filter by search text, if not empty
        if (searchString != null && searchString.length() > 0)
        {
            select = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " LIKE ?";
            // The text is matched anywhere in the display name. Passing it as a parameter keeps
            // quotes in it from breaking the query.
            params = new String[]{"%" + searchString + "%"};
        }
        else
        {
            // With no search text, this lists contacts with a non-empty display name. Rows whose
            // name is NULL also drop out, since NULL <> '' is not true in SQL.
            select = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + "<>''";
        }

        // Sorted by the provider's primary sort key.
        return new CursorLoader(context, ContactColumns.contentUri, ContactColumns.projection, select, params, ContactsContract.Contacts.SORT_KEY_PRIMARY);
    }

    public interface ContactColumns
    {
        Uri contentUri = ContactsContract.Contacts.CONTENT_URI;

        String[] projection = new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.SORT_KEY_PRIMARY};

    }

    public interface ContactDataColumns
    {
        String[] projection = new String[]{ContactsContract.Data._ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3};
    }
}
