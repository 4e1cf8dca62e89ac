package com.welviro.oetouch.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.socketmobile.capture.CaptureError;
import com.socketmobile.capture.android.events.ConnectionStateEvent;
import com.socketmobile.capture.client.ConnectionState;
import com.socketmobile.capture.client.DataEvent;
import com.socketmobile.capture.types.DecodedData;
import com.welviro.oetouch.ui.OETActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Scanner events from the Capture stand-in reach the activity through its ScannerManager. */
@RunWith(RobolectricTestRunner.class)
public class ScannerManagerTest {

    public static class ScanActivity extends OETActivity {
        String query;

        @Override
        public boolean onSearchQuery(String query) {
            this.query = query;
            return true;
        }
    }

    @Test
    public void scanReachesTheResumedActivityAndServiceStateIsKept() {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity activity = controller.get();
        ScannerManager scanner = activity.getScannerManager();
        assertTrue(scanner.getState().isConnected());
        assertTrue(scanner.fetchDevices(null).isEmpty());

        EventBus.getDefault().post(new DataEvent(new DecodedData("0420173")));
        assertEquals("0420173", activity.query);

        EventBus.getDefault().postSticky(new ConnectionStateEvent(new ConnectionState(ConnectionState.DISCONNECTED, new CaptureError(-587, "no companion"))));
        assertTrue(scanner.getState().isFailed());
        assertFalse(scanner.getState().isConnected());

        controller.pause();
        EventBus.getDefault().post(new DataEvent(new DecodedData("999")));
        assertEquals("0420173", activity.query);
    }
}
