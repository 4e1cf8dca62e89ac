// Stand-in for the Socket Mobile Capture SDK (a scanner device's SDK that no registry serves):
// a scanner's state (0 gone ... 8 ready).
package com.socketmobile.capture.client;

public class DeviceState {
    public static final int GONE = 0;
    public static final int READY = 8;

    private final int value;

    public DeviceState(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
