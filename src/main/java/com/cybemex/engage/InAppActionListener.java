package com.cybemex.engage;

/**
 * User-provided callback that decides whether an in app notification should be displayed now.
 * Returning false keeps the notification stored instead of displaying it.
 */
public interface InAppActionListener {
    /**
     * Skipped when the display is forced. With no listener set, every notification passes.
     */
    boolean shouldShow(EngageNotificationAction action);
}
