// Stand-in for the Socket Mobile Capture SDK (a scanner device's SDK that no registry serves):
// an attached scanner. The stand-in has none attached, so nothing implements it here.
package com.socketmobile.capture.client;

import com.socketmobile.capture.client.callbacks.PropertyCallback;

public interface DeviceClient {
    String getDeviceGuid();

    void getFirmwareVersion(PropertyCallback callback);
}
