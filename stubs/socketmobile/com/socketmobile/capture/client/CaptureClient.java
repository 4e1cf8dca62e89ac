// Stand-in for the Socket Mobile Capture SDK (a scanner device's SDK that no registry serves):
// the client of the Capture service, listing the attached scanners: none here.
package com.socketmobile.capture.client;

import java.util.Collection;
import java.util.Collections;

public class CaptureClient {
    public Collection<DeviceClient> getDevices() {
        return Collections.emptyList();
    }
}
