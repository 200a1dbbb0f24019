package com.cybemex.engage;

/**
 * A request that can be sent and keyed, with its user id assigned after creation.
 */
public interface TrackableRequest {
    void send();
    String getRequestKey();
    EngageConstants.InAppType getType();
    void setUserId(String userId);
}
