/*
 * Stand-in for Firebase Messaging's RemoteMessage, with only the members this app uses; see
 * FirebaseMessagingService for why the real library isn't used. The data is the message's string
 * extras.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                // This keeps every string extra, including reserved keys such as "from" and
                // "google."-prefixed ones, which the real getData leaves out.
                data.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
