// Stand-in for the Socket Mobile Capture SDK (a scanner device's SDK that no registry serves):
// a device property (id and value) answered to a property request.
package com.socketmobile.capture;

public class Property {
    private final int id;
    private final Object value;

    public Property(int id, Object value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public Object getVersion() {
        return value;
    }

    public int getInt() {
        return (Integer) value;
    }

    public String getString() {
        return (String) value;
    }
}
