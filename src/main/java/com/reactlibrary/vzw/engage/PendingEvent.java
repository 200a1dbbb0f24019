/*
 * An immutable pair of event key and payload for one entry in the queue of EngageEventBus.
 */
package com.reactlibrary.vzw.engage;

import com.facebook.react.bridge.ReadableMap;

class PendingEvent {

    public final String key;
    public final ReadableMap value;

    public PendingEvent(String key, ReadableMap value) {
        this.key = key;
        this.value = value;
    }

}
