// Stand-in for the Socket Mobile Capture SDK (a scanner device's SDK that no registry serves):
// the answer to a device property request.
package com.socketmobile.capture.client.callbacks;

import com.socketmobile.capture.CaptureError;
import com.socketmobile.capture.Property;

public interface PropertyCallback {
    void onComplete(CaptureError error, Property property);
}
