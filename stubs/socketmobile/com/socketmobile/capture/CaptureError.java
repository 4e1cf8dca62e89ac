// Stand-in for the Socket Mobile Capture SDK (a scanner device's SDK that no registry serves):
// an error code and message reported with a connection state.
package com.socketmobile.capture;

public class CaptureError {
    private final int code;
    private final String message;

    public CaptureError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
