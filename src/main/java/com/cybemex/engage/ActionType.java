/*
 * Maps each action kind to the string used for it in payloads. toString returns that string, and
 * fromValue looks it up by exact, case-sensitive match.
 */
package com.cybemex.engage;

/**
 * Defines the Actions that can be performed through this SDK
 */
public enum ActionType {
    APP_STORE("AppStore"),
    CUSTOM("Custom"),
    DEEPLINK("Deeplink"),
    EXTERNAL_DEEPLINK("ExternalDeeplink"),
    WEB("Web"),
    WEBVIEW("Webview"),
    NONE("None");

    private String value;

    ActionType(String value){
        this.value   = value;
    }

    @Override
    public final String toString() {
        return this.value;
    }

    public static ActionType fromValue(String text) {
        for (ActionType actionType : ActionType.values()) {
            if (actionType.value.equals(text)) {
                return actionType;
            }
        }
        // Unmatched or null text falls back to DEEPLINK, not NONE. For example, lowercase "web"
        // yields DEEPLINK.
        return ActionType.DEEPLINK;
    }
}
