// Stand-in for the Socket Mobile Capture SDK (a scanner device's SDK that no registry serves):
// the event posted on the EventBus when a scanner arrives, opens or goes.
package com.socketmobile.capture.client;

public class DeviceStateEvent {
    private final DeviceState state;

    public DeviceStateEvent(DeviceState state) {
        this.state = state;
    }

    public DeviceState getState() {
        return state;
    }
}
