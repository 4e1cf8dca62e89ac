// Stand-in for the Socket Mobile Capture SDK (a scanner device's SDK that no registry serves):
// the state of the connection to the Capture service, with the error that came with it.
package com.socketmobile.capture.client;

import com.socketmobile.capture.CaptureError;

public class ConnectionState {
    public static final int DISCONNECTED = 0;
    public static final int DISCONNECTING = 1;
    public static final int CONNECTING = 2;
    public static final int CONNECTED = 3;
    public static final int READY = 4;

    private final int value;
    private final CaptureError error;

    public ConnectionState(int value, CaptureError error) {
        this.value = value;
        this.error = error;
    }

    public int intValue() {
        return value;
    }

    public boolean hasError() {
        return error != null;
    }

    public CaptureError getError() {
        return error;
    }
}
