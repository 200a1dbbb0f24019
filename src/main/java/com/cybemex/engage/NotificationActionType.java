package com.cybemex.engage;

/**
 * Identifies the type of push/in app notification.
 */
public enum NotificationActionType {
    DISMISS("Dismiss"),

    LAUNCHURL("LaunchUrl"),

    DEEPLINK("Deeplink"),

    BROADCAST("Broadcast"),

    EXPIRED("Expired"),

    DELETED("Deleted"),

    BACKGROUND("Background"),

    FOREGROUND("Foreground"),

    /**
     * Shown in-app banner notification
     */
    IN_APP_BANNER("Banner"),

    /**
     * Shown native modal in-app notification
     */
    IN_APP_NATIVE_MODAL("NativeModal"),

    /**
     * Shown full-screen image in-app notification
     */
    IN_APP_FULL_SCREEN_IMAGE("FullScreenImage"),

    /**
     * Shown full-screen message in-app notification
     */
    IN_APP_FULL_SCREEN_MESSAGE("FullScreenMessage"),

    /**
     * Shown full-screen message with background image in-app notification
     */
    IN_APP_FULL_SCREEN_IMAGE_MESSAGE("FullScreenBackgroundImageMessage"),

    /**
     * No notification was shown
     */
    NONE("None"),

    /**
     * Unknown notification action type
     */
    UNKNOWN("Unknown");

    private String label;
    NotificationActionType(String label) {
        this.label = label;
    }

    /**
     * Matching is case-sensitive, and anything else, including null, gives UNKNOWN.
     * passesActionListener relies on this, so an in app type's string must equal a label such as
     * "FullScreenBackgroundImageMessage" exactly.
     */
    public static NotificationActionType fromLabel(String label) {
        for(NotificationActionType t : values()) {
            if(t.label.equals(label)) {
                return t;
            }
        }

        return UNKNOWN;
    }

    @Override
    public String toString() {
        return label;
    }
}
