/*
 * Maps the server's launch target labels to enum values and back again.
 */
package com.cybemex.engage;

public enum LaunchTarget {
    APP_STORE("AppStore"), WEB("Web"), WEBVIEW("Webview"), NONE("None");

    private String label;

    LaunchTarget(String label) {
        this.label = label;
    }

    /**
     * Matching is exact and case-sensitive, so "Webview" gives WEBVIEW, while "webview", null or
     * an unknown label falls back to WEB.
     */
    public static LaunchTarget fromLabel(String label) {
        for (LaunchTarget target : LaunchTarget.values()) {
            if (target.label.equals(label)) {
                return target;
            }
        }
        return WEB;
    }

    @Override
    public String toString() {
        return label;
    }
}
