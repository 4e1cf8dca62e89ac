/*
 * Checks two things: a decoded barcode posted on the default EventBus becomes a search on the page
 * in front, and a sticky connection-state event updates the ScannerManager's state. The scan is
 * checked on QuickPad, opened after login. After a scan posted while the activity is paused, the
 * list still shows the same single row once the activity resumes.
 */
package com.welviro.oetouch.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.socketmobile.capture.CaptureError;
import com.socketmobile.capture.android.events.ConnectionStateEvent;
import com.socketmobile.capture.client.ConnectionState;
import com.socketmobile.capture.client.DataEvent;
import com.socketmobile.capture.types.DecodedData;
import com.welviro.oetouch.ui.PadsHarness;
import com.welviro.oetouch.ui.QuickPadFragment;
import com.welviro.oetouch.ui.navigation.PageId;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

/**
 * A scan from the (stand-in) Capture service searches on the page MainActivity shows, while it is
 * in front; the service's state is kept for the scanner page.
 */
public class ScannerManagerTest extends PadsHarness {

    @Test
    public void scanSearchesOnTheCurrentPageAndServiceStateIsKept() throws Exception {
        startAsSalesperson();
        open(PageId.QuickPad, QuickPadFragment.class);
        ScannerManager scanner = main.get().getScannerManager();
        assertTrue(scanner.getState().isConnected());
        // fetchDevices returns an empty list here, so no scanner device is attached.
        assertTrue(scanner.fetchDevices(null).isEmpty());

        // The barcode text is searched on the current page, and exactly one matching row is
        // expected.
        EventBus.getDefault().post(new DataEvent(new DecodedData("CT-075")));
        settle();
        assertEquals(1, list().getCount());

        // The event is posted as sticky, so EventBus also hands it to subscribers that register
        // later, such as the scanner page.
        EventBus.getDefault().postSticky(new ConnectionStateEvent(new ConnectionState(ConnectionState.DISCONNECTED, new CaptureError(-587, "no companion"))));
        assertTrue(scanner.getState().isFailed());
        assertFalse(scanner.getState().isConnected());

        main.pause();
        // This scan arrives while the activity is paused; after resume the list still holds one
        // row.
        EventBus.getDefault().post(new DataEvent(new DecodedData("070001000049")));
        main.resume();
        settle();
        assertEquals(1, list().getCount());
    }
}
