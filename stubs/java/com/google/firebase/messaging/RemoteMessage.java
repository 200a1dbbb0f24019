// Stand-in for Firebase's RemoteMessage: a push's data map and collapse key, built by the host.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final String collapseKey;

    public RemoteMessage(Map<String, String> data, String collapseKey) {
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
        this.collapseKey = collapseKey;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getCollapseKey() {
        return collapseKey;
    }
}
