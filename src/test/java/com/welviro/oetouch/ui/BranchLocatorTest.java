/*
 * Checks the branch locator page with a fixed GPS fix and a geocoder shadow. The list comes
 * nearest-first from the device location, narrows as text is typed, and reorders around a geocoded
 * ZIP code after a search action. The test then opens a branch's detail and checks the intents its
 * phone, address and directions views start. The permission and last known location are set before
 * the activity starts, so they are already in place when the page first loads.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.model.Branch;
import com.welviro.oetouch.ui.navigation.PageId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Branches: the locator by city prefix, ZIP code and location, and a branch's detail. */
@Config(shadows = BranchLocatorTest.ZipGeocoder.class)
public class BranchLocatorTest extends CatalogHarness {

    /** The device's geocoding service: knows one ZIP code, in Eagan. */
    @Implements(Geocoder.class)
    public static class ZipGeocoder {
        /**
         * Replaces Geocoder.getFromLocationName for the whole class. Any name other than "55121"
         * gives an empty list, and the max argument is ignored.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            if (!"55121".equals(name)) {
                return Collections.emptyList();
            }
            Address eagan = new Address(Locale.US);
            eagan.setLatitude(44.84);
            eagan.setLongitude(-93.16);
            return Collections.singletonList(eagan);
        }
    }

    @Test
    public void findsBranchesByLocationCityAndZip() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location roseville = new Location(LocationManager.GPS_PROVIDER);
        roseville.setLatitude(45.02);
        roseville.setLongitude(-93.15);
        // With the provider enabled and a last known fix set, LocationManager.getLastKnownLocation
        // for GPS returns the Roseville point.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, roseville);

        MainActivity activity = startAsSalesperson();
        BranchListPage page = open(PageId.Branches, BranchListPage.class);
        ListView list = page.getView().findViewById(R.id.list_view);
        // Nearest first from the device's location, with the distance shown.
        assertEquals("[Northside, Main Street, Airport Road]", names(list));
        assertTrue(screenText(list), screenText(list).contains(" mi\n"));

        EditText search = page.getView().findViewById(R.id.search_text_input);
        // Typing alone narrows the list by city prefix once the main looper settles. No editor
        // action is sent, unlike the ZIP search below.
        search.setText("min");
        settle();
        assertEquals("[Main Street]", names(list));

        search.setText("55121");
        // A ZIP code is resolved only on the search action. The shadow geocoder turns it into the
        // Eagan point, and Airport Road then sorts nearest.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals("[Airport Road, Main Street, Northside]", names(list));

        // A branch's detail hands its phone, address and directions to other apps.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), new ResolveInfo());
        // Position 0 is Airport Road, since the ZIP search left the list ordered from Eagan.
        tap(list, 0);
        BranchDetailFragment detail = currentPage();
        String text = screenText(detail.getView());
        assertTrue(text, text.startsWith("Airport Road\n651-555-0300\n3000 Airport Rd\nEagan, MN 55121\n"));
        assertTrue(text, text.contains("Mon-Fri 7:00 AM - 5:00 PM\n"));
        detail.getView().findViewById(R.id.phone_card).performClick();
        // getNextStartedActivity hands back started intents one at a time, in the order they were
        // started, so each click is checked against the intent it started.
        assertEquals("tel:651-555-0300", shadowOf(activity).getNextStartedActivity().getDataString());
        detail.getView().findViewById(R.id.addr_view).performClick();
        // In the geo query, spaces in the address become "+" and the commas are kept.
        assertEquals("geo:0,0?q=3000+Airport+Rd,+Eagan,+MN,+55121", shadowOf(activity).getNextStartedActivity().getDataString());
        detail.getView().findViewById(R.id.dirs_to_btn).performClick();
        assertEquals("http://maps.google.com/maps?saddr=&daddr=3000+Airport+Rd,+Eagan,+MN,+55121&directionsmode=driving",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Reads names from the adapter items rather than from the views. An item that is not a Branch
     * would throw ClassCastException.
     */
    private static String names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Branch) list.getAdapter().getItem(i)).getName());
        }
        return names.toString();
    }
}
