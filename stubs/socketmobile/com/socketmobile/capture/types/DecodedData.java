// Stand-in for the Socket Mobile Capture SDK (a scanner device's SDK that no registry serves):
// the text a scanner decoded.
package com.socketmobile.capture.types;

public class DecodedData {
    private final String text;

    public DecodedData(String text) {
        this.text = text;
    }

    public String getString() {
        return text;
    }
}
