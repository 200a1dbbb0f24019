/*
 * Lists the kinds of registration change, each with the lowercase string that toString returns and
 * lookups use. fromValue matches that string exactly and case-sensitively, and returns NO_CHANGE
 * for unknown or null text.
 */
package com.cybemex.engage;

/**
 * Represents various Registration change events
 */

public enum RegistrationChangeType {

    ANONYMOUS_REGISTRATION("anonymous_registration"),
    NEW_REGISTRATION("new_registration"),
    PUSH_TOKEN_CHANGED("push_token_changed"),
    PUSH_ENABLED("push_enabled"),
    PUSH_DISABLED("push_disabled"),
    APP_VERSION_CHANGED("app_version_changed"),
    SDK_VERSION_CHANGED("sdk_version_changed"),
    OS_VERSION_CHANGED("os_version_changed"),
    LOCALE_CHANGED("locale_changed"),
    /**
     * fromValue("stale_registration") returns this constant; text spelled like the constant's own
     * name matches nothing.
     */
    STATLE_REGISTRATION("stale_registration"),
    LOGOUT("logout"),
    DEREGISTRATION("deregistration"),
    NO_CHANGE("no_change");

    private String value;

    RegistrationChangeType(String value){
        this.value = value;
    }

    @Override
    public final String toString() {
        return this.value;
    }

    public static RegistrationChangeType fromValue(String text) {
        for (RegistrationChangeType registrationChangeType : RegistrationChangeType.values()) {
            if (registrationChangeType.value.equals(text)) {
                return registrationChangeType;
            }
        }
        // For example, "Logout" with a capital L gives NO_CHANGE, not LOGOUT.
        return RegistrationChangeType.NO_CHANGE;
    }
}
