// Stand-in for the Socket Mobile Capture SDK (a scanner device's SDK that no registry serves):
// the sticky event posted on the EventBus when the Capture service's connection state changes.
package com.socketmobile.capture.android.events;

import com.socketmobile.capture.client.ConnectionState;

public class ConnectionStateEvent {
    private final ConnectionState state;

    public ConnectionStateEvent(ConnectionState state) {
        this.state = state;
    }

    public ConnectionState getState() {
        return state;
    }
}
