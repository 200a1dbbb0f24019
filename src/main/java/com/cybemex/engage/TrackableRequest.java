package com.cybemex.engage;

/**
 * A request that can be sent, keyed, and dismissed with the name of the event to report.
 */
public interface TrackableRequest {
    void send();
    String getRequestKey();
    EngageConstants.InAppType getType();
    void dismiss(String eventName);
}
