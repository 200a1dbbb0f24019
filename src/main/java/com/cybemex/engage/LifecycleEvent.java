/*
 * Lifecycle event types, each carrying the label that toString returns.
 */
package com.cybemex.engage;

public enum LifecycleEvent {
    INSTALL("Install"),
    UPDATE("Update"),
    INITIAL_LAUNCH("Initial_Launch"),
    PRELOAD("Preload");

    private String label;
    LifecycleEvent(String label) {
        this.label = label;
    }

    /**
     * Matches labels exactly and case-sensitively; a null or unknown label falls back to INSTALL.
     */
    public static LifecycleEvent fromLabel(String label) {
        for(LifecycleEvent e : values()) {
            if(e.label.equals(label)) {
                return e;
            }
        }

        // Return the default
        return INSTALL;
    }

    @Override
    public String toString() {
        return label;
    }
}
