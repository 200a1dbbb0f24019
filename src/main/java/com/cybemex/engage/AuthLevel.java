/*
 * Two registration levels, each with the label that toString returns and fromLabel matches.
 */
package com.cybemex.engage;

/**
 * Registration state of a user
 */
public enum AuthLevel {
    ANONYMOUS("Anonymous"), AUTHENTICATED("Authenticated");

    private String label;

    AuthLevel(final String label) {
        this.label = label;
    }

    /**
     * Unknown or null labels give ANONYMOUS.
     */
    public static AuthLevel fromLabel(String label) {
        // Matching is exact and case-sensitive, so "authenticated" also falls back to ANONYMOUS.
        for (AuthLevel a : values()) {
            if (a.label.equals(label)) {
                return a;
            }
        }

        return ANONYMOUS;
    }

    @Override
    public final String toString() {
        return this.label;
    }
}
