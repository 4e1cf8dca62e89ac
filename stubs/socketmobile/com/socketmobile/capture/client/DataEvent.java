// Stand-in for the Socket Mobile Capture SDK (a scanner device's SDK that no registry serves):
// the event posted on the EventBus when a scanner decodes a barcode.
package com.socketmobile.capture.client;

import com.socketmobile.capture.types.DecodedData;

public class DataEvent {
    private final DecodedData data;

    public DataEvent(DecodedData data) {
        this.data = data;
    }

    public DecodedData getData() {
        return data;
    }
}
