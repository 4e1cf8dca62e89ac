/*
 * Bridges the Capture scanner service to an OETActivity. init must run first: it builds the
 * Capture client and creates the static ScannerState. register subscribes this instance to events
 * delivered on the main thread. Scanned data is forwarded as a barcode string, and some device
 * state changes ask the activity to refresh. Service connection events update the shared
 * ScannerState that getState and fetchDevices read. fetchDevices lists the current devices and
 * fills each one's properties asynchronously through FirmwareCallback, which reports back on the
 * manager's handler.
 */
package com.welviro.oetouch.scanner;

import android.content.Context;
import android.os.Handler;

import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.OETActivity;
import com.socketmobile.capture.AppKey;
import com.socketmobile.capture.CaptureError;
import com.socketmobile.capture.Property;
import com.socketmobile.capture.android.Capture;
import com.socketmobile.capture.android.events.ConnectionStateEvent;
import com.socketmobile.capture.client.ConnectionState;
import com.socketmobile.capture.client.DataEvent;
import com.socketmobile.capture.client.DeviceClient;
import com.socketmobile.capture.client.DeviceStateEvent;
import com.socketmobile.capture.client.callbacks.PropertyCallback;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScannerManager {

    /**
     * Written only by onCaptureServiceStateChange; the outer class sets its private fields
     * directly.
     */
    public static class ScannerState {
        private boolean connected;
        private boolean failed;
        private CaptureError error;

        public boolean isConnected() {
            return connected;
        }

        public boolean isFailed() {
            return failed;
        }

        public CaptureError getError() {
            return error;
        }
    }

    /**
     * Invoked on the manager's handler thread once per property response that carries a property.
     */
    public interface CompletionListener {
        void onDone();
    }


    private OETActivity activity;
    /**
     * Static, so every ScannerManager instance sees the same state; each call to init replaces it
     * with a fresh one.
     */
    private static ScannerState state;
    private Handler handler;

    public ScannerManager(OETActivity oetActivity) {
        activity = oetActivity;
        // A Handler built without a Looper binds to the constructing thread's looper, so callbacks
        // posted to it run on that thread.
        handler = new Handler();
    }

    public static void init(Context context) {
        state = new ScannerState();
        String socketMobileKey = context.getResources().getString(R.string.socket_mobile_key);
        // Yields "android:" followed by the app's package name.
        String packageName = String.format("android:%s", context.getPackageName());
        String developerID = "YOUR_DEVELOPER_ID";
        AppKey appKey = new AppKey(socketMobileKey, packageName, developerID);
        Capture.builder(context).appKey(appKey).enableLogging(false).build();
    }

    /**
     * Only onCaptureServiceStateChange calls this check; fetchDevices reads state without it.
     */
    private void ensureInitialized() {
        if (state == null) {
            throw new IllegalArgumentException("ScannerManager has not been initialized");
        }
    }

    public void installCompanion() {
        Capture.installCompanion(activity); // in case the Companion is not installed, we install it
    }

    public void unregister() {
        Capture.unregister(this); // unregister the subscribers
    }

    public void register() {
        Capture.register(this); // register the subscribers
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCaptureData(final DataEvent dataEvent) {
        // The scan payload is passed to the activity as a string, on the main thread.
        activity.onBarcodeScanned(dataEvent.getData().getString());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCaptureDeviceStateChange(final DeviceStateEvent deviceStateEvent) {
        // Only the state values 0 and 8 notify the activity, and the event itself is not passed
        // on, so the activity must reread what it needs.
        switch(deviceStateEvent.getState().intValue()) {
            case 0:
                activity.onScannerStateChanged();
                break;
            case 8:
                activity.onScannerStateChanged();
                break;
            default:
                break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCaptureServiceStateChange(final ConnectionStateEvent connectionStateEvent) {
        ensureInitialized();
        ConnectionState connectionState = connectionStateEvent.getState();

        // Errors are handled before the connection state, so the state switch below can still
        // overwrite what this block sets.
        if (connectionState.hasError()) {
            switch(connectionState.getError().getCode()) {
                case -587:
                    state.failed = true;
                    state.error = null;
                    break;
                case -32500:
                    // A recent restart suppresses another one and the error is recorded instead;
                    // the early return skips the state switch because the restarted service
                    // reports its state again.
                    if (Capture.notRestartedRecently()) {
                        Capture.restart(activity.getApplicationContext());
                        // the restarted service reports its state again
                        return;
                    } else {
                        state.error = connectionState.getError();
                    }
                    break;
                default:
                    state.error = connectionState.getError();
                    break;
            }
        }

        // Example: an event with error -587 and state 0 leaves failed true and connected false.
        // With state 3, failed and error are cleared again in the same call.
        switch(connectionState.intValue()) {
            case 0:
                state.connected = false;
                break;
            case 1:
            case 2:
                break;
            case 3:
            case 4:
                state.connected = true;
                state.failed = false;
                state.error = null;
                break;
            default:
                break;
        }
    }

    public ScannerState getState() {
        return state;
    }

    /**
     * Static, so it holds no reference to the manager; one instance serves one device. Each known
     * property id writes one ScannerDevice field, the value on success or null or 0 on error.
     */
    private static class FirmwareCallback implements PropertyCallback {

        private final Handler handler;
        private final ScannerDevice device;

        private final CompletionListener listener;

        public FirmwareCallback(ScannerDevice device, Handler handler, CompletionListener listener) {
            this.handler = handler;
            this.listener = listener;
            this.device = device;
        }

        @Override
        public void onComplete(@Nullable CaptureError capture, @Nullable Property property) {
            // A null property returns before the listener is posted, so that response produces no
            // onDone.
            if (property == null) {
                return;
            }
            switch (property.getId()) {
                case 65536:
                    if (capture == null) {
                        device.setFirmwareVersion(property.getVersion().toString());
                    } else {
                        device.setFirmwareVersion(null);
                    }
                    break;
                case 65803:
                    if (capture == null) {
                        device.setBatteryLevel(property.getInt());
                    }
                    else {
                        device.setBatteryLevel(0);
                    }
                    break;
                case 327936:
                    if (capture == null) {
                        device.setDeviceName(property.getString());
                    } else {
                        device.setDeviceName(null);
                    }
                    break;
                default:
                    break;
            }

            // Posting moves onDone onto the handler's thread, whatever thread Capture used for the
            // callback.
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDone();
                    }
                });
            }
        }
    }

    /**
     * Returns at once with property fields still unset; they fill in as callbacks arrive. When not
     * connected the list is empty and the listener is never called. With two devices, onDone runs
     * at least twice. state must already exist.
     */
    public List<ScannerDevice> fetchDevices(CompletionListener listener) {
        List<ScannerDevice> devices = new ArrayList<>();
        if (state.isConnected()) {
            for (DeviceClient client: Capture.get().getDevices()) {
                ScannerDevice device = new ScannerDevice(client);
                devices.add(device);
                client.getFirmwareVersion(new FirmwareCallback(device, handler, listener));
            }
        }
        return devices;
    }


}
